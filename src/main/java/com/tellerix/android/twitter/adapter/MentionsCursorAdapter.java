/*
 * Feeds a suggestion list of stored friends, filtered by the typed prefix. Each row shows the
 * screen name with a leading @, the real name, and an avatar loaded from its URL. Picking a row
 * yields "@screenName" as the completion text. Every cursor comes from TwitterContext.getDB(),
 * whose database must already be open.
 */
package com.tellerix.android.twitter.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.tellerix.android.commons.view.ExternalImageView;
import com.tellerix.android.inqtwitterfeedlib.R;
import com.tellerix.android.twitter.data.INQTwitterDB;
import com.tellerix.android.twitter.lib.TwitterContext;

public class MentionsCursorAdapter extends CursorAdapter {
	private static String TAG = MentionsCursorAdapter.class.getSimpleName();
	
	public MentionsCursorAdapter(Activity activity) {
		// Starts with every friend through the empty prefix, and flag 0 turns off automatic
		// requerying. CursorAdapter needs an _id column, which the getFriends projection includes.
		super(activity, TwitterContext.getDB().getFriends(""), 0);
		
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String screenName = cursor.getString(cursor.getColumnIndex(INQTwitterDB.FRIENDS_TABLE_COLUMN_NAME));
		String realName = cursor.getString(cursor.getColumnIndex(INQTwitterDB.FRIENDS_TABLE_COLUMN_REALNAME));
		String avatar = cursor.getString(cursor.getColumnIndex(INQTwitterDB.FRIENDS_TABLE_COLUMN_AVATAR_URL));
		
		TextView tv = (TextView) view.findViewById(R.id.tw_screen_name);
		tv.setText("@"+screenName);

		tv = (TextView) view.findViewById(R.id.tw_real_name);
		tv.setText(realName);
		
		ExternalImageView avtImage = (ExternalImageView)view.findViewById(R.id.profilePic);
		avtImage.setImageUrl(avatar);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.twitter_mentions_item, parent, false);
		
		bindView(v, context, cursor);
		
		return v;
	}
	
	
    /**
     * Runs for each filter change; a null constraint is treated as the empty prefix, so all
     * friends come back.
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

        if (constraint == null) {
            return TwitterContext.getDB().getFriends("");
        } else {
            return TwitterContext.getDB().getFriends(constraint.toString());
        }
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // Falls back to an empty completion string and logs an error when there is no row to read.
        if (cursor != null && cursor.getCount() > 0) {
            return "@"+cursor.getString(cursor.getColumnIndex(INQTwitterDB.FRIENDS_TABLE_COLUMN_NAME));
        } else {
            Log.e(TAG, "called convertToString on null or empty cursor");
            return "";
        }
    }
}
