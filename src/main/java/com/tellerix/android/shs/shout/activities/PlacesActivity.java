/*
 * Lets the user pick a nearby place and returns it to the calling activity. onCreate checks the
 * network and the location settings, then loadLocation asks MyLocation for a fix and gets back a
 * status code. The fix arrives through mLocationResult and is handed to getNearbyPlaces, which
 * queries FacebookLib off the UI thread and fills the list. Every outcome code goes through
 * displayErrorView, which hides the spinner and shows the matching view, toast or dialog. Typed
 * search text filters the adapter, and handleFilteredList shows or hides the out-of-range message
 * from the match count.
 */
package com.tellerix.android.shs.shout.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.tellerix.android.facebook.lib.AuthenticationFailure;
import com.tellerix.android.facebook.lib.FacebookLib;
import com.tellerix.android.facebook.lib.FacebookPlace;
import com.tellerix.android.shs.shout.R;
import com.tellerix.android.shs.shout.adapters.ShoutPlacesAdapter;
import com.tellerix.android.shs.shout.data.MyLocation;
import com.tellerix.android.shs.shout.data.MySelectedPlace;
import com.tellerix.android.shs.shout.data.Shout;
import com.tellerix.android.shs.shout.utils.ShoutUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.ArrayList;

/**
 * PlacesActivity to display the Places that are close to the user.
 * 
 */
public class PlacesActivity extends Activity implements SearchView.OnQueryTextListener {
    /**
     * Location Settings Activity
     */
    public static final int ACTIVITY_LOCATION_SETTINGS = 1;

    /**
     * Outcomes of loading location and places, all routed through displayErrorView;
     * VALID_LOCATION_FOUND and LOADING_LOCATION match no case there, so they leave the screen (and
     * a visible spinner) as it is.
     */
    public enum LoadNearbyPlacesErrorCodes {
        AUTHENTICATION_ERROR, NO_NETWORK, NO_PROVIDERS, NO_VALID_LOCATION, NO_PLACES, VALID_LOCATION_FOUND,
        PLACES_NOT_IN_RANGE, LOADING_LOCATION,
    }

    private static final String TAG = PlacesActivity.class.getSimpleName();
    /**
     * Passed as the radius argument of FacebookLib.getNearbyPlaces for every search.
     */
    private static final int SEARCH_RADIUS = 1000;
    private static final int TOAST_DURATION = Toast.LENGTH_LONG;
    private static final int TOAST_XOFFSET = 0;
    /**
     * Pixel offset from the bottom edge used with Gravity.BOTTOM for the location toast.
     */
    private static final int TOAST_YOFFSET = 20;

    private SearchView mSearchView;
    private ListView mListView;
    private ShoutPlacesAdapter mPlacesAdapter;
    private ImageView mBackArrow;
    /**
     * Application context, used for the network check, the toast text and FacebookLib
     * authentication.
     */
    private Context mContext;

