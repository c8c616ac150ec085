package com.tellerix.android.shs.shout.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.tellerix.android.shs.shout.R;
import com.tellerix.android.shs.shout.ShoutAnalytics;
import com.tellerix.android.shs.shout.activities.TwitterFriendsActivity;
import com.tellerix.android.shs.shout.data.MyLocation;
import com.tellerix.android.shs.shout.data.MySelectedPlace;
import com.tellerix.android.shs.shout.data.Shout;
import com.tellerix.android.shs.shout.utils.ShoutUtils;
import com.tellerix.android.twitter.data.Twitter4jWebApi;

import java.util.HashMap;
import java.util.Map;

import twitter4j.TwitterException;

/**
 * 
 * A class to present the fragment UI for twitter account.
 * 
 *
 */
public class TwitterPresenter extends Presenter {

	private static final int TOAST_DURATION = Toast.LENGTH_SHORT;

	/**
	 * Key used to put the friend screen name value in an Intent form, to return the value from 
	 * the friend selection activity.
	 */
	public static final String TWITTER_FRIEND = "com.tellerix.shout.extra.TWITTER_FRIEND";

	/**
	 * The maximum character length for the tweet message.
	 */
	public static final int MAX_TWEET_MESSAGE_LENGTH = 140;

	/**
	 * The character space in tweet message taken up by a tinyurl.
	 */
	public static final int TWITTER_TINY_URL_LENGTH = 21;

	public TwitterPresenter(IFragmentView ifragment, Context context,
			ShoutAnalytics shoutAnalytics) {
		super(ifragment, context, shoutAnalytics);
	}
	
	@Override
	public int getNetworkThemeColour() {
		return R.color.twitter_blue;
	}

	@Override
	public int getNetworkThemeIcon() {
		return R.drawable.g_twitter_logo_post_normal_crop;
	}

	@Override
	public int getNetworkTitleRes() {
		return R.string.network_title_twitter;
	}
	
	/**
	 * This method update post button to show correct string for twitter.
	 * 
	 */
	@Override
	public void updatePostButton(){
		// The base class runs first, so the Twitter label and the disable below win over whatever
		// state it leaves.
		super.updatePostButton();
		mIFragment.updatePostButtonText(R.string.network_post_twitter);
		
		// A tweet that carries a location but no text cannot be posted, whatever the base class
		// decided.
		if(onlyLocationWithNoText()){
			mIFragment.enablePostButton(false);
		}
	}
	
	@Override
	public void loadViews() {
		setShoutNetworkStatus(Shout.ShoutNetworksEnum.SHOUT_TWITTER);
		mIFragment.setNetworkViews();
		mIFragment.setFriendsVisibility(false);
		
		updateLocationView();
		mIFragment.setCounterVisibility(true);
		updateVideoImageView();
		mIFragment.setStatusHint(mContext.getResources().getString(R.string.twitter_status_hint));
		mIFragment.setStatusText(sShout.getText());
		mIFragment.setFriendsButtonVisibility(false);
		mIFragment.setMentionsButtonVisibility(true);

		// updateCharsCount runs after updatePostButton, so text over the limit leaves the button
		// disabled instead of being re-enabled.
		updatePostButton();
		updateCharsCount(sShout.getText());

		if(!statusEmpty()) {
			mIFragment.hideKeyboard(true);
		}
	}

	@Override
	public void launchFriendsChooser(String contents) {
		super.launchFriendsChooser(contents);

		// The current contents go to the friend picker under TWITTER_FRIEND, and onFriendsResult
		// reads the chosen screen name back under the same key.
		Intent i = new Intent();
		i.putExtra(TWITTER_FRIEND, contents);
		i.setClass(mContext, TwitterFriendsActivity.class);
		mIFragment.startActivity(i, ACTIVITY_RESULT_FRIENDS);
	}
	
