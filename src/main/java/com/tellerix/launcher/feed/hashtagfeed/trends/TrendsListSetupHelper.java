package com.tellerix.launcher.feed.hashtagfeed.trends;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tellerix.android.commons.view.CustomTypeFaceTextView;
import com.tellerix.soho.R;

import java.util.Collections;
import java.util.List;

/**
 * Helper class which does all the dirty work of creating and configuring list
 * with trending hash tags. Automatically loads and displays trends, just need
 * to pass fragment or activity and layout. Supports custom list header view and
 * list item click callback.
 * <p>
 * Just call setup(loaderId, root) to setup everything -
 * trends loading and list initialization.
 */
public class TrendsListSetupHelper {

    private Context mContext;
    private LoaderManager mLoaderManager;

    private ListView mListView;
    private OnTrendClickListener mTrendClickListener;
    private TrendsAdapter mAdapter;

    private ViewGroup mListHeaderView;

    /**
     * Callback for trend list item selection
     */
    public interface OnTrendClickListener {
        /**
         * Called when hash tag item is clicked. Click event is triggered only
         * when it occurs on text
         * 
         * @param trend text on view that is clicked(tag)
         */
        void onTrendClicked(String trend);
    }

    public TrendsListSetupHelper(Activity activity) {
        mContext = activity;
        mLoaderManager = activity.getLoaderManager();
    }

    public TrendsListSetupHelper(Fragment fragment) {
        // The fragment must be attached here so getActivity returns an activity.
        mContext = fragment.getActivity();
        mLoaderManager = fragment.getLoaderManager();
    }

    /**
     * Initialize list and create loader.
     * 
     * @param loader_id Id for loader creation
     * @param root view which contains list
     */
    public void setup(int loader_id, View root) {
        createAndInitLoader(loader_id);
        setupListView(root);
    }

    private void createAndInitLoader(int loader_id) {
        mLoaderManager.initLoader(loader_id, null, new LoaderManager.LoaderCallbacks<List<String>>() {

            @Override
            public Loader<List<String>> onCreateLoader(int id, Bundle args) {
                return new TrendsLoader(mContext);
            }

            @Override
            public void onLoadFinished(Loader<List<String>> loader, List<String> data) {
                // Relies on mAdapter, which setupListView creates.
                mAdapter.setData(data);
            }

            @Override
            public void onLoaderReset(Loader<List<String>> loader) {
                // Reset hands the adapter an empty list so it drops the old loader data.
                List<String> cleanData = Collections.emptyList();
                mAdapter.setData(cleanData);
            }
        });
    }

    private void setupListView(View root) {
        mListView = (ListView) root.findViewById(R.id.trending_tags_list);
        if (mListView == null) {
            throw new IllegalStateException("Your layout should contain ListView with R.id.trending_tags_list");
        }

        mAdapter = new TrendsAdapter(mContext);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows that are CustomTypeFaceTextView count; the header (a ViewGroup) and
                // the plain footer view are ignored, as is any click while no listener is set.
                if (mTrendClickListener != null && view instanceof CustomTypeFaceTextView) {
                    mTrendClickListener.onTrendClicked(((CustomTypeFaceTextView) view).getText().toString());
                }
            }
        });
        
        // Header and footer are added before setAdapter, which older platform versions require.
        initListHeader();
        // The footer looks up the hotseat from the top of the view hierarchy, since it lies
        // outside the list's root.
        initListFooter(root.getRootView());
        mListView.setAdapter(mAdapter);
    }
    
    private void initListHeader() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        mListHeaderView = (ViewGroup) inflater.inflate(R.layout.trends_list_header_layout, mListView, false);
        mListView.addHeaderView(mListHeaderView, null, true);
    }

    private void initListFooter(View root) {
        View footerView = new View(mContext);
        View hotseat = root.findViewById(R.id.hotseat);
        // The footer takes the hotseat height only while the hotseat is visible, so the last rows
        // can scroll clear of it; the height is read now and is 0 if the hotseat is not laid out
        // yet.
        if (hotseat != null && hotseat.getAlpha() > 0) {
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(-1, hotseat.getHeight());
            footerView.setLayoutParams(lp);
        }
        // The footer row is not selectable.
        mListView.addFooterView(footerView, null, false);
    }

    /**
     * Set header view for list.
     * 
     * @param layoutId header layout
     */
    public void setHeaderView(int layoutId) {
        // Must follow setup, which creates mListHeaderView; any earlier header content is
        // replaced.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(layoutId, mListHeaderView, false);
        mListHeaderView.removeAllViews();
        mListHeaderView.addView(v);
    }

    /**
     * Set callback for list item click event.
     * 
     * @param listener callback for list item click event
     */
    public void setOnTrendClickListener(OnTrendClickListener listener) {
        mTrendClickListener = listener;
    }

}
