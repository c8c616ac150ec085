/*
 * Turns a list of tag strings into text rows for a list view: setData replaces the list and
 * notifies the view, and getView reuses or inflates a row and sets its text to the string at that
 * position.
 */
package com.tellerix.launcher.feed.hashtagfeed.trends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tellerix.soho.R;

import java.util.Collections;
import java.util.List;

/**
 * Trending tags, one CustomTypeFaceTextView row each. The row text is the bare tag, because
 * TrendsListSetupHelper hands it on as the new tag.
 */
public class TrendsAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    /**
     * Empty until setData runs, so getCount is zero at first; setData keeps the given list itself,
     * not a copy.
     */
    private List<String> mTrends = Collections.emptyList();

    public TrendsAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setData(List<String> trends) {
        mTrends = trends;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTrends.size();
    }

    @Override
    public String getItem(int position) {
        return mTrends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With one view type, a recycled row is always a row inflated here, so only its text
        // changes.
        TextView view = (TextView) (convertView != null ? convertView
                : mInflater.inflate(R.layout.trending_tag_list_item, parent, false));
        view.setText(getItem(position));
        return view;
    }
}
