/*
 * Loads the ignore-list rows from the data service on a background thread, either every user with
 * their current ignored flag or only the ignored users. Each load binds the service, registers for
 * the friends-fetch URI so that a finished fetch forces a reload, builds the rows with
 * IgnoreListDataBuilder, and then unbinds. Results reach the caller only while the loader is
 * started, and a reset removes the registration.
 */
package com.tellerix.android.newsfeed.ignorelist;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.text.TextUtils;
import android.util.Log;

import com.tellerix.facebook.FacebookSettings;
import com.tellerix.facebook.data.DataService;
import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.model.FacebookUser;
import com.tellerix.fbnewsfeed.R;

import java.util.List;

public class IgnoreListLoader extends AsyncTaskLoader<IgnoreListData> {
    
    private static final String TAG = IgnoreListLoader.class.getSimpleName();
    
    private static final boolean LOG = true;
    
    /**
     * Selects which users a load returns; each option carries a string resource id.
     */
    enum FilterOption {
        SHOW_HIDDEN(R.string.show_hidden_button_text), SHOW_ALL(R.string.show_all_button_text);
        
        public final int resId;
        
        FilterOption(int resId) {
            this.resId = resId;
        }
    }
    
    private final DataService.DataServiceConnection mDataServiceConnection;
    private final Loader<IgnoreListData>.ForceLoadContentObserver mObserver;
    
    private IDataService mDataService;
    
    private FilterOption mFilterOption;
    
    public IgnoreListLoader(Context context, FilterOption filterOption) {
        super(context);
        mFilterOption = filterOption;
        mObserver = new ForceLoadContentObserver();
        mDataServiceConnection = new DataService.DataServiceConnection(context);
    }

    @Override
    public IgnoreListData loadInBackground() {
        try {
            // The finally block below unbinds and clears the service after every load, so in
            // practice this binds again each time.
            if (mDataService == null) {
                mDataService = mDataServiceConnection.bind();
                if (LOG) {
                    Log.d(TAG, "bind to service completed");
                }
            }
            // Unregistering first keeps the observer from being registered twice across repeated
            // loads.
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            getContext().getContentResolver().registerContentObserver(FacebookSettings.FETCH_FRIENDS_FINISHED_URI, false, mObserver);
            // A null option makes this switch throw, and the catch below turns that into EMPTY
            // like any other failure.
            switch(mFilterOption) {
            case SHOW_ALL:
                return loadAll(); 
            case SHOW_HIDDEN:
                return loadHidden();
            default:
                throw new IllegalStateException("Unknown filter option " + mFilterOption);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to get ignored users", e);
            // Any failure, including a failed bind, yields the shared empty data instead of an
            // exception.
            return IgnoreListData.EMPTY;
        } finally {
            if (mDataService != null) {
                mDataServiceConnection.unbind();
                mDataService = null;
            }
        }
    }
    
    private IgnoreListData loadAll() {
        IgnoreListDataBuilder dataBuilder = new IgnoreListDataBuilder();
        
        List<FacebookUser> users = mDataService.getUsers();
        for(FacebookUser user : users) {
            // Makes one isUserIgnored call per user, in addition to the single getUsers call.
            dataBuilder.addData(user.getFullName(), decorateUrl(user.getAvatarUrl()), user.getUid(), mDataService.isUserIgnored(user.getUid()));
        }
        
        return dataBuilder.build();
    }
    
    private IgnoreListData loadHidden() {
        IgnoreListDataBuilder dataBuilder = new IgnoreListDataBuilder();
        
        List<FacebookUser> ignoredUsers = mDataService.getIgnoredUsers();
        for(FacebookUser user : ignoredUsers) {
            // Every user returned here is marked ignored without asking the service again.
            dataBuilder.addData(user.getFullName(), decorateUrl(user.getAvatarUrl()), user.getUid(), true);
        }
        
        return dataBuilder.build();
    }

    private String decorateUrl(final String avatarUrl) {
        // Empty or null URLs become null; all others get the "permanent-" prefix.
        return TextUtils.isEmpty(avatarUrl) ? null : "permanent-" + avatarUrl;
    }

    @Override
    public void deliverResult(IgnoreListData data) {
        // Results that arrive after a stop or reset are dropped.
        if (isReset() || !isStarted()) {
            return;
        }
        super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so every start triggers a fresh load.
        forceLoad();
    }
    
    @Override
    protected void onStopLoading() {
        if(LOG) {
            Log.d(TAG, "onStopLoading");
        }
        cancelLoad();
    }
    
    @Override
    protected void onReset() {
        if(LOG) {
            Log.d(TAG, "onReset");
        }
        super.onReset();
        onStopLoading();
        // Passing null reuses onCanceled only to unregister the content observer.
        onCanceled(null);
    }
    
    @Override
    public void onCanceled(IgnoreListData data) {
        if(LOG) {
            Log.d(TAG, "onCanceled");
        }
        getContext().getContentResolver().unregisterContentObserver(mObserver);
    }

}
