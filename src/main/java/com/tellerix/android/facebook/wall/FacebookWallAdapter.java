/*
 * List adapter for a user's wall posts, backed by a cursor-based post list. The constructor starts
 * a background task that downloads attachment images into a shared map keyed by image source.
 * getView hands that map and the IO flag to each row's populateView. getItemViewType and newView
 * both classify a row through getPostType, so a recycled row matches its post's layout. release
 * cancels the download, closes the posts and empties the map.
 */
package com.tellerix.android.facebook.wall;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tellerix.android.facebook.lib.FacebookMedia;
import com.tellerix.android.facebook.lib.FacebookMediaItem;
import com.tellerix.android.facebook.lib.FacebookPost;
import com.tellerix.android.facebook.lib.FacebookPosts;
import com.tellerix.android.facebook.lib.FacebookUser;
import com.tellerix.android.util.ConnectivityUtils;
import com.tellerix.facebook.lib.R;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FacebookWallAdapter extends BaseAdapter {
  private static final String TAG = FacebookWallAdapter.class.getSimpleName();
  private FacebookUser mUser;
  private FacebookPosts mPosts;
  /**
   * Synchronized because the loader thread writes it while the UI thread reads it in populateView.
   */
  private Map<String, Bitmap> mBitmapCache;

  private Context mContext;
  private LoadImages mLoadImages;

  /**
   * Row view types; they must stay within 0..VIEW_TYPE_COUNT-1 as getViewTypeCount requires.
   */
  private final int EMPTY = 0;
  private final int POST = 1;
  private final int POST_WITH_SINGLE_ATTACHMENT = 2;
  private final int POST_WITH_MULTIPLE_ATTACHMENTS = 3;
  private final int POST_CHECKIN = 4;

  private final int VIEW_TYPE_COUNT = 5;

  /**
   * Volatile so a change made on another thread is seen by the next getView call, which forwards
   * it to the row.
   */
  private volatile boolean IOpermitted = true;

  public FacebookWallAdapter(Context context, FacebookUser user,
      FacebookPosts posts) {
    mUser = user;
    mPosts = posts;
    mContext = context;
    mBitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    mLoadImages = new LoadImages();
    mLoadImages.execute();
  }

  public void setIOpermitted(boolean newValue) {
    IOpermitted = newValue;
  }

  public void release() {
    // Cancelling first makes the loader stop at its next isCancelled check instead of reading the
    // posts closed below.
    mLoadImages.cancel(true); // imageloading should be cancelled.
    if (mPosts != null && !mPosts.getCursor().isClosed()) {
      mPosts.close();
      mPosts = null;
    }
    mBitmapCache.clear();
  }

  class LoadImages extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      // Local copy so release nulling mPosts does not change the list in the middle of the loop.
      FacebookPosts posts = mPosts;
      if (posts == null)
        return null;
      for (int i = 0; i < posts.size(); i++) {
        FacebookMedia fm = null;
        try {
          fm = posts.get(i).getAttachment().getMedia(mContext);
          for (int j = 0; j < fm.size(); j++) {
            if (isCancelled()) {
              fm.close();
              return null;
            }
            FacebookMediaItem fmi = fm.get(j);
            // Sources already cached are skipped, so an image shared by several posts is fetched
            // once; a null bitmap is simply not stored.
            if (!mBitmapCache.containsKey(fmi.getSrc())) {
              Bitmap b = fmi.getItem(mContext, null);
              if (b != null)
                mBitmapCache.put(fmi.getSrc(), b);
            }
          }
        } catch (IndexOutOfBoundsException e) {
          // Reached when the cursor is closed under the loader; the loop then moves on to the next
          // post.
          Log.d(TAG, "Attempt to access closed cursor failed");
        } catch (IOException e) {
          Log.d(TAG, e.getMessage());
        } finally {
          if (fm != null)
            fm.close();
        }
      }
      return null;
    }

  }

  @Override
  public int getCount() {

    if (mPosts != null) {
      // An empty list still yields one row, the EMPTY placeholder, while null posts yield none.
      // For example, 0 posts give 1 row and 7 posts give 7.
      return (mPosts.size() > 0) ? mPosts.size() : 1;
    } else {
      return 0;
    }

  }

  @Override
  public int getViewTypeCount() {
    return VIEW_TYPE_COUNT;
  }

  @Override
  public int getItemViewType(int position) {
    if (mPosts == null || mPosts.isEmpty())
      return EMPTY;
    else
      return getPostType(position);
  }

  private int getPostType(int position) {
    // Any post that matches no rule below keeps this default.
    int retVal = POST_WITH_SINGLE_ATTACHMENT;

    Cursor postCursor = mPosts.getCursor();

    // The shared cursor is repositioned here, so the column reads below belong to this position.
    if (!postCursor.moveToPosition(position)) {
      throw new IllegalStateException("couldn't move cursor to position "
          + position);
    }

    // All links are displayed as POST_WITH_SINGLE_ATTACHMENT
    if (postCursor.getString(
            postCursor.getColumnIndex("attachment_dot_fb_object_type"))
        .compareTo("link") != 0) {
        if (!TextUtils.isEmpty(postCursor.getString(
              postCursor.getColumnIndex("attachment_dot_fb_checkin_dot_checkin_id")))) {
              retVal = POST_CHECKIN;
        } else {
            int mediaCount = postCursor.getInt(
                  postCursor.getColumnIndex("attachment_media_count"));
            // Trace: object type "photo" with media count 3 gives MULTIPLE. An empty object type
            // and id with count 3 gives SINGLE. Count 0 with app id, name, caption and description
            // all empty gives POST, while any of them set leaves SINGLE.
            if (TextUtils.isEmpty(postCursor.getString(
                        postCursor.getColumnIndex("attachment_dot_fb_object_type")))
                        && TextUtils.isEmpty(postCursor.getString(
                         postCursor.getColumnIndex("attachment_dot_fb_object_id")))
                        && mediaCount > 0 ) {
                retVal = POST_WITH_SINGLE_ATTACHMENT;
            } else if (mediaCount > 1) {
                retVal = POST_WITH_MULTIPLE_ATTACHMENTS;
            } else if (mediaCount == 1) {
                retVal = POST_WITH_SINGLE_ATTACHMENT;
            }  else if (TextUtils.isEmpty(postCursor.getString(
                        postCursor.getColumnIndex("app_id"))) &&
                        TextUtils.isEmpty(postCursor.getString(
                        postCursor.getColumnIndex("attachment_dot_name"))) &&
                        TextUtils.isEmpty(postCursor.getString(
                        postCursor.getColumnIndex("attachment_dot_caption"))) &&
                        TextUtils.isEmpty(postCursor.getString(
                        postCursor.getColumnIndex("attachment_dot_description")))) {
                retVal = POST;
            }
        }
    } 
    else {
        retVal = POST_WITH_SINGLE_ATTACHMENT;
    } 

    return retVal;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v;

    if (mPosts != null && !mPosts.isEmpty()) {
      // Only a missing view is built; a recycled one is reused as the PostView of this row's type
      // and refilled.
      if (convertView == null) {
        convertView = newView(position);
      }
      ((PostView) convertView).populateView(mUser, mPosts.get(position),
          position, mBitmapCache, IOpermitted);
      v = convertView;
    } else {
      if (convertView == null) {
        // Placeholder row: connectivity decides between the empty-wall and no-connection layouts,
        // checked only when a view is first inflated.
        if (ConnectivityUtils.isConnected(mContext)) {
          v = LayoutInflater.from(mContext).inflate(
              R.layout.people_view_friend_empty, null);
        } else {
          v = LayoutInflater.from(mContext).inflate(
              R.layout.people_view_friend_no_connection, null);
        }
      } else {
        v = convertView;
      }
    }

    return v;
  }

  private View newView(int position) {
    View v;
    switch (getPostType(position)) {
      case POST:
        v = PostView.inflate(mContext);
        break;
      case POST_WITH_SINGLE_ATTACHMENT:
        // Single and multiple attachment posts share one view class, differing only in the count
        // passed here.
        v = PostWithAttachmentView.inflate(mContext, 1);
        break;
      case POST_WITH_MULTIPLE_ATTACHMENTS:
        v = PostWithAttachmentView.inflate(mContext, 3);
        break;
      case POST_CHECKIN:
        v = PostCheckinView.inflate(mContext);
        break;
      // getPostType never returns EMPTY, so this branch is not reached from getView.
      default:
        v = null;
    }

    return v;
  }

  @Override
  public FacebookPost getItem(int position) {
    // Null for the placeholder row, matching getCount's extra row when the list is empty.
    if (mPosts == null || mPosts.isEmpty()) {
      return null;
    } else {
      return mPosts.get(position);
    }
  }

  @Override
  public long getItemId(int position) {
    return position;
  }
}
