/*
 * Lets the user choose which friends to ignore, using a multiple-choice list, a filter spinner in
 * the action bar and a search view. onCreate starts a friends fetch and the ignore-list loader.
 * The loader is built with the current filter option and delivers IgnoreListData to the adapter.
 * Checking a row updates the adapter and sends an IgnoreUserCommand. Picking a spinner entry
 * restarts the loader. Typing in the search view filters the already loaded data in the adapter.
 * The image pool and analytics tracking follow the activity's lifecycle.
 */
package com.tellerix.android.newsfeed.ignorelist;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.Loader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SpinnerAdapter;

import com.tellerix.android.analytics.INQAnalyticsFactory;
import com.tellerix.android.commons.commands.CommandService;
import com.tellerix.android.commons.downloader.AsyncImageDownloader;
import com.tellerix.android.commons.downloader.Downloader;
import com.tellerix.android.commons.downloader.ImagePool;
import com.tellerix.facebook.rest.FetchFriendsCommand;
import com.tellerix.fbnewsfeed.R;

import java.util.concurrent.atomic.AtomicReference;

public class IgnoreListActivity extends ListActivity implements
        LoaderManager.LoaderCallbacks<IgnoreListData>, AsyncImageDownloader.ImageDownloadListener,
        SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener,
        IgnoreListView.OnItemStateCheckListener, ActionBar.OnNavigationListener {

    /**
     * The same id is used for initLoader and restartLoader, so a restart replaces the running
     * loader.
     */
    private static final int IGNORE_LIST_LOADER = 1;

    private ImagePool mImagePool;
    private IgnoreListAdapter mAdapter;
    private View mProgress;
    private MenuItem mSearchMenu;
    /**
     * This is true only after a query is submitted, so collapsing the search view keeps that
     * filter. Any further text change resets it.
     */
    private boolean mSearchFilterCommited;
    /**
     * The default is the first constant, which matches spinner position 0. The spinner lists the
     * constants in enum order.
     */
    private IgnoreListLoader.FilterOption mFilterOption = IgnoreListLoader.FilterOption.values()[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayUseLogoEnabled(true);
        getActionBar().setLogo(android.R.color.transparent);
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getActionBar().setListNavigationCallbacks(createNavigationAdapter(), this);

        setContentView(R.layout.ignore_list_activity);
        Downloader downloader = new Downloader(getString(R.string.image_downloader_authority));
        // Each finished avatar download refreshes the list so rows pick up the new image.
        mImagePool = new ImagePool(this, downloader, new AsyncImageDownloader.ImageDownloadListener() {

            @Override
            public void downloadComplete(String imageURL,
                    AtomicReference<Drawable> imageDrawable, boolean isSuccessfull) {
                mAdapter.notifyDataSetChanged();
            }
        });

        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setFastScrollEnabled(true);
        ((IgnoreListView) getListView()).setOnCheckStateChangeListener(this);
        mAdapter = new IgnoreListAdapter(this, mImagePool, getListView());
        setListAdapter(mAdapter);
        mProgress = findViewById(R.id.progress);
        // The progress view stays visible until the first onLoadFinished.
        mProgress.setVisibility(View.VISIBLE);
        FetchFriendsCommand fetchFriendsCommand = new FetchFriendsCommand();
        // The friends fetch runs without a timeout and in parallel with the loader started next.
        CommandService.executeCommandWithoutTimeout(this, fetchFriendsCommand);
        getLoaderManager().initLoader(IGNORE_LIST_LOADER, null, this);
    }

    private SpinnerAdapter createNavigationAdapter() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, android.R.id.text1);
        IgnoreListLoader.FilterOption[] values = IgnoreListLoader.FilterOption.values();
        for (IgnoreListLoader.FilterOption opt : values) {
            // Entries are added in enum order, so a spinner position is also an index into
            // FilterOption.values().
            adapter.add(getString(opt.resId));
        }
        return adapter;
    }

    private void updateSearchMenuState() {
        // The menu may not be created yet when a load finishes, hence the null check. Search stays
        // disabled while the list is empty.
        if (mSearchMenu != null)
            mSearchMenu.setEnabled(!mAdapter.isEmpty());
    }

    private void updateListViewScrollbar() {
        ListView listView = getListView();
        boolean hasContent = !mAdapter.isEmpty();
        // Fast scroll and its always-visible thumb are shown only when there are rows.
        listView.setFastScrollEnabled(hasContent);
        listView.setFastScrollAlwaysVisible(hasContent);
    }

    @Override
    public void downloadComplete(String imageURL, AtomicReference<Drawable> imageDrawable,
            boolean isSuccessfull) {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public Loader<IgnoreListData> onCreateLoader(int id, Bundle args) {
        return new IgnoreListLoader(this, mFilterOption);
    }

    @Override
    public void onLoaderReset(Loader<IgnoreListData> loader) {
        // After a reset the adapter shows empty data, and the search item and scrollbar update to
        // match.
        mAdapter.setData(IgnoreListData.EMPTY);
        updateSearchMenuState();
        updateListViewScrollbar();
    }

    @Override
    public void onLoadFinished(Loader<IgnoreListData> loader, IgnoreListData data) {
        // INVISIBLE hides the spinner but keeps its space in the layout.
        mProgress.setVisibility(View.INVISIBLE);
        mAdapter.setData(data);
        updateSearchMenuState();
        updateListViewScrollbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ignore_list_menu, menu);
        mSearchMenu = menu.findItem(R.id.menu_search);
        mSearchMenu.setOnActionExpandListener(this);
        updateSearchMenuState();
        SearchView searchView = (SearchView) mSearchMenu.getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.menu_search));
        return super.onCreateOptionsMenu(menu);        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up navigation simply finishes the activity, and the item still goes to the
            // superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The adapter filters on every keystroke. Returning false leaves the SearchView's default
        // handling in place.
        mSearchFilterCommited = false;
        mAdapter.setFilter(newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        mSearchFilterCommited = true;
        // Collapses the search ActionView
        mSearchMenu.collapseActionView();
        return false;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Collapsing without a submit discards the typed filter and shows the full list again.
        if (!mSearchFilterCommited) {
            mAdapter.setFilter(null);
        }
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Returning true lets the search view expand.
        return true;
    }

    @Override
    public void onItemCheckedStateChanged(int position, boolean isChecked) {
        // The adapter's state is changed first. The command then carries the identity UID of the
        // same visible position.
        mAdapter.setIgnored(position, isChecked);
        long identityUID = mAdapter.getIdentityUID(position);
        CommandService.executeCommand(this, new IgnoreUserCommand(identityUID, isChecked));
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // onCreateLoader reads mFilterOption, so it must be set before the restart creates the new
        // loader.
        mFilterOption = IgnoreListLoader.FilterOption.values()[itemPosition];
        getLoaderManager().restartLoader(IGNORE_LIST_LOADER, null, this);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The image pool is paused and resumed with the activity, and destroyed in onDestroy.
        mImagePool.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        mImagePool.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // start tracking
        INQAnalyticsFactory.getDefault().start(this,
                getResources().getInteger(R.integer.ga_dispatchPeriod));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // stop tracking
        INQAnalyticsFactory.getDefault().stop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mImagePool.onDestroy();
    }
}