    /**
     * Callback for MyLocation; it is only created when the network check passes, and loadLocation
     * relies on that.
     */
    private MyLocation.LocationResult mLocationResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.places_list);

        mContext = getApplicationContext();

        mSearchView = (SearchView) findViewById(R.id.search_view);
        mSearchView.setIconifiedByDefault(false);
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setTextFilterEnabled(true);

        mBackArrow = (ImageView) findViewById(R.id.title_arrow);
        mBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mSearchView.setOnQueryTextListener(this);
        mSearchView.setFocusable(false);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // create place item
                MySelectedPlace place = new MySelectedPlace(mPlacesAdapter.getPlaceItem(position));
                // return place item
                Intent returnIntent = new Intent();
                returnIntent.putExtra("com.tellerix.shout.extra.SELECTEDPLACE", place);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        // With no network the location callback is never built and no location load starts; only
        // the no-network view is shown.
        if (ShoutUtils.isNetworkConnected(mContext) == false) {
            displayErrorView(LoadNearbyPlacesErrorCodes.NO_NETWORK);
        } else {
            // initialize listener
            mLocationResult = new MyLocation.LocationResult() {
                @Override
                public void gotLocation(final Location location) {
                    // The UI is touched from the callback, so the work is posted to the UI thread
                    // whatever thread MyLocation calls back on; this also lets getNearbyPlaces
                    // start its AsyncTask from the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (location == null) {
                                displayErrorView(LoadNearbyPlacesErrorCodes.NO_VALID_LOCATION);
                            } else {
                                getNearbyPlaces(location);
                            }
                        }
                    });
                }
            };

            // When location is off, only the dialog is shown here; loading is retried from
            // onActivityResult under ACTIVITY_LOCATION_SETTINGS.
            if (ShoutUtils.isLocationSettingsEnabled(this) == false) {
                // display error dialog displaying alternative methods to enable
                // location services
                ShoutUtils.showlocationServiceErrorDialog(this);
            } else {
                loadLocation();
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Marks the pick as cancelled, so the caller gets RESULT_CANCELED with no data.
        setResult(RESULT_CANCELED, null);
        finish();
    }

    /**
     * Load Location
     */
    private void loadLocation() {
        // display loading spinner
        showSpinner(true);

        // start to fetch user current location
        LoadNearbyPlacesErrorCodes loadPlacesError = new MyLocation(getApplicationContext()).getLocation(mLocationResult);

        // display the returned loading state
        displayErrorView(loadPlacesError);
    }

    /**
     * handle filtered list data
     * 
     * @param count
     *            Counted data from filter operation
     */
    private void handleFilteredList(int count) {
        // check for results
        if (count == 0) {
            // Zero matches shows the out-of-range view; any positive count hides it again, so the
            // view tracks each new filter result.
            displayErrorView(LoadNearbyPlacesErrorCodes.PLACES_NOT_IN_RANGE);
        } else {
            findViewById(R.id.places_not_in_range).setVisibility(View.GONE);
        }
    }

    /**
     * Must be called on the UI thread because it starts an AsyncTask; onCreate's callback and the
     * task's onPostExecute both run there.
     */
    public void getNearbyPlaces(final Location location) {
        AsyncTask<String, Void, ArrayList<FacebookPlace>> task = new AsyncTask<String, Void, ArrayList<FacebookPlace>>() {

            @Override
            protected void onPostExecute(ArrayList<FacebookPlace> result) {
                super.onPostExecute(result);
                showSpinner(false);

                // check whether result is null or not
                if (result == null) {
                    // A null result covers both IO failures and a missing authenticated
                    // FacebookLib, so the auth case shows the sign-out dialog from doInBackground
                    // and then this no-network view as well.
                    displayErrorView(LoadNearbyPlacesErrorCodes.NO_NETWORK);
                } else if (result.size() == 0) {
                    // no places found
                    displayErrorView(LoadNearbyPlacesErrorCodes.NO_PLACES);
                } else {
                    // check for query text enabled
                    if (mSearchView.getQuery().length() == 0) {
                        // With no query text the full result list is shown unfiltered.
                        mPlacesAdapter = new ShoutPlacesAdapter(getApplicationContext(), 0, result);
                        mListView.setAdapter(mPlacesAdapter);
                    } else {
                        mPlacesAdapter = new ShoutPlacesAdapter(getApplicationContext(), 0, result);
                        mListView.setAdapter(mPlacesAdapter);

                        // start to filter based on query intent
                        mPlacesAdapter.getFilter().filter(mSearchView.getQuery().toString(), new Filter.FilterListener() {
                            @Override
                            public void onFilterComplete(int count) {
                                handleFilteredList(count);
                            }
                        });

                    }
                }
            }

            @Override
            protected ArrayList<FacebookPlace> doInBackground(String... params) {
                FacebookLib mgr = getFacebookLib();

                // check for null
                if (mgr != null) {
                    ArrayList<FacebookPlace> places = null;

                    // ConnectException is a SocketException, which is an IOException, so the
                    // catches go from most to least specific; each failure logs and leaves places
                    // null.
                    try {
                        places = mgr.getNearbyPlaces(null, SEARCH_RADIUS, location);
                    } catch (ConnectException e) {
                        Log.d(TAG, "Error fetching nearby places... (Network is unreachable)");
                    } catch (SocketException e) {
                        Log.d(TAG, "Error fetching nearby places...");
                    } catch (IOException e) {
                        Log.d(TAG, "Error fetching nearby places...");
                    }

                    return places;
                } else {
                    // The dialog has to be shown from the UI thread, so it is posted there instead
                    // of being called from the background thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayErrorView(LoadNearbyPlacesErrorCodes.AUTHENTICATION_ERROR);
                        }
                    });
                    return null;
                }
            }
        };

        // start execution
        task.execute(new String[0]);
    }

    /**
     * Returns null instead of throwing when authentication fails, which doInBackground checks to
     * pick the auth-error path.
     */
    private FacebookLib getFacebookLib() {
        FacebookLib fblib = null;
        try {
            fblib = FacebookLib.getAuthenticatedLib(mContext);
        } catch (AuthenticationFailure e) {
            Log.d(TAG, "User not authenticated ", e);
        }
        return fblib;
    }

    /**
     * Show spinning wheel progress bar
     * 
     * @param enable
     *            Enable spinner or disable
     */
    private void showSpinner(boolean enable) {
        if (enable) {
            findViewById(R.id.content_loading).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.content_loading).setVisibility(View.GONE);
        }
    }

    /**
     * show error message to indicate any actions happened
     * 
     * @param loadPlacesError
     *            Display response text
     */
    private void displayErrorToast(LoadNearbyPlacesErrorCodes loadPlacesError) {
        // build toast and display it
        if (loadPlacesError == LoadNearbyPlacesErrorCodes.NO_VALID_LOCATION) {
            // toast message box to indicate Unable to get user location
            Toast locationNotFoundToast = Toast.makeText(getApplicationContext(), mContext.getText(R.string.no_location_found),
                    TOAST_DURATION);
            locationNotFoundToast.setGravity(Gravity.BOTTOM, TOAST_XOFFSET, TOAST_YOFFSET);
            locationNotFoundToast.show();
        }
    }

    /**
     * Display error view
     * 
     * @param loadPlacesError
     *            Error code
     */
    private void displayErrorView(LoadNearbyPlacesErrorCodes loadPlacesError) {
        // Each handled case hides the spinner before showing its error, so a spinner started by
        // loadLocation disappears on any of them.
        switch (loadPlacesError) {
            case NO_NETWORK:
                showSpinner(false);
                findViewById(R.id.no_network).setVisibility(View.VISIBLE);

                break;
            case NO_PROVIDERS:
                showSpinner(false);
                // display error dialog displaying alternative methods to enable
                // location services
                ShoutUtils.showlocationServiceErrorDialog(this);
                break;
            // Shows the toast and also the no-places view, so the screen is not left empty.
            case NO_VALID_LOCATION:
                showSpinner(false);
                // display no location found
                displayErrorToast(LoadNearbyPlacesErrorCodes.NO_VALID_LOCATION);
                findViewById(R.id.no_places).setVisibility(View.VISIBLE);

                break;

            case NO_PLACES:
                showSpinner(false);
                findViewById(R.id.no_places).setVisibility(View.VISIBLE);
                break;

            case AUTHENTICATION_ERROR:
                showSpinner(false);
                ShoutUtils.showSignOutErrorDialog(this, Shout.ShoutNetworksEnum.SHOUT_FACEBOOK);
                break;

            case PLACES_NOT_IN_RANGE:
                showSpinner(false);
                findViewById(R.id.places_not_in_range).setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * Hide Keyboard
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Check if active to avoid error happens
        if (mSearchView != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

            mSearchView.clearFocus();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the location settings request is handled: returning from it retries the load if
        // location is now on, otherwise the dialog is shown again.
        switch (requestCode) {
        case ACTIVITY_LOCATION_SETTINGS:
            if (ShoutUtils.isLocationSettingsEnabled(this)) {
                loadLocation();
            } else {
                ShoutUtils.showlocationServiceErrorDialog(this);
            }
            break;
        default:
            break;
        } // end of switch()
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        // Returning false lets SearchView take its default submit action; the filtering is done
        // while typing.
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String query) {
        // Before the first result arrives there is no adapter, so typed text is only applied later
        // in onPostExecute.
        if (mPlacesAdapter != null) {
            mPlacesAdapter.getFilter().filter(mSearchView.getQuery().toString(), new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {
                    handleFilteredList(count);
                }
            });
        }

        return false;
    }

    @Override
    public void finish() {
        super.finish();
        // Hides the soft keyboard on every exit path, because item clicks, the back arrow and back
        // press all go through finish.
        hideKeyboard();
    }
}
