package com.tellerix.launcher.feed.hashtagfeed.trends;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import com.tellerix.android.commons.commands.Command;
import com.tellerix.android.commons.commands.CommandService;
import com.tellerix.android.inqtwitterfeedlib.TwitterContextValidator;
import com.tellerix.android.twitter.lib.TwitterContext;
import com.tellerix.feedcommon.account.AccountHelper;
import com.tellerix.feedcommon.hashtag.HashtagDAO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.ResponseList;
import twitter4j.Trend;
import twitter4j.Trends;
import twitter4j.TwitterException;

/**
 * Class responsible for periodical and on-demand trending hash tags fetching and
 * updating local DB.
 */
public class TrendsFetcher {
    
    // update every hour
    private static final int UPDATE_PERIOD_MS = 1000 * 60 * 60;
    
    /**
     * Both fetch commands share this execution id.
     */
    private static final String EXECUTION_ID = "fetch_trends";
    
    /**
     * Fetches trending hashtags from remote API if needed, i.e. if last fetch
     * was performed more than UPDATE_PERIOD_MS ago.
     * 
     * NOTE: the update is executed asynchronously, so it will take some time to
     * finish it.
     * 
     * @param context Context
     */
    public static void fetchTrendsIfNeeded(Context context) {
        // A stored time later than now gives a negative difference, so no fetch happens until the
        // clock passes it. The period is 3,600,000 ms.
        long timeSinceLastUpdate = System.currentTimeMillis() - HashtagDAO.getTrendsLastUpdated(context);
        if (timeSinceLastUpdate >= UPDATE_PERIOD_MS) {
            enforceTrendsFetch(context);
        }
    }
    
    /**
     * This call will force trends update, despite the time since last fetch.
     * 
     * NOTE: the update is executed asynchronously, so it will take some time to
     * finish it.
     * 
     * @param context Context
     */
    public static void enforceTrendsFetch(Context context) {
        // Twitter trends need a logged-in Twitter account; otherwise the third-party feed is used.
        if(AccountHelper.isLogged(context, "com.tellerix.android.social.twitter")) {
            CommandService.executeCommand(context, new FetchTwitterTrendsCommand());
        } else {
            CommandService.executeCommand(context, new FetchThirdPartyTrendsCommand());
        }
    }
    
    /**
     * Used for getting trends from remote API. Note that this class is stateless,
     * so the same instance can be passed to the command service for executing twice.
     */
    public static class FetchTwitterTrendsCommand extends Command {
        
        /** Used as special value if user's WoeId can't be detected */
        private static final int GLOBAL_WOEID = 1;
        
        /** WoeId place code for country, used in worldwide WoeIds search*/
        private static final int COUNTRY_PLACE_CODE = 12;
        
        /** Set as return value for user's WoeId if it can't be detected */
        private static final int UNDEFINED_WOEID = -1;
        
        @Override
        public void execute(Context context, int attemptNumber) throws Exception {
            // An exception here propagates before the stored trends are touched.
            String[] trends = getTrends(context);
            HashtagDAO.updateTrends(context, trends);
        }

        @Override
        public String getExecutionId() {
            return EXECUTION_ID;
        }
        
        /**
         * Obtains trends from the TwitterAPI. Its param is ID of required
         * locality, which can be obtained with #getUserWoeidOrGlobal(Context).
         * By default only global trends can be obtained (UserWoeidOrGlobal
         * returns worldwide ID as fall-back)
         * 
         * @param context Context
         */
        private String[] getTrends(Context context) throws Exception {
            TwitterContextValidator.revalidate(context, false);
            // Never -1: falls back from network location to locale to the worldwide id 1.
            final int userWoeid = getUserWoeidOrGlobal(context);
            Trends trends = TwitterContext.getWebApi().getTrendings(userWoeid);
            return parseTrends(trends);
        }
        
        /**
         * Tries to detect user's location to obtain its WoeId. If it can't, it
         * returns worldwide ID. This value can be used for obtaining trends
         * petinent to the user.
         * 
         * @param context Context
         * @return Locality WoeId
         */
        private int getUserWoeidOrGlobal(Context context) throws TwitterException {
            // first, try to get the most precise value by unsing location detection
            int resultWoeid = getUserWoeidFromNetwork(context);
            
            // if it fails, use Twitter API to match our Country code with an ID
            if (resultWoeid == UNDEFINED_WOEID) {
                // Reached only when there is no network fix or no trend location near it.
                resultWoeid = getUserWoeidFromLocale();
                
                // if it fails too, then we don't have any hints
                resultWoeid = (resultWoeid != UNDEFINED_WOEID) ? resultWoeid : GLOBAL_WOEID;
            }
            
            return resultWoeid;
        }
        
