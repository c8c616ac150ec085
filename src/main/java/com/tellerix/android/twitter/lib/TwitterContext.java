/*
 * Process-wide holder for the Twitter web API client, the local database and the signed-in user,
 * reached through static setters and getters on one lazily created instance. Each getter returns
 * null until its setter has run. The class also shares a fixed pool of six worker threads,
 * activity request codes and storage paths.
 */
package com.tellerix.android.twitter.lib;

import android.os.Environment;

import com.tellerix.android.twitter.data.INQTwitterDB;
import com.tellerix.android.twitter.data.Twitter4jWebApi;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import twitter4j.User;

public class TwitterContext {

    /**
     * Distinct request codes that match an activity result to the screen that was started.
     */
    public static final int ACTIVITY_RESULT_CAMERA = 0xf1c1;
    public static final int ACTIVITY_RESULT_FRIENDS = 0xf1c2;
    public static final int ACTIVITY_RESULT_PLACES = 0xf1c3;
    public static final int ACTIVITY_RESULT_GALLERY = 0xf1c4;
    public static final int ACTIVITY_RESULT_AUTHENTICATE = 0xf1ca;

    public static final String GALLERY_PATH = "content://media/external/images/media";
    public static final String SAVE_CAMERA_IMAGES_PATH = Environment.getExternalStorageDirectory() + "/temp";

    private static final int DEFAULT_POOL_SIZE = 6;

    public static ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_POOL_SIZE);
    private static TwitterContext instance = null;

    private INQTwitterDB mTwitterDB;
    private Twitter4jWebApi mTwitter4jWebApi;
    private User mCurrentUser;

    private TwitterContext() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    private static synchronized TwitterContext getInstance() {
        if (instance == null)
            instance = new TwitterContext();
        return instance;
    }

    public static void setTwitterWebApi(Twitter4jWebApi twitter4jWebApi) {
        getInstance().mTwitter4jWebApi = twitter4jWebApi;
    }

    public static Twitter4jWebApi getWebApi() {
        return getInstance().mTwitter4jWebApi;
    }

    public static void setDB(INQTwitterDB twitterDB) {
        getInstance().mTwitterDB = twitterDB;
    }

    public static INQTwitterDB getDB() {
        return getInstance().mTwitterDB;
    }

    public static void setCurrentUser(User currentUser) {
        getInstance().mCurrentUser = currentUser;
    }

    public static User getCurrentUser() {
        return getInstance().mCurrentUser;
    }
}
