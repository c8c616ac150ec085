package com.tellerix.android.commons.view.list;

import android.view.View;
import android.view.ViewGroup;

/**
 * @hide
 */
public interface InfiniteListModel {

	/**
	 * How many types of views do you have within this interface
	 */
	public int getViewTypeCount();

	/**
	 * Return type of view, which should be created for this object
	 */
	public int getViewType(Object instance);

	/**
	 * Create view for your object. Note that later fillView will be called
	 */
	public View createView(Object instance, ViewGroup parent);

	/**
	 * Return currently invisible, but generated view for this object for reusal
	 */
	public View createEmptyView(ViewGroup parent);

	/**
	 * Fill view with data from your model
	 */
	public void fillView(View convertView, Object data);

	/**
	 * Get array of data starting from position. Note that this array is later
	 * returned with null values. If you returned some data, you must as well
	 * reformat array (according to remaining data length). So the best is to
	 * return full array whenever possible.
	 * 
	 * @return Number of items in array. [0 .. array.length]
	 */
	public int fetch(int position, Object[] array);
}
