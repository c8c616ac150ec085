/*
 * Wraps a Twitter4J client configured with the application's consumer credentials and one user's
 * OAuth access token, exposing timeline, search, friends and followers, trends, places, favorites,
 * retweets and posting calls. A single shared instance is kept: getInstance(token, secret)
 * rebuilds it whenever the token pair differs from the last pair used, while getInstance() only
 * returns whatever was built last, which is null before the first build. Most methods build a
 * Paging, Query or StatusUpdate, delegate to the client, and return its result as is or reduce it
 * to a boolean or map, letting TwitterException reach the caller. The search methods share helpers
 * that cap the per-request count and follow nextQuery pages until enough tweets are gathered.
 */
package com.tellerix.android.twitter.data;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONArray;
import org.json.JSONException;

import twitter4j.GeoLocation;
import twitter4j.GeoQuery;
import twitter4j.IDs;
import twitter4j.Location;
import twitter4j.Paging;
import twitter4j.Place;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Trends;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.json.DataObjectFactory;

public class Twitter4jWebApi {

    public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    /**
     * Batch size used by the no-argument getFriends(); it is not final, so any code can change it
     * for later calls.
     */
    public static int DEFAULT_FRIENDS_NUMBER = 20;
    /**
     * Holds the access token pair only so getAuthToken and getSecretToken can hand it back;
     * requests go through mTwitterLib.
     */
    private CommonsHttpOAuthConsumer mHttpOauthConsumer;
    private Twitter mTwitterLib;
    private static Twitter4jWebApi sInstance;
    /**
     * sAuthToken and sSecretToken remember the pair that built sInstance, so the next getInstance
     * call can tell whether a rebuild is needed.
     */
    private static String sAuthToken;
    private static String sSecretToken;
    /**
     * Upper bound applied to each search request's count by limitResponseRecordsCount.
     */
    private static int MAX_SEARCH_RESPONSE_RECORDS_COUNT = 100;

    public synchronized static Twitter4jWebApi getInstance(String authToken, String secretToken) {
        // Synchronized so two threads cannot both see a missing or stale instance and build
        // separate clients; the tokens are recorded only after the constructor succeeds, so a
        // rejected pair leaves the previous instance and tokens in place.
        if(sInstance == null || isAuthTokenChanged(authToken, secretToken)) {
            sInstance = new Twitter4jWebApi(authToken, secretToken);
            sAuthToken = authToken;
            sSecretToken = secretToken;
        }
        return sInstance;
    }

    private static boolean isAuthTokenChanged(String authToken, String secretToken) {
        boolean authTokenChanged = false;
        // Any null counts as a change, so a call with a null token always reaches the constructor,
        // which rejects it with IllegalArgumentException instead of returning the old instance.
        if(authToken == null
            || secretToken == null
            || sAuthToken == null
            || sSecretToken == null
            || !sAuthToken.equals(authToken)
            || !sSecretToken.equals(secretToken)) {
            authTokenChanged = true;
        }
        return authTokenChanged;
    }

    /**
     * Not synchronized and never builds anything: it returns null until getInstance(authToken,
     * secretToken) has succeeded at least once.
     */
    public static Twitter4jWebApi getInstance() {
        return sInstance;
    }

    private Twitter4jWebApi(String authToken, String secretToken) {
        // TextUtils.isEmpty treats both null and "" as empty, so either case stops construction
        // here.
        if(TextUtils.isEmpty(authToken) || TextUtils.isEmpty(secretToken)) {
            throw new IllegalArgumentException("authToken and secretToken can not be empty");
        }
        mHttpOauthConsumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
        mHttpOauthConsumer.setTokenWithSecret(authToken, secretToken);

        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setOAuthConsumerKey(CONSUMER_KEY);
        cb.setOAuthConsumerSecret(CONSUMER_SECRET);
        // Keeping raw JSON is what lets getJson recover the original response text for objects
        // this client returns.
        cb.setJSONStoreEnabled(true);
        cb.setUseSSL(true);

        Configuration twitterConfiguration = cb.build();
        // The client carries the consumer key and secret from the configuration plus this user's
        // access token, so every call below acts as that user.
        mTwitterLib = new TwitterFactory(twitterConfiguration).getInstance(new AccessToken(authToken, secretToken));
    }

    public String getAuthToken() {
        return mHttpOauthConsumer.getToken();
    }
    
    public String getSecretToken() {
        return mHttpOauthConsumer.getTokenSecret();
    }

    /**
     * Despite its name, this returns the authenticated account's home timeline, not the posts of a
     * single profile.
     */
    public ResponseList<Status> getUserTimeline() throws TwitterException {
        ResponseList<Status> responses = null;
        if (mTwitterLib != null) {
            responses = mTwitterLib.getHomeTimeline();
        }
        return responses;
    }

