/*
 * Launcher that opens wall content in an external app by firing explicit ACTION_VIEW intents at
 * fixed component names. Each public method first checks connectivity. When offline it shows a
 * non-cancelable OK-only dialog and does nothing else. Otherwise it builds the intent with
 * FLAG_ACTIVITY_NEW_TASK, which is needed when the Context is not an Activity. When the target
 * component is not installed, the ActivityNotFoundException becomes a short error toast.
 */
package com.tellerix.android.facebook.wall;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.tellerix.android.facebook.lib.FacebookMediaItem;
import com.tellerix.android.facebook.lib.FacebookPost;
import com.tellerix.android.util.ConnectivityUtils;
import com.tellerix.facebook.lib.R;

public class KatanaLauncher implements Launcher {

	/**
	 * Last error toast, kept so a new failure replaces it instead of queueing behind it.
	 */
	private Toast mError = null;
	
    /*
     * Show an error message when intent can not be resolved.
     */
    void showErrorMessage(Context c) {
        if (mError != null) {
            mError.cancel();
        }
        mError = Toast.makeText(c, R.string.error_facebook_katana, Toast.LENGTH_SHORT);
        mError.show(); 
    }

	private void showNoConnectionDialog(Context c) {
		AlertDialog.Builder b = new AlertDialog.Builder(c);
		b.setTitle(R.string.no_connection_dialog_title);
		b.setMessage(R.string.no_connection_dialog_message);
		b.setCancelable(false);
		// The empty listener only lets the button dismiss the dialog, which back cannot do since
		// it is not cancelable.
		b.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog ad = b.create();
		ad.show();
	}

	private boolean chekInternetConnection(Context c) {
		// Returns false after showing the dialog, so callers only need to test the boolean.
		if (!ConnectivityUtils.isConnected(c)) {
			showNoConnectionDialog(c);
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void showFacebookAlbum(Context c, FacebookPost post, FacebookMediaItem media) {

		boolean check = chekInternetConnection(c);
		
		try {
			if (check) {
				if (media != null && post != null) {
					// A photo needs both photo and album ids, and the owner falls back to the
					// post's actor. For example, album 5, photo 9, no owner and actor 42 give
					// facebook:/photos?album=5&photo=9&user=42.
					String photo_id = media.getPhotoPhotoId();
					String album_id = media.getPhotoAlbumId();
					String user_id = media.getPhotoAlbumOwner();
					if (TextUtils.isEmpty(user_id))
						user_id = String.valueOf(post.getActorId());
					if (!TextUtils.isEmpty(photo_id) && !TextUtils.isEmpty(album_id)) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.setClassName("com.facebook.katana", "com.facebook.katana.IntentUriHandler");
						i.setData(Uri.parse("facebook:/photos?album=" + album_id + "&photo=" + photo_id + "&user=" + user_id));
						c.startActivity(i);
					}
				} else if (post != null) {
					// media is null here, so the post's actor is the album owner
					String album_id = post.getAttachment().getObjectId();
					String user_id = String.valueOf(post.getActorId());
					// An empty album id launches nothing and shows no message.
					if (!TextUtils.isEmpty(album_id)) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.setClassName("com.facebook.katana", "com.facebook.katana.IntentUriHandler");
						i.setData(Uri.parse("facebook:/photos?album=" + album_id
								+ "&user=" + user_id));
						c.startActivity(i);
					}
				}
			}
		} catch (ActivityNotFoundException e) {
			showErrorMessage(c);
		}
	}

	@Override
	public void showFacebookNewsfeed(Context c) {
		boolean check = chekInternetConnection(c);
		
		if (check) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setClassName("com.facebook.katana", "com.facebook.katana.IntentUriHandler");
				i.setData(Uri.parse("facebook:/newsfeed"));
				c.startActivity(i);
			} catch (ActivityNotFoundException e) {
				showErrorMessage(c);
			}
		}
	}

	@Override
	public void showFacebookCommentsPage(Context c, FacebookPost post) {
		boolean check = chekInternetConnection(c);
		
		if (check) {
			try {	
				// Both a post id and a nonzero source id are required; otherwise the call silently
				// does nothing.
				long user_id = post.getSourceId(); 
				String post_id = post.getPostId();
				
				if (!TextUtils.isEmpty(post_id) && (user_id != 0L)) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setClassName("com.facebook.katana", "com.facebook.katana.IntentUriHandler");
					i.setData(Uri.parse("facebook:/feedback?user=" + user_id + "&post=" + post_id ));
					c.startActivity(i);	
				}
			} catch (ActivityNotFoundException e) {
				showErrorMessage(c);
			}
		}
	}

	@Override
	public void showFacebookUserProfile(Context c, long userId) {
		boolean check = chekInternetConnection(c);
		
		if (check) {
			try {
	
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setClassName("com.facebook.katana","com.facebook.katana.ProfileTabHostActivity");
				// The profile screen takes the id as a long extra rather than through a URI.
				i.putExtra("extra_user_id", userId);
				c.startActivity(i);
	
			} catch (ActivityNotFoundException e) {
				showErrorMessage(c);
			}
		}
	}

}
