package com.tellerix.android.newsfeed.ignorelist;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.tellerix.android.commons.commands.CommandService;
import com.tellerix.facebook.data.DataService;
import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.fbnewsfeed.R;

import java.lang.ref.WeakReference;

/**
 * Helper class that manages behavior of the ignore menu item This Fragment is
 * hidden from user and does not show any UI components, rather it helps to keep
 * Activity's code cleaner
 */
public class IgnoreListHelperFragment extends Fragment {
	/**
	 * Identifies the ignore-list result in onActivityResult.
	 */
	private static final int REQUEST_CODE_IGNORE_LIST = 7;

	private static final String TAG = IgnoreListHelperFragment.class
			.getSimpleName();

	/**
	 * Returns null when the fragment is detached or the activity is not a FacebookPostHolder.
	 */
	public BasicFacebookPost getFacebookPost() {
		Activity activity = getActivity();
		if (activity != null && activity instanceof FacebookPostHolder) {
			return ((FacebookPostHolder) activity).getFacebookPost();
		} else
			return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This fragment has no UI; it only adds behaviour to the host's menu items.
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent Data) {
		// The result code is not checked. Whenever the list returns, the post's author is checked
		// again, since they may have been ignored there.
		if (requestCode == REQUEST_CODE_IGNORE_LIST) {
			// need to refresh list and ignored state
			BasicFacebookPost fbPost = getFacebookPost();

			if (fbPost != null) {
				// The thread pool keeps the blocking service bind from waiting behind other
				// AsyncTasks.
				new CheckUserIgnoredTask(getActivity())
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new Long[] { fbPost.getUser().getUid() });
			}

		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// "ignore user" should be disabled is there is no facebook post
		MenuItem ignorUserItem = menu.findItem(R.id.menu_ignore_user);
		if (ignorUserItem != null) {
			ignorUserItem.setEnabled(getFacebookPost() != null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		Activity activity = getActivity();

		if (id == R.id.menu_show_ignore_list) {
			// ignore list
			Intent intent = new Intent(activity, IgnoreListActivity.class);
			// Started from this fragment, so the result comes back to its onActivityResult.
			startActivityForResult(intent, REQUEST_CODE_IGNORE_LIST);
			activity.overridePendingTransition(R.anim.transition_in,
					R.anim.transition_out);
			return true;
		} else if (id == R.id.menu_ignore_user) {
			// ignore
			IgnoreUserCommand cmd = new IgnoreUserCommand(
					getFacebookPost().getUser().getUid(), true);
			CommandService.executeCommand(activity, cmd);

			// The screen closes straight away; the command runs separately through CommandService.
			activity.finish();
			return true;
		} else
			return false;
	}

	/**
	 * It is static and holds a WeakReference, so a pending task does not keep a finished activity
	 * alive.
	 */
	static class CheckUserIgnoredTask extends AsyncTask<Long, Void, Boolean> {
		private final WeakReference<Activity> mActivityReference;

		public CheckUserIgnoredTask(Activity activity) {
			mActivityReference = new WeakReference<Activity>(activity);
		}

		@Override
		protected Boolean doInBackground(Long... params) {
			Activity activity = mActivityReference.get();
			Long userId = null;

			if (params != null && params.length > 0) {
				userId = params[0];
			}

			// It stays false if binding or the query fails, so the activity then stays open.
			Boolean isIgnored = false;

			if (activity != null && userId != null) {
				DataService.DataServiceConnection mDataServiceConnection = new DataService.DataServiceConnection(
						activity);

				try {
					IDataService mDataService = mDataServiceConnection.bind();
					isIgnored = mDataService.isUserIgnored(userId);
				} catch (Exception e) {
					// just for safety, should not happen
					Log.w(TAG, "Error while binding service", e);
				} finally {
					mDataServiceConnection.unbind();
				}
			}

			return isIgnored;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Activity activity = mActivityReference.get();

			// close activity if user has already been ignored
			if (result && activity != null) {
				activity.finish();
			}
		}
	}

}
