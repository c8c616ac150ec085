/*
 * Switches the activity's list between the sectioned full adapter and the search adapter,
 * depending on whether the search box has text. Checkbox toggles are routed to the full adapter,
 * which owns the chosen set. In full-list mode the scroll position is saved before a toggle and
 * restored one row lower or higher afterwards, because a row is added or removed at the top. Both
 * adapters share one image pool, and as download listener this class redraws both when an image
 * arrives.
 */
package com.tellerix.android.shs.shout.adapters;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;

import com.tellerix.android.commons.downloader.AsyncImageDownloader;
import com.tellerix.android.commons.downloader.ListImagesPool;
import com.tellerix.android.shs.shout.R;
import com.tellerix.android.shs.shout.activities.FriendsActivity;
import com.tellerix.android.shs.shout.data.Friend;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class FriendsController implements AsyncImageDownloader.ImageDownloadListener {
	private FriendsActivity mFriendsActivity;
	private FriendsAdapter mFriendsAdapter;
	private FilteredFriendsAdapter mFilteredFriendsAdapter;
	private boolean mFilterMode;
	private ListImagesPool mImagePool;
	
	public FriendsController(FriendsActivity activity, ArrayList<Friend> filteredFriends, 
			ArrayList<Friend> selectedFriends, ListImagesPool imagePool) {
		mFriendsActivity = activity;
		
		mImagePool = imagePool;

		// The search adapter refills filteredFriends itself in place on every search.
		mFilteredFriendsAdapter = new FilteredFriendsAdapter(activity, filteredFriends, mImagePool);
		
		// Chosen friends first, then all friends, with the count set to the number chosen, which
		// is the front-block layout FriendsAdapter expects.
		ArrayList<Friend> adapterList = new ArrayList<Friend>();
		if (selectedFriends !=  null) {
			adapterList.addAll(selectedFriends);
		}	
		if (filteredFriends !=  null) {
			adapterList.addAll(filteredFriends);
		}		
		int selectedCount = selectedFriends != null ? selectedFriends.size() : 0;
		mFriendsAdapter = new FriendsAdapter(activity, adapterList, selectedCount, mImagePool);
		loadFriendsList();
	}
	

	public void loadFriendsList() {
		String filter = mFriendsActivity.getSearchFilter();
		if (!filter.isEmpty()) {
			// The adapter is swapped in only when entering filter mode; while typing continues,
			// the existing one is simply refiltered.
			if (!mFilterMode) {
				mFriendsActivity.setListAdapter(this.mFilteredFriendsAdapter);
			}			
			mFilteredFriendsAdapter.filter(filter);
			mFilterMode = true;
		} else {	
			mFilterMode = false;
			mFriendsActivity.setListAdapter(this.mFriendsAdapter);
		}
	}

	public List<Friend> getSelectedFriends() {
		return mFriendsAdapter.getSelectedFriends();
	}


	public void selectFriend(int pos, boolean isChecked) {
		ListPosition lp = null;
		Friend friend;
		if (mFilterMode) {
			friend = mFilteredFriendsAdapter.getItem(pos);
			// The friend is read before the search text is cleared, so the position still refers
			// to the filtered rows.
			mFriendsActivity.clearSearchText();
		} else {
			// The scroll position is saved only in full-list mode; lp stays null otherwise, and
			// restoreListPosition then does nothing.
			lp = listPosition();
			friend = mFriendsAdapter.getItem(pos);
		}

		mFriendsAdapter.selectFriend(friend, isChecked, mFriendsActivity.getListView());
		
		restoreListPosition(isChecked, lp);
	}
	
	private ListPosition listPosition() {
		ListView lv = mFriendsActivity.getListView();
		int index = lv.getFirstVisiblePosition();
		View v = lv.getChildAt(0);
		// Pixel offset of the first visible row's top edge within the list, or 0 when no row is
		// laid out.
		int top = (v == null) ? 0 : v.getTop();
		top = addSelectedHeaderOffset(index, top);
		return new ListPosition(index, top);
	}
	
	private void restoreListPosition(boolean isChecked, ListPosition lp) {
		if (!mFilterMode && lp != null) {
			int indexScroll = 0;
			if (isChecked) {
				indexScroll++;
			} else {
				indexScroll--;
			}
			// Example: first visible index 5 at top -20; selecting inserts a row at 0, so the same
			// row is now index 6 and the list is set to 6 at -20; deselecting gives 4.
			int index = lp.mIndex + indexScroll;
			// set back previous position with offset height
			ListView lv = mFriendsActivity.getListView();
			if (index < 0) {
				index = 0;
			}
			lv.setSelectionFromTop(index, lp.mTop);
		}
	}
	
	private int addSelectedHeaderOffset(int pos, int offset) {
		int selectedCount = mFriendsAdapter.getSelectedCount();
		// Read before the toggle changes the count; when the list is scrolled to row 0 and that
		// row carries the chosen header, the header height is added to the offset, for example 0
		// becomes 40 with a 40px header.
		boolean headerSelectedFriButtonVisible = pos == 0 && selectedCount > 0;
		int selectedHeaderHeight = mFriendsActivity.getResources().getDimensionPixelSize(R.dimen.friends_row_header_height); 
		if (headerSelectedFriButtonVisible) {
			offset += selectedHeaderHeight;
		}
		return offset;
	}
	
	class ListPosition
	{
		public int mIndex;
		public int mTop;
		
		public ListPosition(int index, int top) {
			mIndex = index;
			mTop = top;
		}
	}

	@Override
	public void downloadComplete(String url, AtomicReference<Drawable> image, boolean isSuccessfull) {
		// Failed downloads leave the lists alone; on success both adapters redraw so their rows
		// query the pool again.
		if (isSuccessfull) {
			mFriendsAdapter.notifyDataSetChanged();
			mFilteredFriendsAdapter.notifyDataSetChanged();
        }
	}
}
