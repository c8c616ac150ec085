package com.tellerix.android.facebook.provider;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Collects changed URIs per thread and delivers them both to the ContentResolver and to observers
 * registered directly here.
 */
public class NotificationSender {
    private Context mContext;
    /**
     * Each thread keeps its own pending set. sendNotifications flushes only the calling thread's
     * URIs.
     */
    private final ThreadLocal<Set<Uri>> mUrisToNotify = new ThreadLocal<Set<Uri>>();
    private List<Pair<Uri, ContentObserver>> mObservers;
    /**
     * Matches segments made only of digits and underscores, such as ids like 12 or 12_34. The
     * empty segment matches as well.
     */
    private Pattern mPattern = Pattern.compile("^[0-9_]*$");

    
    public NotificationSender(Context context) {
        mContext = context;
        mObservers = new ArrayList<Pair<Uri, ContentObserver>>();
    }
    

    private Set<Uri> getUrisToNotify() {
        Set<Uri> result = null;
        if (mUrisToNotify.get() != null) {
            result = mUrisToNotify.get();
        } else {
            mUrisToNotify.set(new HashSet<Uri>());
            result = mUrisToNotify.get();
        }
        return result;
    }
    
    public synchronized void registerObserver(Uri uri, ContentObserver observer){
        // Stored in normalized form so it can be compared by equals() with the normalized pending
        // URIs.
        mObservers.add(new Pair<Uri, ContentObserver>(normalizeUri(uri), observer));
    }
    
    public synchronized void unregisterObserver(ContentObserver observer){
        // Compares by identity and removes every registration of the observer. The decrement keeps
        // the element shifted into slot i from being skipped.
        for(int i=0; i<mObservers.size(); i++){
            if(mObservers.get(i).second == observer){
                mObservers.remove(i);
                i--;
            }
        }
    }

    public void addNotification(Uri uri) {
        getUrisToNotify().add(normalizeUri(uri));
    }

    public void sendNotification(Uri uri) {
        addNotification(uri);
        sendNotifications();
    }

    /**
     * Notify the ContentResolver that the data for the pending Uris has changed,
     * and notify the registered observers
     * 
     * NB!!! synchronized - to make sure we do not have problems sending observer notification
     *        for example: instead of the observer getting updated on the change of the note
     *        it is notified on the change of some other data (the order in which observers
     *        are notified by the android framework is undefined) 
     */
    public synchronized void sendNotifications() {
        Set<Uri> uris = getUrisToNotify();
        Iterator<Uri> iter = uris.iterator();
        // A set, so an observer matching several pending URIs gets onChange only once per flush.
        Set<ContentObserver> observersToUpdate = new HashSet<ContentObserver>();
        while (iter.hasNext()) {
            Uri uri = iter.next();
            for(int i=0; i<mObservers.size(); i++){
                if(mObservers.get(i).first.equals(uri)){
                    observersToUpdate.add(mObservers.get(i).second);
                }
            }
            mContext.getContentResolver().notifyChange(uri, null, false);
        }
        // Cleared after all URIs are sent, so a later flush on this thread starts empty.
        uris.clear();
        Iterator<ContentObserver> updateIter = observersToUpdate.iterator();
        while(updateIter.hasNext()){
            // Observers are called while this object's lock is held, after all resolver
            // notifications for the batch.
            updateIter.next().onChange(false);
        }
    }
    
    private Uri normalizeUri(Uri uri){
        // remove query parameters
        String uriStr = uri.toString();
        int index = uriStr.lastIndexOf("?");
        // A '?' at index 0 is left in place.
        if(index > 0){
            uriStr = uriStr.substring(0, index);
        }
        Uri returnUri = Uri.parse(uriStr);

        // strip trailing path segments made of digits and underscores (ids)
        while(returnUri.getLastPathSegment() != null
                && mPattern.matcher(returnUri.getLastPathSegment()).matches()){
            uriStr = returnUri.toString();
            index = uriStr.lastIndexOf(returnUri.getLastPathSegment());
            returnUri = Uri.parse(uriStr.substring(0, index));
        }
        // Appends a slash segment when one is missing, so stored and pending forms compare equal
        // regardless of the caller's trailing slash.
        if(returnUri.toString().endsWith("/") == false){
            returnUri = returnUri.buildUpon().appendEncodedPath("/").build();
        }
        return returnUri;
    }
}