        /**
         * Detects the user's location, locates closest and tries to match it with
         * available trend locations.
         * 
         * @param context Context
         */
        private int getUserWoeidFromNetwork(Context context) throws TwitterException {
            // Stays -1 when there is no location service, no cached network fix, or no close trend
            // location.
            int woeid = UNDEFINED_WOEID;
            
            // Check for network provider for determine the location.
            LocationManager locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                // Only the cached fix is read; no new location request is made, so the result can
                // be stale or null.
                Location lastLoctaion = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastLoctaion != null) {
                    ResponseList<twitter4j.Location> closeLocations = TwitterContext.getWebApi()
                            .getClosestTrendings(lastLoctaion.getLatitude(), lastLoctaion.getLongitude());
                    if (closeLocations != null && closeLocations.size() != 0) {
                        // The first entry of the response is taken as the closest.
                        woeid = closeLocations.get(0).getWoeid();
                    }
                }
            }
            
            return woeid;
        }
        
        /**
         * Detects user's locale's country code and tries to match it with available
         * Twitter Trending Locations.
         */
        private int getUserWoeidFromLocale() throws TwitterException {
            int woeid = UNDEFINED_WOEID;
            
            // First, obtain current user's locale Two-Letter Country code
            String userCountryCode = Locale.getDefault().getCountry();
            
            // The country is empty for locales without a region; then the API call is skipped.
            if (!TextUtils.isEmpty(userCountryCode)) {
                // If ok, obtain all of the available
                ResponseList<twitter4j.Location> availableLocations = TwitterContext.getWebApi()
                        .getAvailableTrendings();
                for (twitter4j.Location loc : availableLocations) {
                    // Place code 12 limits the match to a country-level entry rather than a town
                    // with the same country code; the first match wins.
                    String locationCountryCode = loc.getCountryCode();
                    // Try to find first country-level WoeId with user's country code
                    if (userCountryCode.equals(locationCountryCode) && 
                            loc.getPlaceCode() == COUNTRY_PLACE_CODE) {
                        woeid = loc.getWoeid();
                        break;
                    }
                }
            }
            
            return woeid;
        }
        
        /**
         * Order is kept; names containing a space are dropped and one leading '#' is stripped,
         * e.g. "#android" becomes "android".
         */
        private String[] parseTrends(Trends trends) {
            List<String> trendsList = new ArrayList<String>();
            for (Trend trend : trends.getTrends()) {
                String trendName = trend.getName();
                if (isValid(trendName)) {
                    trendsList.add(removeHash(trendName));
                }
            }
            
            String[] result = new String[trendsList.size()];
            return trendsList.toArray(result);
        }
        
    }
    
    private static String removeHash(String trend) {
        // Only one '#' is removed, so "##a" becomes "#a".
        return (trend == null) ? null :
            trend.startsWith("#") ? trend.substring(1) : trend;
    }
    
    /* valid trend tag shouldn't contain spaces*/
    private static boolean isValid(String trendTag) {
        // Only the space character is checked; tabs and other whitespace pass.
        return trendTag.indexOf(' ') == -1;
    }
    
    
    /**
     * Used when no Twitter account is logged in; needs no Twitter authentication.
     */
    public static class FetchThirdPartyTrendsCommand extends Command {
        
        @Override
        public void execute(Context context, int attemptNumber) throws Exception {
            String[] trends = getTrends();
            HashtagDAO.updateTrends(context, trends);
        }
        
        @Override
        public String getExecutionId() {
            return EXECUTION_ID;
        }

        private String[] getTrends() throws Exception {
            JSONObject obj = readTrendsJson();
            return parseTrends(obj);
        }
        
        private JSONObject readTrendsJson() throws IOException, MalformedURLException, JSONException {
            URL url = new URL(System.getProperty("soho.trends.url", "http://api.whatthetrend.com/api/v2/trends.json"));
            URLConnection urlConnection = url.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            
            try {
                StringBuilder buf = new StringBuilder();
                // Lines are joined without separators, which the JSON parser does not need.
                for (String line; (line = reader.readLine()) != null;) {
                    buf.append(line);
                }
                return new JSONObject(buf.toString());

            } finally {
                // The reader is closed even when reading or parsing fails.
                reader.close();
            }
        }
        
        private String[] parseTrends(JSONObject obj) throws JSONException {
            // A missing "trends" array or "query" field throws JSONException, failing the whole
            // command before anything is stored.
            JSONArray trends = obj.getJSONArray("trends");
            
            final List<String> trendsList = new ArrayList<String>();
            for (int i = 0, len = trends.length(); i < len; i++) {
                JSONObject trend = trends.getJSONObject(i);
                String query =  trend.getString("query");
                if (isValid(query)) {
                    trendsList.add(removeHash(query));
                }
            }
            
            String[] result = new String[trendsList.size()];
            return trendsList.toArray(result);
        }
        
    }
    
}
