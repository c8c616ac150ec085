/*
 * Lets the user pick friends from a list and returns the picks to the caller. onCreate reads the
 * already chosen IDs from the intent, wires up the views and starts LoadFriendsTask. The task's
 * result arrives in handleLoadFriendsResponse, which on success builds a FriendsController from
 * the list and the preselected friends ordered by getSelectedFriends. Row clicks toggle a checkbox
 * and report it to the controller. Done sends back the IDs, the first name and up to eight avatar
 * URLs. Image pool lifecycle calls and download callbacks are forwarded.
 */
package com.tellerix.android.shs.shout.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellerix.android.commons.downloader.AsyncImageDownloader;
import com.tellerix.android.commons.downloader.Downloader;
import com.tellerix.android.commons.downloader.ListImagesPool;
import com.tellerix.android.shs.shout.R;
import com.tellerix.android.shs.shout.adapters.FriendsController;
import com.tellerix.android.shs.shout.data.Friend;
import com.tellerix.android.shs.shout.data.Shout;
import com.tellerix.android.shs.shout.utils.ShoutUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Presents user with the friends list
 *
 */
public class FriendsActivity extends ListActivity implements LoadFriendsTask.LoadFriendsCallback, SearchView.OnQueryTextListener, AsyncImageDownloader.ImageDownloadListener {
	/**
	 * Parsed as a URI and opened with ACTION_VIEW when the user accepts the add-friends dialog.
	 */
	public static final String FACEBOOK_URL = "facebook:/friends?";

