/*
 * Tracks whether the packages in a dependency map are installed at or above a minimum version
 * code, and notifies a listener after a package change or a timeout. The constructor computes the
 * unmet set, registers itself for package added, removed and replaced broadcasts, and builds a
 * Handler whose delayed message serves as the timeout. startUpdateListener arms the timeout; a
 * package broadcast or the timeout firing disarms it. The receiver stays registered until stop is
 * called, and each stop must match one registration.
 */
package com.tellerix.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * UpdateManager checks whether the installed packages listed in the
 * dependencies map have at least the required version code.
 * 
 * Use getUnmetDependencies() to get the packages that are missing or out of
 * date in your dependencies map.  
 */
public class UpdateManager extends BroadcastReceiver {
    private static final String TAG = UpdateManager.class.getSimpleName();
    private final int CHECK_IF_INSTALLED_MSG = 1;
    private Handler mHandler;
    /**
     * Five minutes, 300000 ms.
     */
    private final long CHECK_TIMEOUT = 5 * 60 * 1000;
    private final Context mContext;
    /**
     * Package name to minimum versionCode, in insertion order; the caller's map is held by
     * reference, not copied.
     */
    private final LinkedHashMap<String, Integer> mDependencies;
    /**
     * Replaced only by getUnmetDependencies, so the timeout sees the result of the last call to
     * it.
     */
    private LinkedHashMap<String, Integer> mUnmetDependencies;
    private UpdateListener mListener;
    public static final String KATANA_PACKAGE		= "com.facebook.katana";
    public static final String PROVIDER_PACKAGE    = "com.tellerix.android.facebook";
    public static final String PEOPLE_PACKAGE		= "com.tellerix.android.facebook.apps.people";
    public static final String WIDGETS_PACKAGE	= "com.tellerix.suite.b";

    public interface UpdateListener {
        public void onUpdated();
        public void onUpdateTimeout();
    }

    public UpdateManager(Context context, LinkedHashMap<String, Integer> dependencies, UpdateListener listener) {
        mContext = context;
        mListener = listener;
        mDependencies = dependencies;
        mUnmetDependencies = getUnmetDependencies();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        mContext.registerReceiver(this, filter);
        // Handler with only a callback binds to the constructing thread's Looper, so the
        // constructor must run on a thread that has one.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                case CHECK_IF_INSTALLED_MSG:
                    // Still-unmet packages at timeout mean onUpdateTimeout; otherwise the listener
                    // gets onUpdated.
                    if (!mUnmetDependencies.isEmpty()) {
                        Log.d(TAG, "Timeout");
                        if (mListener != null) {
                            mListener.onUpdateTimeout();
                        }
                    } else if (mListener != null) {
                        mListener.onUpdated();
                    }
                    stopUpdateListener();
                }
                // Returning false lets the Handler's own handleMessage run as well.
                return false;
            }
        });
    }

    /**
     * Unregisters the receiver but leaves any pending timeout message queued.
     */
    public void stop() {
        mContext.unregisterReceiver(this);
    }

    public void startUpdateListener() {
        Log.d(TAG, "startUpdateListener");
        // Each call queues another message; the first one to fire removes the rest through
        // stopUpdateListener.
        mHandler.sendEmptyMessageDelayed(CHECK_IF_INSTALLED_MSG, CHECK_TIMEOUT);
    }

    public void stopUpdateListener() {
        mHandler.removeMessages(CHECK_IF_INSTALLED_MSG);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Package has changed, " + intent.getAction());
        // Any package change on the device triggers onUpdated when the map is non-empty, whether
        // or not it is a listed package, and versions are not rechecked here.
        if (mDependencies.isEmpty() == false && mListener != null) {
            mListener.onUpdated();
            stopUpdateListener();
        }
    }

    /**
     * @return PackageName and version code that needs to be installed/or
     *         resolved.
     */
    public LinkedHashMap<String, Integer> getUnmetDependencies() {
    	String key="";
        // A fresh map each call, so a map returned earlier is not changed by later checks.
        mUnmetDependencies = new LinkedHashMap<String, Integer>();
        Iterator<Map.Entry<String, Integer>> it = mDependencies.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> pairs = it.next();
            try {
            	key = pairs.getKey();
                PackageInfo pi = mContext.getPackageManager().getPackageInfo(pairs.getKey(), 0);
                if (pi != null) {
                    // Installed 10 with 12 required counts as unmet.
                    if (pi.versionCode < pairs.getValue()) {
                        Log.d(TAG, key + "-" + pi.versionCode + " installed, " + pairs.getValue() + " needed.");
                        mUnmetDependencies.put(pairs.getKey(), pairs.getValue());
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A package that is not installed is recorded with its required version.
                mUnmetDependencies.put(pairs.getKey(), pairs.getValue());
                Log.e(TAG, "Package " + key + " is not installed");
            }
        }
        return mUnmetDependencies;
    }

    /**
     * True only if the provider package is installed with a versionCode at least the one asked
     * for; a missing package gives false.
     */
    public static boolean isINQSocialSyncInstalled(Context context, long versionCode) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(PROVIDER_PACKAGE, 0);
            if (pi != null && pi.versionCode >= versionCode) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "INQSocialSync is not found");
            return false;
        }
        return false;
    }
}