    public ResponseList<Status> getUserTimeline(String profile) throws TwitterException {
        ResponseList<Status> responses = null;
        if (mTwitterLib != null) {
            responses = mTwitterLib.getUserTimeline(profile);
        }
        return responses;
    }

    /**
     * The first argument becomes Paging's page number and the second its count, so (2, 20) asks
     * for the second page of twenty home-timeline tweets.
     */
    public ResponseList<Status> getUserTimeline(int numOfPages, int numOfRecords) throws TwitterException {
        ResponseList<Status> responses = null;
        if (mTwitterLib != null) {
            Paging paging = new Paging(numOfPages, numOfRecords);
            responses = mTwitterLib.getHomeTimeline(paging);
        }
        return responses;
    }

    /**
     * Wraps the raw JSON in a JSONArray, so it only succeeds when that text is an array, such as a
     * ResponseList; on a JSONException the trace is printed and null is returned.
     */
    public static JSONArray getJson(Object object) {
        JSONArray jarray = null;
        try {
            jarray = new JSONArray(DataObjectFactory.getRawJSON(object));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jarray;
    }

    /**
     * Nothing is posted here: the tweet is fetched again by id so the caller gets its current
     * state, such as updated counts.
     */
    public Status updateTweet(long tweet_id) throws TwitterException {
        Status result_status = null;
        if (mTwitterLib != null) {
            result_status = mTwitterLib.showStatus(tweet_id);
        }
        return result_status;
    }

    public ResponseList<Status> getUserTimelineOlderThen(long tweet_id, int numOfPages,
            int numOfRecords) throws TwitterException {
        ResponseList<Status> responses = null;
        if (mTwitterLib != null) {
            Paging paging = new Paging(numOfPages, numOfRecords);
            // max_id limits results to tweets whose id is at most tweet_id, which pages backwards
            // from a tweet already shown.
            paging.setMaxId(tweet_id);
            responses = mTwitterLib.getHomeTimeline(paging);
        }
        return responses;
    }

    public ResponseList<Status> getUserTimelineOlderThen(String profile, long tweet_id,
            int numOfPages, int numOfRecords) throws TwitterException {
        ResponseList<Status> responses = null;
        if (mTwitterLib != null) {
            Paging paging = new Paging(numOfPages, numOfRecords);
            paging.setMaxId(tweet_id);
            responses = mTwitterLib.getUserTimeline(profile, paging);
        }
        return responses;
    }

    /**
     * The hashtag is used as the plain query text with no language filter, and only the single
     * page the service returns first is used.
     */
    public List<Status> getHashtag(String hashtag) throws TwitterException {
        return search( hashtag, null);
    }

    public List<Status> search(String query, String localeLang) throws TwitterException {
        List<Status> tweets = null;
        if (mTwitterLib != null) {
            Query q = new Query(query);
            trySetLocalized(q, localeLang);
            // Only one request is made, so the result is limited to whatever count the service
            // applies by default.
            QueryResult qr = mTwitterLib.search(q);
            tweets = qr.getTweets();
        }
        return tweets;
    }

    public List<Status> search(String query, int numOfRecords) throws TwitterException {
        return search(query, numOfRecords, null);
    }

    public List<Status> search(String query, int numOfRecords, String localeLang) throws TwitterException {
        List<Status> tweets = null;
        if (mTwitterLib != null) {
            Query q = new Query(query);
            // The cap is applied before paging, so a request for 250 records sends count 100 and
            // loadPagedSearchResult then follows pages to reach 250.
            limitResponseRecordsCount(q, numOfRecords);
            trySetLocalized(q, localeLang);
            tweets =  loadPagedSearchResult(q, numOfRecords);
        }
        return tweets;
    }

    public List<Status> getHashtagNewerThen(String hashtag, long since_id, int numOfPages,
            int numOfRecords) throws TwitterException {
        return searchNewerThen(hashtag, since_id, numOfPages, numOfRecords, null);
    }

    public List<Status> searchNewerThen(String query, long since_id, int numOfPages,
            int numOfRecords, String localeLang) throws TwitterException {
        List<Status> tweets = null;
        if (mTwitterLib != null) {
            Query q = new Query(query);
            // since_id keeps only tweets with ids greater than since_id, so callers pass the
            // newest id they already hold.
            q.setSinceId(since_id);
            trySetLocalized(q, localeLang);
            // The total wanted is pages times records: 3 and 20 give 60, sent as count 60 and
            // usually served in one request; 5 and 40 give 200, sent as count 100 and needing at
            // least two requests.
            int itemsMustLoad = numOfPages * numOfRecords;
            limitResponseRecordsCount(q, itemsMustLoad);
            tweets = loadPagedSearchResult(q, itemsMustLoad);
        }
        return tweets;
    }


    public List<Status> getHashtagOlderThen(String hashtag, long max_id, int numOfPages,
                                            int numOfRecords) throws TwitterException {
        return searchOlderThen(hashtag, max_id, numOfPages, numOfRecords, null);
    }

    public List<Status> searchOlderThen(String query, long max_id, int numOfPages,
            int numOfRecords, String localeLang) throws TwitterException {
        List<Status> tweets = null;
        if (mTwitterLib != null) {
            Query q = new Query(query);
            // max_id keeps tweets whose id is at most max_id, paging further into the past from
            // the oldest tweet shown.
            q.setMaxId(max_id);
            trySetLocalized(q, localeLang);
            int itemsMustLoad = numOfPages * numOfRecords;
            limitResponseRecordsCount(q, itemsMustLoad);
            tweets = loadPagedSearchResult(q, itemsMustLoad);
        }
        return tweets;
    }

    /**
     * Returns a subList view over a fresh ArrayList, so later changes to the returned list write
     * through to that backing list.
     */
    private List<Status> loadPagedSearchResult(Query q, int itemsMustLoad) throws TwitterException {
        List<Status> items =  new ArrayList<Status>();
        // A do-while, so at least one request is made even when itemsMustLoad is zero; in that
        // case the result is an empty list.
        do {
            QueryResult qr = mTwitterLib.search(q);
            items.addAll(qr.getTweets());
            q = qr.nextQuery();
        } while (q != null && items.size() < itemsMustLoad);
        // Trims any overshoot from the last page: wanting 150 with count 100 gives 200 after two
        // pages, and 150 are returned.
        return items.subList(0, Math.min(items.size(), itemsMustLoad));
    }

    private Query limitResponseRecordsCount(Query q, int numOfRecords) {
        // Zero or negative record counts leave the query's count untouched.
        if (numOfRecords > 0) {
            // if numOfRecords > MAX_SEARCH_RESPONSE_RECORDS_COUNT, twitter API will use MAX_SEARCH_RESPONSE_RECORDS_COUNT as response size
            int count =  Math.min(numOfRecords, MAX_SEARCH_RESPONSE_RECORDS_COUNT);
            q.setCount(count);
        }
        return q;
    }


    private Query trySetLocalized(Query q, String localeLang) {
        // A null language means no language filter on the query.
        if (localeLang != null) {
            q.lang(localeLang);
        }
        return q;
    }


    public ResponseList<Status> getUserTimelineNewerThen(long tweet_id, int numOfPages,
            int numOfRecords) throws TwitterException {
        ResponseList<Status> responses = null;
        if (mTwitterLib != null) {
            Paging paging = new Paging(numOfPages, numOfRecords);
            // since_id keeps only home-timeline tweets newer than tweet_id, used to fetch what
            // arrived after the newest tweet held.
            paging.setSinceId(tweet_id);
            responses = mTwitterLib.getHomeTimeline(paging);
        }
        return responses;
    }

    public ResponseList<Status> getUserTimelineNewerThen(String profile, long tweet_id,
            int numOfPages, int numOfRecords) throws TwitterException {
        ResponseList<Status> responses = null;
        if (mTwitterLib != null) {
            Paging paging = new Paging(numOfPages, numOfRecords);
            paging.setSinceId(tweet_id);
            // Same since_id rule as above, applied to one profile's timeline instead of the home
            // timeline.
            responses = mTwitterLib.getUserTimeline(profile, paging);
        }
        return responses;
    }

    public String getUsername() throws IllegalStateException, TwitterException {
        String username = null;
        if (mTwitterLib != null) {
            username  =  mTwitterLib.getScreenName();
        }
        return username;
    }

    public String[] getRetweetAvatarUrls(long tweet_id) throws TwitterException {
        String[] retweets = null;
        if (mTwitterLib != null) {
            ResponseList<Status> retweets_status = mTwitterLib.getRetweets(tweet_id);
            // Returns null, not an empty array, when there are no retweets; a null status leaves a
            // null slot at its index.
            if (retweets_status != null && !retweets_status.isEmpty()) {
                retweets = new String[retweets_status.size()];
                for (int i = 0; i < retweets_status.size(); i++) {
                    Status status = retweets_status.get(i);
                    if (status != null) {
                        retweets[i] = status.getUser().getProfileImageURL().toString();
                    }
                }
            }
        }
        return retweets;
    }

    public ArrayList<User> getFriends() throws IllegalStateException, TwitterException {
        return getFriends(DEFAULT_FRIENDS_NUMBER);
    }

    public ArrayList<User> getFriends(int limit) throws IllegalStateException, TwitterException {
        ArrayList<User> users = null;
        if (mTwitterLib != null) {
            // Cursor -1 asks for the first page of friend ids only, so later pages are never
            // fetched.
            IDs ids = mTwitterLib.getFriendsIDs(-1L);
            long[] idNumbers = ids.getIDs();
            long[] usersLookup;

            // limit must be positive, since it is the divisor here and a batch size. With 45 ids
            // and limit 20, cycles is 2 and the loop runs three times for batches of 20, 20 and 5;
            // with exactly 40 ids the third batch has length 0 and is skipped below.
            int cycles = (idNumbers.length / limit);
            users = new ArrayList<User>();
            for (int i = 0; i < cycles + 1; i++) {
                usersLookup = new long[Math.min(limit, idNumbers.length - (i * limit))];
                // Copies ids from position i*limit up to the end of this batch or of the id array,
                // whichever comes first, into the batch array starting at 0.
                for (int j = (i * limit);; j++) {
                    if (j >= (((i + 1) * limit)) || j >= idNumbers.length) {
                        break;
                    }
                    usersLookup[j - (i * limit)] = idNumbers[j];
                }
                // Each non-empty batch becomes one lookupUsers request, and results are appended
                // in batch order.
                if (usersLookup.length > 0) {
                    users.addAll(mTwitterLib.lookupUsers(usersLookup));
                }
            }
        }
        return users;
    }

    public IDs getFriendsIDs() throws IllegalStateException, TwitterException {
        IDs ids = null;
        if (mTwitterLib != null) {
            // Cursor -1 returns only the first page of friend ids for the authenticated account.
            ids = mTwitterLib.getFriendsIDs(mTwitterLib.getId(), -1L);
        }
        return ids;
    }

    public ResponseList<User> getFollowers() throws IllegalStateException, TwitterException {
        ResponseList<User> users = null;
        if (mTwitterLib != null) {
            // Only the first page of follower ids is read, and all of them go to a single
            // lookupUsers call.
            IDs ids = mTwitterLib.getFollowersIDs(mTwitterLib.getId(), -1L);
            users =  mTwitterLib.lookupUsers(ids.getIDs());
        }
        return users;
    }

    public ResponseList<Location> getClosestTrendings(double latitude, double longitude)
            throws TwitterException {
        ResponseList<Location> locations = null;
        if (mTwitterLib != null) {
            GeoLocation location = new GeoLocation(latitude, longitude);
            locations = mTwitterLib.getClosestTrends(location);
        }
        return locations;
    }

    public ResponseList<Location> getAvailableTrendings() throws TwitterException {
        ResponseList<Location> locations = null;
        if (mTwitterLib != null) {
            locations = mTwitterLib.getAvailableTrends();
        }
        return locations;
    }

    /**
     * woeid selects the place whose trends are returned, typically taken from the locations given
     * by the two methods above.
     */
    public Trends getTrendings(int woeid) throws TwitterException {
        Trends trends = null;
        if (mTwitterLib != null) {
            trends = mTwitterLib.getPlaceTrends(woeid);
        }
        return trends;
    }

    /**
     * Adds the favorite when isFavorite is true and removes it otherwise; true means the library
     * returned a status, while service errors arrive as TwitterException.
     */
    public boolean setFavorite(long tweetId, boolean isFavorite) throws TwitterException {
        Status result = null;
        if (mTwitterLib != null) {
            if (isFavorite) {
                result = mTwitterLib.createFavorite(tweetId);
            } else {
                result = mTwitterLib.destroyFavorite(tweetId);
            }
            if (result != null) {
                return true;
            }
        }
        return false;
    }

    public boolean reweetStatus(long tweetId) throws TwitterException {
        Status result = null;
        if (mTwitterLib != null) {
            result = mTwitterLib.retweetStatus(tweetId);
            if (result != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns map of the nearby places to provided location
     * 
     * @param location
     *            location to search nearby places
     * @return Map<String, String> of place ids to place names
     * @throws TwitterException
     */
    public Map<String, String> searchPlaces(android.location.Location location) throws TwitterException {
        // A null location or client yields an empty map, not null; a later place with the same id
        // would overwrite an earlier entry.
        Map<String, String> nearbyPlacesMap = new HashMap<String, String>();
        if (mTwitterLib != null) {
            if (location != null) {
                GeoQuery query = new GeoQuery(
                        new GeoLocation(location.getLatitude(), location.getLongitude()));
                ResponseList<Place> places = mTwitterLib.searchPlaces(query);
                for (Place place : places) {
                    nearbyPlacesMap.put(place.getId(), place.getName());
                }
            }
        }
        return nearbyPlacesMap;
    }

    public boolean updateStatus(String tweetText, File mediaFile, long replyingTweetId,
            GeoLocation geoLocation) throws TwitterException {
        StatusUpdate result = null;
        if (mTwitterLib != null) {
            result = new StatusUpdate(tweetText);
            if (mediaFile != null) {
                result.setMedia(mediaFile);
            }
            // A reply id of 0 means the post is not a reply.
            if (0 != replyingTweetId) {
                result.setInReplyToStatusId(replyingTweetId);
            }
            if (geoLocation != null) {
                result.setLocation(geoLocation);
            }
            Status updateStatus = mTwitterLib.updateStatus(result);
            if (updateStatus != null) {
                return true;
            }
        }
        return false;
    }

    public boolean updateStatus(String tweetText, String mediaFilePath, long replyingTweetId,
            Double latitude, Double longitude) throws TwitterException {
        File result = null;
        GeoLocation geoLocation = null;
        if (mediaFilePath != null) {
            result = new File(mediaFilePath);
        }
        // Location is attached only when both coordinates are present; a single missing coordinate
        // drops geolocation entirely.
        if (latitude != null && longitude != null) {
            geoLocation = new GeoLocation(latitude, longitude);
        }
        // A null path becomes a null File, so the delegate skips media in that case.
        return updateStatus(tweetText, result, replyingTweetId, geoLocation);
    }

    /**
     * Text-only variant: no media or location, with the same rule that reply id 0 means not a
     * reply.
     */
    public boolean updateStatus(String tweetText, long replyingTweetId) throws TwitterException {
        StatusUpdate result = null;
        if (mTwitterLib != null) {
            result = new StatusUpdate(tweetText);
            if (0 != replyingTweetId) {
                result.setInReplyToStatusId(replyingTweetId);
            }

            Status updateStatus = mTwitterLib.updateStatus(result);
            if (updateStatus != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieves current {@linkplain User} from twitter using valid credentials.<br>
     * It's Twitter4j implementation of twitter API "verify_credentials"
     * 
     * @return {@linkplain User} of current user
     * @throws TwitterException
     */
    public User getCurrentUser() throws TwitterException {
        return mTwitterLib.verifyCredentials();
    }

    /**
     * Unboxes each Long into a primitive array; a null element throws NullPointerException during
     * the copy.
     */
    public ResponseList<User> getUsers(List<Long> idNumbers) throws TwitterException {
        long idNumbersArray[] = new long[idNumbers.size()];
        for (int i = 0; i < idNumbers.size(); i++) {
            idNumbersArray[i] = idNumbers.get(i);
        }
        return mTwitterLib.lookupUsers(idNumbersArray);
    }

    public ResponseList<User> getUsers(long[] idNumbers) throws TwitterException {
        return mTwitterLib.lookupUsers(idNumbers);
    }

    /**
     * Looks the user up by screen name and returns the first match, or null when the service
     * returns no users.
     */
    public User getUser(String name) throws TwitterException {
        String users[] = new String[1];
        users[0] = name;
        ResponseList<User> result = mTwitterLib.lookupUsers(users);
        if (result != null && !result.isEmpty()) {
            return result.get(0);
        }
        return null;
    }

    /**
     * Follows {@linkplain User} by specified user id
     * 
     * @param userId
     *            id of {@linkplain User} we want to follow
     * @return true in case of success or false otherwise
     */
    public boolean followUser(long userId) throws TwitterException {
        User friend = mTwitterLib.createFriendship(userId);
        if (friend != null) {
            return true;
        }
        return false;
    }

    /**
     * Unfollows {@linkplain User} by specified user id
     * 
     * @param userId
     *            id of {@linkplain User} we want to unfollow
     * @return true in case of success or false otherwise
     */
    public boolean unfollowUser(long userId) throws TwitterException {
        User friend = mTwitterLib.destroyFriendship(userId);
        if (friend != null) {
            return true;
        }
        return false;
    }

    /**
     * True when userA follows userB. API 1.1 dropped friendships/exists; friendships/show answers it.
     */
    public boolean existsFriendship(Long userA, Long userB) throws TwitterException {
        // userA is the source and userB the target; both are unboxed on this call, so a null
        // argument throws NullPointerException.
        return mTwitterLib.showFriendship(userA, userB).isSourceFollowingTarget();
    }
}
