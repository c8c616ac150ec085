/*
 * Shows only the friends whose names contain a typed search string, ignoring case. The full
 * starting list is copied once and every search runs against that copy. The list passed to the
 * constructor is the one the base ArrayAdapter displays, and results are written into it in place.
 * Rows reuse a FriendViewHolder stored as the view tag, avatars come from the shared image pool
 * with a placeholder until loaded, and the section header is always hidden.
 */
package com.tellerix.android.shs.shout.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.tellerix.android.commons.downloader.ListImagesPool;
import com.tellerix.android.shs.shout.R;
import com.tellerix.android.shs.shout.data.Friend;

import java.util.ArrayList;
import java.util.List;

public class FilteredFriendsAdapter extends ArrayAdapter<Friend> {
	
	private final LayoutInflater mInflater;
	/**
	 * The same list object given to super, so clearing and refilling it in publishResults changes
	 * what the base adapter counts and shows.
	 */
	private final List<Friend> mFilteredList;
	/**
	 * A copy taken once at construction, so later edits to the shown list never shrink the set
	 * that each new search starts from.
	 */
	private final List<Friend> mFriendsList;
	
	private final ListImagesPool mImagePool;	
	private Filter mFilter;
	
	public FilteredFriendsAdapter(Context context, List<Friend> filteredList, ListImagesPool imagePool) {
		super(context, 0, filteredList);
		mInflater = LayoutInflater.from(context);
		mFilteredList = filteredList;
		mFriendsList = new ArrayList<Friend>(filteredList);
		mImagePool = imagePool;
		if (mFilter == null) {
			mFilter = new FriendsFilter();
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//build and show one row
		FriendViewHolder holder;
		if (convertView == null) {
			// A row is inflated only when no recycled view is offered; its holder is stored in the
			// tag so later reuse skips the view lookups.
			convertView = mInflater.inflate(R.layout.friends_row, null);
			holder = new FriendViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (FriendViewHolder)convertView.getTag();
		}

        final Friend friend = mFilteredList.get(position);
        holder.friendName.setText(friend.getName());
        
        holder.selectedCheckBox.setChecked(friend.IsChosen());        
        // Filtered results are not grouped into sections, so the header is hidden even on a
        // recycled row that showed it before.
        holder.headerView.setVisibility(View.GONE);        
		  
        // A null result means no cached drawable, and the row shows the img_idle placeholder
        // instead.
        Drawable cachedImage = mImagePool.getImage(friend.getPictureUrl(), holder.friendAvatar);
        if (cachedImage != null) {
        	holder.friendAvatar.setImageDrawable(cachedImage);
        } else {
        	holder.friendAvatar.setImageResource(R.drawable.img_idle);
        }
        
		return convertView;
	}
	
	/**
	 * Filter.filter runs performFiltering on a worker thread and then publishResults on the UI
	 * thread.
	 */
	public void filter(String filter) {
        mFilter.filter(filter);
	}
	
	private class FriendsFilter extends Filter
	{
		protected FilterResults performFiltering(CharSequence constraint) {
    		// Both the constraint and each name are lowercased, so "AN" matches "Dana"; an empty
    		// constraint returns the whole snapshot.
    		CharSequence filter = constraint.toString().toLowerCase();
        	FilterResults results = new FilterResults();
        	
            ArrayList<Friend> filtered = new ArrayList<Friend>();
            if (filter.length() == 0) {
            	filtered.addAll(mFriendsList); 
            } else {           	
                for(Friend friend: mFriendsList)
                    if(friend.getName().toLowerCase().contains(filter))
                        filtered.add(friend);
            }
              
        	results.count = filtered.size();
        	results.values = filtered;
        	
        	return results;
    	}
		
		@SuppressWarnings("unchecked")
    	protected void publishResults(CharSequence constraint, FilterResults results) {
    		// The shown list is refilled in place on the UI thread and then the view is told to
    		// redraw.
    		mFilteredList.clear();
    		mFilteredList.addAll((ArrayList<Friend>)results.values);
	    	notifyDataSetChanged();
    	}
	}
}