	private ImageView mBackArrow;
	private TextView mDone;
	private SearchView mSearchFilter;
	/**
	 * IDs as strings, as passed by the caller; getSelectedFriends uses them both to mark friends
	 * as chosen and to set their order.
	 */
	private ArrayList<String> mSelectedList;
	/**
	 * Null until a successful load returns at least one friend; it is created only in
	 * handleLoadFriendsResponse.
	 */
	private FriendsController mFriendsController;
	private ListImagesPool mImagePool;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends_selector);

		// The same extra key carries the result back in selectionDone, so a caller can pass the
		// previous selection in again.
		String[] selectedIdList = getIntent().getStringArrayExtra("com.tellerix.shout.extra.TAG_IDS");
		mSelectedList = new ArrayList<String>();
		// A missing extra leaves the list empty, so no friend is preselected.
		if (null != selectedIdList) {
			for (int i = 0; i < selectedIdList.length; i++) {
				mSelectedList.add(selectedIdList[i]);
			}
		}

		mSearchFilter = (SearchView) findViewById(R.id.search_filter);
		mSearchFilter.setIconifiedByDefault(false);
		mSearchFilter.setFocusable(false);

		mDone = (TextView) findViewById(R.id.done);
		mDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectionDone();
			}
		});

		mSearchFilter.setOnQueryTextListener(this);

		mBackArrow = (ImageView) findViewById(R.id.title_arrow);
		mBackArrow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Scrolling hides the keyboard; fast scroll is turned on once scrolling leaves the idle
		// state (0) and turned off again by a row click.
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				/*do nothing*/
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				hideKeyboard();
				if(0 != scrollState) {
					view.setFastScrollEnabled(true);
				}
			}
		});

		// The spinner stays visible until handleLoadFriendsResponse hides it for a non-null
		// response.
		showSpinner(true);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The activity is passed both as the context and as the callback that receives the result
		// in onPostExecute.
		LoadFriendsTask loadFriends = new LoadFriendsTask(this, this);
		loadFriends.execute();

		Downloader downloader = new Downloader(getString(R.string.image_downloader_authority));
		// The activity is also the pool's download listener; finished downloads come back through
		// downloadComplete.
		mImagePool = new ListImagesPool(FriendsActivity.this, downloader, this);

	}


	@Override
	protected void onResume() {
		super.onResume();
		mImagePool.onResume();

	}

	@Override
	protected void onPause() {
		// The pool is paused before super.onPause and destroyed before super.onDestroy.
		mImagePool.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mImagePool.onDestroy();
		super.onDestroy();
	}
	
	public String getSearchFilter() {
		return mSearchFilter.getQuery().toString();
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		listView.setFastScrollEnabled(false);
		selectFriend(view, position);
	}

	/**
	 * If no controller exists (load not done, failed or empty), no result is set and the activity
	 * finishes with the default canceled result.
	 */
	private void selectionDone() {
		int count=0;
		String friendName = "";
		ArrayList<String> avatarUrls = null;
		if (null != mFriendsController)
		{
			List<String> idList = new ArrayList<String>();

			avatarUrls = new ArrayList<String>();

			for (Friend friend : mFriendsController.getSelectedFriends())
			{
				// IDs are written as decimal strings, the same form read from the incoming extra.
				idList.add(Long.valueOf(friend.getId()).toString());				
				if (count == 0)
					friendName = friend.getName();
				// count grows only while below 8, so avatars are capped at eight: with 10 selected
				// friends the result holds 10 IDs, the first friend's name and 8 URLs.
				if (count<8)
				{
					avatarUrls.add(friend.getPictureUrl());
					count++;
				}				
			}
			String idArray[] = idList.toArray(new String[idList.size()]);

			Intent data = new Intent();
			data.putExtra("com.tellerix.shout.extra.TAG_IDS", idArray);
			data.putExtra("com.tellerix.shout.extra.TAG_NAME", friendName);			
			data.putStringArrayListExtra("com.tellerix.shout.extra.TAG_AVATARS_URLS", avatarUrls);			
			setResult(RESULT_OK, data);

		}
		finish();
	}

	
	/**
	 * The checkbox is toggled first and its new state passed to the controller with the row
	 * position; a row without check_box is ignored.
	 */
	private void selectFriend(View view, int position) {
		final CheckBox chkbx = (CheckBox)view.findViewById(R.id.check_box);
		if (null!=chkbx) {
			chkbx.toggle();
			mFriendsController.selectFriend(position, chkbx.isChecked());
			hideKeyboard();
		}
	}

	public void clearSearchText() {
		mSearchFilter.setQuery("", false);
	}

	private void showSpinner(boolean enable) {
		if(enable) {			
			findViewById(R.id.content_loading).setVisibility(View.VISIBLE);
			findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
		
		} else {      		
			findViewById(R.id.content_loading).setVisibility(View.GONE);
			findViewById(R.id.loading_progress).setVisibility(View.GONE);
		}
	}

	/**
	 * First pass marks friends whose ID is in mSelectedList as chosen; second pass orders them by
	 * mSelectedList from last to first. Example: mSelectedList [a, b, c] and friends loaded as a,
	 * c give the result [c, a], with b skipped since no friend matched.
	 */
	private ArrayList<Friend> getSelectedFriends(final ArrayList<Friend> friends) {
		ArrayList<Friend> preSelectedFriends = new ArrayList<Friend>();
		ArrayList<Friend> finalSelectedList = new ArrayList<Friend>();
		
		for(int i=0; i<friends.size(); i++) {// For each friends get checked friends
			Friend friend = friends.get(i);
			final String friendId = ((Long)friend.getId()).toString();
			if(mSelectedList.contains(friendId)){
				friend.setIsChosen(true);
				preSelectedFriends.add(friend);
			}
		}
		
		for(int i=mSelectedList.size()-1; i>=0; i--) {// order by the selected ids list, last first
			for(int j=0; j<preSelectedFriends.size(); j++) {
				Friend friend = preSelectedFriends.get(j);
				final String friendId = ((Long)friend.getId()).toString();
				if(mSelectedList.get(i).equalsIgnoreCase(friendId)) {
					finalSelectedList.add(friend);
					// Removing the match keeps a friend from being added twice when its ID appears
					// more than once in mSelectedList.
					preSelectedFriends.remove(friend);
					break;
				}
			}
		}
		
		return finalSelectedList;
	}
	
	private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when the search view exists and the input method reports
        // active.
        if (mSearchFilter!=null && imm.isActive()) {
            imm.hideSoftInputFromWindow(mSearchFilter.getWindowToken(), 0);
            mSearchFilter.clearFocus();
        }
	}

	/**
	 * Displays an AlertDialog with OK and Cancel buttons
	 * When user taps OK, user is taken to the facebook friends page.
	 * When user presses cancel, this screen is closed
	 */
	public void showAddFriendsDialog() {
		DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_URL)));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(FriendsActivity.this, R.string.no_katana_fb, Toast.LENGTH_SHORT).show();
				}
			}
		};
		DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				FriendsActivity.this.finish();

			}
		};

		// setCancelable(false) blocks dismissal by back, so the user must pick OK or Cancel.
		new AlertDialog.Builder(this).setTitle(R.string.add_friends).setMessage(R.string.friends_needed)
		.setPositiveButton(R.string.ok, onOkListener).setNegativeButton(R.string.cancel,onCancelListener).setCancelable(false).show();
	}

	public void handleLoadFriendsResponse(LoadFriendsResponse data) {
		// A null response is ignored and the spinner stays visible.
		if(null != data) {
			LoadFriendsResponse.NetworkOperation responseCode = data.networkResponseCode;
			showSpinner(false);
			switch(responseCode) {
			case NETWORK_OPERATION_SUCCESS:
				final ArrayList<Friend> friendsList = data.friendData;
				// An empty list shows the add-friends dialog and leaves the controller null.
				if(0 == friendsList.size()) {
					showAddFriendsDialog();
				} else {
					mDone.setEnabled(true);
					mFriendsController = new FriendsController(FriendsActivity.this, friendsList, getSelectedFriends(friendsList), mImagePool);
				}
				hideKeyboard();
				break;
			case NETWORK_OPERATION_FAILED:
				findViewById(R.id.no_content).setVisibility(View.VISIBLE);
				mDone.setEnabled(true);
				break;
			case NETWORK_AUTHENTICATION_FAILED:
				// An authentication failure only shows the sign-out dialog; Done is not enabled
				// here.
				ShoutUtils.showSignOutErrorDialog(this, Shout.ShoutNetworksEnum.SHOUT_FACEBOOK);
				break;
			// NO_NETWORK and ERROR land here and are shown the same way as a failed request.
			default:
				findViewById(R.id.no_content).setVisibility(View.VISIBLE);
				mDone.setEnabled(true);
				break;
			}//End of switch(responseCode)
		}//End of if(null != data)
	}

	/**
	 * Every text change asks the controller to reload its list; nothing happens before the
	 * controller exists. Returning false leaves the default handling in place.
	 */
	public boolean onQueryTextChange(String newText) {
		if(mFriendsController != null) {
			mFriendsController.loadFriendsList();
		}
		return false;
	}

	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public void finish() {
		super.finish();
		hideKeyboard();
	}

	  /**
     * Forwards finished image downloads to the friends controller
     */
    public void downloadComplete(String url, AtomicReference<Drawable> drawable, final boolean isSuccessfull) {
        // Downloads that finish before the controller exists are dropped.
        if (mFriendsController != null) {
            mFriendsController.downloadComplete(url, drawable, isSuccessfull);
        }
    }

}
