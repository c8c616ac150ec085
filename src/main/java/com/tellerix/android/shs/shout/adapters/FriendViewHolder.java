/*
 * Holds the child views of one friends_row layout, so both friend adapters can fill a recycled row
 * without repeating findViewById.
 */
package com.tellerix.android.shs.shout.adapters;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellerix.android.shs.shout.R;

public class FriendViewHolder {
	public ImageView friendAvatar;
	public TextView	 friendName;
	public View	 headerView;
	public TextView  headerTextView;
	public CheckBox	 selectedCheckBox;
	
	public FriendViewHolder(View parentView) {
		friendName = (TextView)parentView.findViewById(R.id.friend_row_name);
    	friendAvatar = (ImageView)parentView.findViewById(R.id.friend_row_pic);
    	// headerView is the container whose visibility is toggled, and headerTextView is the label
    	// inside it.
    	headerView = parentView.findViewById(R.id.friends_row_header);
    	headerTextView = (TextView)parentView.findViewById(R.id.friends_row_header_text);
		selectedCheckBox = (CheckBox)parentView.findViewById(R.id.check_box);
	}
}
