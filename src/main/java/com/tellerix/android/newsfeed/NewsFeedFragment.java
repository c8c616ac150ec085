/*
 * Feed screen that fills NewsFeedListAdapter from two sources: a loader that delivers the post
 * list, and a bound DataService that is handed to the adapter once connected. The base fragment
 * calls createAdapter, and both the loader callbacks and the service connection write through
 * mListAdapter, so they rely on that call having happened first. The service is bound in onStart
 * and unbound in onStop. A first-use tooltip manager is built on attach, shown when the user
 * switches to this feed, and hidden on pause.
 */
package com.tellerix.android.newsfeed;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewStub;

import com.tellerix.android.commons.images.ImagesPoolFragment;
import com.tellerix.facebook.FacebookSettings;
import com.tellerix.facebook.data.DataService;
import com.tellerix.facebook.loader.DataLoader;
import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.rest.PublishCommandFragment;
import com.tellerix.fbnewsfeed.R;
import com.tellerix.feedcommon.FeedAdapter;
import com.tellerix.feedcommon.FeedFragment;
import com.tellerix.feedcommon.FeedSettings;
import com.tellerix.feedcommon.OnLoadFinishedListener;
import com.tellerix.feedcommon.tooltip.FirstUseTooltipManager;
import com.tellerix.feedcommon.tooltip.FirstUseUtil;

import java.util.Collections;
import java.util.List;

public class NewsFeedFragment extends FeedFragment {

    private static final String FACEBOOK_FEED_PREFS_NAME = "com.tellerix.launcher.facebook_feed";
    private static final String PREFS_KEY_FIRST_TIME_SHOWN = "first_time_shown";

    private NewsFeedListAdapter mListAdapter;
    private OnLoadFinishedListener mLoadFinishedListener;
    private FirstUseTooltipManager mFirstUseTooltipManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Built here because it needs the activity; onSwitchToFeed and onPause dereference it, so
        // they rely on attach having run first.
        mFirstUseTooltipManager = FirstUseUtil.getManager(activity, FACEBOOK_FEED_PREFS_NAME, PREFS_KEY_FIRST_TIME_SHOWN, R.string.feed_first_use);
    }

    @Override
    protected void onSwitchToFeed() {
        if (mFirstUseTooltipManager.shouldShow()) {
            FirstUseUtil.showForTitleBar(getActivity(), mFirstUseTooltipManager);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LoaderManager.initLoader reuses an existing loader with id 0 if there is one, so the
        // posts survive the fragment being recreated.
        initLoader();
        PublishCommandFragment.init(getFragmentManager());
    }

    private void initLoader() {
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<List<BasicFacebookPost>>() {
            @Override
            public Loader<List<BasicFacebookPost>> onCreateLoader(int id, Bundle args) {
                return new DataLoader(getActivity());
            }

            @Override
            public void onLoaderReset(Loader<List<BasicFacebookPost>> loader) {
                // On reset the adapter is given an empty list so it drops the loader's data, which
                // is no longer valid.
                List<BasicFacebookPost> data = Collections.emptyList();
                mListAdapter.setPosts(data);
            }

            @Override
            public void onLoadFinished(Loader<List<BasicFacebookPost>> loader, List<BasicFacebookPost> data) {
                // The adapter is updated before the listener fires, so the base fragment sees the
                // new rows when it is told loading finished.
                mListAdapter.setPosts(data);
                mLoadFinishedListener.onLoadFinished();
            }
        });
    }

    @Override
    protected FeedSettings createFeedSettings() {
        return FacebookSettings.INSTANCE;
    }

    @Override
    protected FeedAdapter createAdapter(ImagesPoolFragment imagesPool) {
        // Kept in a field so the loader callbacks and the service connection can push data into
        // the same adapter the base fragment displays.
        mListAdapter = new NewsFeedListAdapter(getActivity(), imagesPool);
        return mListAdapter;
    }

    @Override
    protected void registerOnLoadFinishedListener(OnLoadFinishedListener listener) {
        // Invoked after every finished load; a reset does not invoke it.
        mLoadFinishedListener = listener;
    }

    @Override
    protected void inflateLoginLayout(ViewStub viewStub, View.OnClickListener loginClickListener) {
        viewStub.setLayoutResource(R.layout.login_layout);
        // inflate() replaces the stub with the login layout, and the base fragment's listener is
        // put on the button inside it.
        viewStub.inflate().findViewById(R.id.login_button).setOnClickListener(loginClickListener);
    }

    /**
     * Passing the service to the adapter makes it rebuild its rows.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            // The cast to DataService.LocalBinder works only when the service runs in this process
            // and returns that binder.
            mListAdapter.setDataService(((DataService.LocalBinder) service).getService());
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        Context ctx = getActivity();
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected then arrives
        // asynchronously on the main thread.
        ctx.bindService(new Intent(ctx, DataService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The tooltip is hidden whenever the fragment leaves the foreground, so it does not stay
        // over another screen.
        mFirstUseTooltipManager.hide();
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart always binds, so every stop unbinds, connected or not.
        getActivity().unbindService(mServiceConnection);
    }
}
