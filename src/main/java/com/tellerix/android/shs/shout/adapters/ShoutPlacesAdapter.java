/*
 * Lists places by name and category and narrows them by a search string. The base ArrayAdapter is
 * given no objects, so count, rows and ids are all read from mPlacesList. The first filter run
 * takes a copy of the current list as the full set. Every later run filters that copy, and
 * publishing replaces mPlacesList with the result list.
 */
package com.tellerix.android.shs.shout.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.tellerix.android.facebook.lib.FacebookPlace;
import com.tellerix.android.shs.shout.R;

import java.util.ArrayList;

public class ShoutPlacesAdapter extends ArrayAdapter {
	
	private LayoutInflater mInflater;
	private ArrayList<FacebookPlace> mOriginalPlacesList = null;	
	private ArrayList<FacebookPlace> mPlacesList;
	
	public ShoutPlacesAdapter(Context context, int textViewResourceId, ArrayList<FacebookPlace> placesList) {		
		super(context, textViewResourceId);
		mInflater = LayoutInflater.from(context);
		mPlacesList = placesList;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// No holder is kept, so both text views are looked up on every call.
		FacebookPlace placeItem = mPlacesList.get(position);

		View view = convertView;

		if(view == null) {
			view = mInflater.inflate(R.layout.place_item, null);
		}		
		
		TextView nameTextView = (TextView)view.findViewById(R.id.place_name);
		nameTextView.setText(placeItem.getName());
		   
		TextView categoryTextView = (TextView)view.findViewById(R.id.place_category);
		categoryTextView.setText(placeItem.getCategory());
		   		
		return view;
  }
	
	@Override
	public int getCount() {
		return mPlacesList.size();
	}
	
	public FacebookPlace getPlaceItem(int position){
	    return mPlacesList.get(position);
	}
	
	public long getItemId(int position){
	    // The row id is the place's own getMId value, not its position.
	    return mPlacesList.get(position).getMId();
	}
	
	public Filter getFilter() {
	// A new Filter is built on each call, but the snapshot lives in an adapter field, so all of
	// them share it.
	return new Filter() {
	 
	    @SuppressWarnings("unchecked")
	    @Override
	    protected void publishResults(CharSequence constraint,FilterResults results) {
	        // The reference is replaced rather than copied into, so the adapter shows the filter's
	        // new list.
	        mPlacesList = (ArrayList<FacebookPlace>)results.values;
	        notifyDataSetChanged();
	    }
	 
	    @Override
	    protected FilterResults performFiltering(CharSequence constraint) {
	        FilterResults results = new FilterResults();
	 
	        // Taken lazily on the worker thread the first time only; later published results never
	        // change the snapshot.
	        if (mOriginalPlacesList == null) {
	        	mOriginalPlacesList = new ArrayList<FacebookPlace>(mPlacesList);
	        }
	 
	        ArrayList<FacebookPlace> filteredResults;
	        if (constraint == null || constraint.length() == 0) {
	            synchronized (mOriginalPlacesList) {
	                filteredResults = new ArrayList<FacebookPlace>(mOriginalPlacesList);
	            }
	        } else {
	            // Matching checks whether each place's toString() contains this lowercased text.
	            String constraintStr = constraint.toString().toLowerCase();
	            filteredResults = getFilteredResults(constraintStr);
	        }
	 
	        results.values = filteredResults;
	        results.count = filteredResults.size();	  
	        return results;
	    }
	 
	    protected ArrayList<FacebookPlace> getFilteredResults(CharSequence constraint) {
	        ArrayList<FacebookPlace> filteredPlacesList = new ArrayList<FacebookPlace>();
	        ArrayList<FacebookPlace> tmpPlacesList = new ArrayList<FacebookPlace>();
	 
	        // The snapshot is copied under its lock, and the copy is then scanned outside it.
	        synchronized (mOriginalPlacesList) {
	        	tmpPlacesList.addAll(mOriginalPlacesList);
	        }
	 
	        for (FacebookPlace place : tmpPlacesList) {
                if (place.toString().contains(constraint)) {
                	filteredPlacesList.add(place);
                }
	        }
	        return filteredPlacesList;
	   }
	};
 }
}
