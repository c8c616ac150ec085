/*
 * Lets the user pick the default feed among the feed types currently switched on. init fills
 * mFeedList from the shared preferences and finds the position of the saved default, and the
 * adapter draws that row with a second line and a checked radio button. Tapping a row stores that
 * feed's id under "default_feed" and commits it. The listener is then told, and the dialog is
 * dismissed. show builds the fragment, attaches the listener and adds it under a fixed tag.
 */
package com.tellerix.launcher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tellerix.launcher.feed.FeedType;
import com.tellerix.soho.R;

import java.util.ArrayList;
import java.util.List;

public class DefaultFeedDialog extends DialogFragment {

    /**
     * Fixed tag derived from the class name, under which show adds the fragment to the
     * FragmentManager.
     */
    private static final String FRAGMENT_TAG = DefaultFeedDialog.class.getName();
    
	public interface OnPreferencesUpdatedListener {
		public void onPreferencesUpdated(String feedId);
	}

	private final List<FeedType> mFeedList = new ArrayList<FeedType>();

	private OnPreferencesUpdatedListener mListener;
	private BaseAdapter mAdapter;
	/**
	 * Index in mFeedList of the saved default feed; 0 when the saved id is not among the enabled
	 * feeds.
	 */
	private int mSelectedPos;

	public void setOnPreferencesUpdated(OnPreferencesUpdatedListener listener) {
		mListener = listener;
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
    	mAdapter = new DefaultFeedsAdapter();
    	// Runs after the adapter exists, because init ends by calling
    	// mAdapter.notifyDataSetChanged.
    	init();
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle(getString(R.string.menu_default_feed));
    	builder.setCancelable(true);

		// The row for mSelectedPos is also marked by the adapter's own checked radio button.
		builder.setSingleChoiceItems(mAdapter, 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Positions map one to one onto mFeedList, so which selects the tapped feed.
				savePreference(mFeedList.get(which).id);
				dialog.dismiss();
			}
		});
    	
       return builder.create();
    }
	
	private void init() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mFeedList.clear();
		for (FeedType feedType : FeedType.AVAILABLE_FEEDS) {
			// A feed whose on/off setting was never stored counts as switched on.
			if (prefs.getBoolean(feedType.turnOnSetting, true)) {
				mFeedList.add(feedType);
			}
		}
		// Example: if the saved id matches none of the enabled feeds, the loop never breaks and
		// mSelectedPos stays 0, so the first listed feed is drawn as the default.
		String defaultFeed = prefs.getString("default_feed", FeedType.FACEBOOK.id);
		mSelectedPos = 0;
		for (int i = 0; i < mFeedList.size(); i++) {
			if (mFeedList.get(i).id.equals(defaultFeed)) {
				mSelectedPos = i;
				break;
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		cleanup();
	}

	private void savePreference(String defaultFeed) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString("default_feed", defaultFeed);
		// commit writes synchronously, so the listener below already reads the new value from the
		// preferences.
		editor.commit();
		if (mListener != null) {
			mListener.onPreferencesUpdated(defaultFeed);
		}
	}
	
	public void cleanup() {}
	
    public static void show(FragmentManager mgr, OnPreferencesUpdatedListener listener) {
        DefaultFeedDialog dialog = new DefaultFeedDialog();
        dialog.setOnPreferencesUpdated(listener);
        dialog.show(mgr, FRAGMENT_TAG);
    }

	private class DefaultFeedsAdapter extends BaseAdapter {

		/**
		 * convertView is never reused; each call inflates the layout matching whether this
		 * position is the default row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final LayoutInflater inflator = getActivity().getLayoutInflater();
			final int layoutId;
			final View v;
			if (position == mSelectedPos) {
				layoutId = R.layout.simple_list_item_2_single_choice;
				v = inflator.inflate(layoutId, parent, false);
				TextView tv = (TextView) v.findViewById(R.id.text2);
				tv.setText(R.string.dialog_feed_is_default);
				RadioButton r = (RadioButton) v.findViewById(R.id.radio);
				r.setChecked(true);
			} else {
				layoutId = R.layout.simple_list_item_single_choice;
				v = inflator.inflate(layoutId, parent, false);
			}
			FeedType item = mFeedList.get(position);
			v.setTag(item.id);
			TextView tv = (TextView) v.findViewById(R.id.text1);
			tv.setText(item.nameId);
			ImageView iv = (ImageView) v.findViewById(R.id.icon);
			iv.setImageResource(item.iconId);
			return v;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			// Returns the feed's id string, not the FeedType object.
			return mFeedList.get(position).id;
		}

		@Override
		public int getCount() {
			return mFeedList.size();
		}
	}
}
