/*
 * Shows every friend with the chosen ones kept in a block at the front of the list. mSelectedCount
 * marks where that block ends. Selecting a friend inserts them at index 0 and raises the count;
 * deselecting removes the first matching entry and lowers it. Section headers are derived from
 * that boundary and from the first letter of each name.
 */
package com.tellerix.android.shs.shout.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tellerix.android.commons.downloader.ListImagesPool;
import com.tellerix.android.shs.shout.R;
import com.tellerix.android.shs.shout.data.Friend;

import java.util.ArrayList;
import java.util.List;

public class FriendsAdapter extends ArrayAdapter<Friend> {
	
	private final LayoutInflater mInflater;
	private final List<Friend> mAdapterList;
	/**
	 * Number of entries at the front of mAdapterList that form the chosen block; the header and
	 * getSelectedFriends logic rely on it matching the list.
	 */
	private int mSelectedCount;
	
	private final ListImagesPool mImagePool;
		
	public FriendsAdapter(Context context, List<Friend> adapterList, int selectedCount, ListImagesPool imagePool) {
		super(context, 0, adapterList);
		mInflater = LayoutInflater.from(context);		
		mSelectedCount = selectedCount;
		mAdapterList = adapterList;
		mImagePool = imagePool;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//build and show one row
		FriendViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.friends_row, null);
			holder = new FriendViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (FriendViewHolder)convertView.getTag();
		}

        Friend friend = mAdapterList.get(position);
        holder.friendName.setText(friend.getName());
        holder.selectedCheckBox.setChecked(friend.IsChosen());
		  
        Drawable cachedImage = mImagePool.getImage(friend.getPictureUrl(), holder.friendAvatar);
        if (cachedImage != null) {
        	holder.friendAvatar.setImageDrawable(cachedImage);
        } else {
        	holder.friendAvatar.setImageResource(R.drawable.img_idle);
        }
        
        boolean rowHasHeaderView = rowHasHeader(position);
        int visibility = rowHasHeaderView ? View.VISIBLE : View.GONE;
        holder.headerView.setVisibility(visibility);
        
        if (rowHasHeaderView) {
        	// Row 0 with any chosen friends is labelled with the chosen-friends string; every
        	// other header shows the row's first letter.
        	if (position == 0 && mSelectedCount != 0) {
        		holder.headerTextView.setText(R.string.choosen_friends);
        	} else {
        		holder.headerTextView.setText(String.valueOf(getLetter(friend)));
        	}        	
        }
		return convertView;
	}
	
	private boolean rowHasHeader(int position) {
		char leter = '0';
		char prevLeter = '0';
		if (position > 0) {
			Friend currectFriend = mAdapterList.get(position);
			Friend prevFriend = mAdapterList.get(position-1);
			leter = getLetter(currectFriend);
			prevLeter = getLetter(prevFriend);
		}

		// Example with count 2 and names [Zoe, Amy, Ann, Bob, Ben]: row 0 true, row 1 false, row 2
		// true (equals count), row 3 true (B differs from A), row 4 false. Letters are compared
		// case-sensitively.
		return (position == 0 && mSelectedCount > 0) || (position == mSelectedCount) || ((position > mSelectedCount) && leter != prevLeter);
	}
	
	public char getLetter(Friend friend) {
		// '0' stands in for an empty name, so all empty names fall into one group.
		char leter = '0';
		if (friend.getName().length() > 0) {
			leter = friend.getName().charAt(0);
		}				
		return leter;
	}
	
	public List<Friend> getSelectedFriends() {
		int selectedCount = mSelectedCount;
		ArrayList<Friend> selectedList = new ArrayList<Friend>();
		// Walks the chosen block from its end back to index 0, so the result is in reverse display
		// order.
		for (int i = selectedCount-1; i >= 0; i--) {
			selectedList.add(mAdapterList.get(i));
		}
		return selectedList;
	}
	
	public void selectFriend(Friend friend, boolean selected, ListView listView) {
		friend.setIsChosen(selected);
		if (selected) {
			// The friend's existing entry further down is left in place, so a chosen friend
			// appears both in the front block and in their letter section.
			mAdapterList.add(0, friend);
			mSelectedCount++;
		} else {
			mAdapterList.remove(friend);
			mSelectedCount--;
		}
		notifyDataSetChanged();
	}
	
	public int getSelectedCount() {
		return mSelectedCount;
	}
}
