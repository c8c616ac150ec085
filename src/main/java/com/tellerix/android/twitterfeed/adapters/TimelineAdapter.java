/*
 * Keeps an in-memory timeline of TweetFull items capped at 40 and binds each one to a row through
 * TweetViewHolder. The holder's template method is chosen by TemplateLogic.getTemplate. Each
 * insertion trims the list from its end back to the cap, and refreshData swaps in an updated tweet
 * that has the same id. Only refreshData calls notifyDataSetChanged, so callers of addItem,
 * setItem, setSize or clear must notify the list themselves.
 */
package com.tellerix.android.twitterfeed.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tellerix.android.commons.downloader.ListImagesPool;
import com.tellerix.android.inqtwitterfeedlib.R;
import com.tellerix.android.twitter.lib.TweetFull;
import com.tellerix.android.twitterfeed.models.TemplateLogic;

import java.util.ArrayList;

public class TimelineAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	
	/**
	 * Upper bound on held items, enforced after each addItem.
	 */
	private static final int MAX_FEED_LENGTH = 40;
	private static final String TAG = TimelineAdapter.class.getSimpleName();
	
	private ArrayList<TweetFull> mTwitterFeeds = new ArrayList<TweetFull>();
	private ListImagesPool mImagesPool;
	
	
	public TimelineAdapter(LayoutInflater inflater, ListImagesPool imagesPool){
		super();
		mInflater = inflater;
		mImagesPool = imagesPool;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		TweetFull item = getItem(position);
        if (item == null) {
            return null;
        } else {
            if (convertView == null) {
                // Recycled rows already carry a TweetViewHolder in their tag; new rows are
                // inflated without a parent and get a holder attached.
                convertView = TweetViewHolder.inflateAndBindHolder(mInflater, R.layout.tw_hometimeline_item);
            }
            TweetViewHolder holder = (TweetViewHolder) convertView.getTag();
            // The holder records its row position on each bind, since a recycled holder moves
            // between positions.
            holder.position = position;
            switch (TemplateLogic.getTemplate(item))
            {
            case LOADING:
            	holder.setTemplateLoading(item);
            	break;
            case BASIC:
            	holder.setTemplateBasic(item, false);
            	break;            	
            case BIG:
            	holder.setTemplateBig(item);
            	break;
            case SMALL_LANDSCAPE:
            	holder.setTemplateSmallLandscape(item);
            	break;
            case SMALL_PORTRAIT:
            	holder.setTemplateSmallPortrait(item);
            	break;
			case UNIVERSAL_WITH_IMAGE:
				holder.setTemplateUniversalImage(item, mImagesPool);
				break;
			default:
				holder.setTemplateBasic(item, false);
				break;
			}            
            return convertView;
        }
	}

	@Override
	public int getCount() {
		return mTwitterFeeds.size();
	}

	@Override
	public TweetFull getItem(int position) 
	{
		return  (position >= 0 && position < getCount()) ? mTwitterFeeds.get(position) : null;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	public void addItem(int i, TweetFull item)
	{
		// Inserting at index i shifts later items right. For example, adding at 0 to a full
		// 40-item list gives 41 items, and the trim then drops the item at index 40.
		mTwitterFeeds.add(i, item);
		ensureFeedIsShorterThen(MAX_FEED_LENGTH);
	}
	
	public void addItem(TweetFull item) 
	{
		mTwitterFeeds.add(item);
		ensureFeedIsShorterThen(MAX_FEED_LENGTH);
	}

	public int indexOf(TweetFull item) 
	{
		return mTwitterFeeds.indexOf(item);
	}

	public void setItem(int i, TweetFull item) 
	{
		// Replaces in place without trimming; the index must be within 0..getCount()-1.
		mTwitterFeeds.set(i, item);
	}	

	public void clear() {
		mTwitterFeeds.clear();
	}

	
	public void setSize(int to){
		if(mTwitterFeeds != null && mTwitterFeeds.size()>0){
		 try{
			 // Removes the items from index to through the end; for example, size 10 and
			 // setSize(4) leaves items 0..3. If to is above the size or below zero, subList
			 // throws, the exception is logged and the list is left unchanged.
			 mTwitterFeeds.subList(to, mTwitterFeeds.size()).clear();
		 }
		 catch(Exception e){
			 Log.e(TAG, e.toString());
		 }
		}
	}
	
	public void refreshData(TweetFull t){
		if(getCount()>0){
			int i=0;
			for(i=0;i<getCount();i++){
				TweetFull t2 = getItem(i);
				// Replaces only the first item whose mTweetID matches; with no match, nothing
				// changes and no notification is sent.
				if(t2.mTweetID==t.mTweetID){
					Log.d(TAG, "refreshData - replacing item");
					setItem(i, t);
					notifyDataSetChanged();
					return;
				}
			}
		}
	}
	
	private void ensureFeedIsShorterThen(int maxLength)
	{
		// Removes from the tail until the size is at most maxLength.
		while(mTwitterFeeds.size() > maxLength) {
			mTwitterFeeds.remove(mTwitterFeeds.size() - 1);
        }
	}
}