	@Override
	public void launchLocationChooser() {
		super.launchLocationChooser();
		
		// With no network connection or with location settings off, only the error toast is shown
		// and no lookup starts.
		if (!ShoutUtils.isNetworkConnected(mContext) || !ShoutUtils.isLocationSettingsEnabled(mContext)) {
			showLocationErrorToast();
		} else {
			mIFragment.setLocationSpinnerVisibility(true);
			
		    // gotLocation may run on the calling thread or on the Timer thread inside MyLocation,
		    // so the result is posted to the UI thread. mContext must be an Activity for this
		    // cast.
		    MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
		        @Override
		        public void gotLocation(final Location location) {
		        	
		        	((Activity)mContext).runOnUiThread(new Runnable(){
						@Override
						public void run() {
							onLocationResult(location);
						}});
		        }
		    };
		    
		    MyLocation myLocation = new MyLocation(mContext);
		    myLocation.getLocation(locationResult);
	    
		}
		
	}
	
	/**
	 * Responds to the result of device location. Handle the user choosing a twitter location. 
	 * 
	 * @param location
	 * 		The location to check.
	 */
	public void onLocationResult(Location location) {
		// A null fix clears any stored place and hides the spinner. No name lookup is made.
		if (location == null){
			// Clear stored location and text name, if they exist
			clearLocation();
			
			showLocationErrorToast();
			mIFragment.setLocationSpinnerVisibility(false);
			updateLocationView();
			
		}
		else{
			// Search places nearby the location
			fetchLocationName(location);

		}
	}
	
	@Override
	public void updateLocationView(){
		String address = "";

		if(sShout.getSelectedPlace() == null){
			address = "";
		}else{
			address = sShout.getSelectedPlace().getName();
		}
		
		// A place is shown only when it exists and has a non-empty name. setLocation never stores
		// an empty name, so a failed lookup still shows the error label.
		if(address.isEmpty())
			mIFragment.setLocationVisibility(false);
		else{
			mIFragment.setLocationVisibility(true);
			mIFragment.setLocationText(address);
		}
		
		// Always set to false
		mIFragment.setLocationMenuVisibility(false);
	}
	
	/**
	 * Starts a thread to fetch the location name of a map location data. The location name is the address of the location
	 * that will be fetched using the {@link Twitter4jWebApi#searchPlaces(Location)} method.
	 * The twitter location object set using the result. After the location name was fetched, the location should be 
	 * displayed on the UI.
	 * 
	 * @param location
	 * 		The location data.
	 */
	public void fetchLocationName(final Location location){
		Log.d("Fetching TwitterLocation for lat=", location.getLatitude() + " lon=" + location.getLongitude());

		// The place search is network I/O, so it runs off the UI thread. onPostExecute runs back
		// on the UI thread to store the place and refresh the view.
		AsyncTask<Location, Void, Map<String,String>> task = new AsyncTask<Location, Void, Map<String,String>>() {
			@Override
			protected void onPostExecute(Map<String,String> result) {
				super.onPostExecute(result);
				setTwitterLocation(result, location);
				mIFragment.setLocationSpinnerVisibility(false);
				updateLocationView();
			}

			@Override
			protected Map<String,String> doInBackground(Location... location) {
				Twitter4jWebApi twitterApi = Twitter4jWebApi.getInstance();
				Map<String,String> result = new HashMap<String,String>();
				if(location != null && twitterApi != null) {
					try {
						// A TwitterException is logged and an empty map is returned.
						// setTwitterLocation turns that into the load-error label.
						result = twitterApi.searchPlaces(location[0]);
					} catch (TwitterException e) {
						Log.e("TwitterException", e.getMessage());
					}
				}
				return result;
			}
		};

		task.execute(location);		
	}

    /**
     * Updates the stored location data.
     * 
     * @param allPlaces
     * 		The result of a search, contains info on places nearby a certain location
     * @param location
     * 		The location data for a certain point on map
     */
    public void setTwitterLocation(Map<String,String> allPlaces, Location location) {
    	
    	String locationName = "";
    	// The name is the first value in the map's iteration order. A null or empty map leaves it
    	// empty.
    	if(allPlaces != null && !allPlaces.isEmpty() && allPlaces.values() != null && allPlaces.values().size() > 0)
    		locationName = (String)allPlaces.values().toArray()[0];
    	
    	// The coordinates are stored even when no name was found.
    	setLocation(locationName, location.getLatitude(), location.getLongitude());
    }
    
    /**
     * Creates a location from the location name, the latitude and longitude data.
     * 
     * @param locationLabel
     * 		The location name
     * @param lat
     * 		The location latitude value
     * @param lng
     * 		The location longitude value
     */
    private void setLocation(String locationLabel, double lat, double lng) {   	
    	MySelectedPlace location = new MySelectedPlace();
    	
    	// An empty label becomes the load-error text, so a stored place always has a visible name.
    	if(locationLabel.isEmpty())
    		location.setName((String) mContext.getText(R.string.twitter_location_name_load_error));
    	else
    		location.setName(locationLabel);

    	location.setLat(lat);
    	location.setLng(lng);
    	
		sShout.setSelectedPlace(location);
    }

	@Override
	public boolean validateSession() {
		return ShoutUtils.isCurrentTwitterSessionActive(mContext); 
	}

	@Override
	public void updateCharsCount(String text) {
		// A photo reserves room for its short link: 140 - 21 = 119 characters. With a photo and
		// 125 characters of text, charsLeft is -6 and posting is disabled.
		int limit = MAX_TWEET_MESSAGE_LENGTH;
		
		if (photo()) {
			limit -= TWITTER_TINY_URL_LENGTH;
		}
		
		int charsLeft = (limit - text.length());
		
		// characters left is negative value, don't allow post button
		if(charsLeft < 0) {
			// This method never re-enables the button; a count back at or above zero leaves the
			// button as it was.
			mIFragment.enablePostButton(false);
		}	
		mIFragment.setCharCount(String.valueOf(charsLeft));		
	}

	@Override
	public String getFilterToken(CharSequence s, int start) {
		String filterText = "";
		// Scans back from the cursor to the nearest '@', space or newline. The token is the text
		// after '@' up to start, kept only when '@' begins the text or follows a space or newline.
		// For "hi @jo" with start 6 it is "jo"; for "a@jo" with start 4 it is "". Reaching a space
		// first also gives "".
		for(int i = start - 1; i >= 0; i--) {
			if(s.charAt(i) == '@') {
				filterText = s.toString().substring(i+1, start);
				if(i > 0 && s.charAt(i-1) != ' ' && s.charAt(i-1) != '\n')
					filterText = "";
				break;
			}
			else if(s.charAt(i) == ' ' || s.charAt(i) == '\n') {
				break;
			}
		}
		return filterText;
	}

	@Override
	public void onFriendsResult(Intent data) {
		// Reads the screen name returned by TwitterFriendsActivity under the key used to launch
		// it.
		String friend = data.getStringExtra(TWITTER_FRIEND);
		mIFragment.addFriendName(friend);
	}

	private void showLocationErrorToast() {
		Toast shoutSuccessToast = 
				Toast.makeText(mContext.getApplicationContext(), mContext.getText(R.string.location_error), TOAST_DURATION);
		shoutSuccessToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		shoutSuccessToast.show();
	}
	
}
