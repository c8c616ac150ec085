/*
 * Stores downloaded data as files under a named subdirectory of the context's cache directory:
 * openOutputStream writes into a parallel temporary tree and commitOutputStream renames the file
 * into the cache tree. Keys are relative paths built from a URI with URL-safe Base64, and
 * decodeFileToUrl turns a cache file back into that text. File modification time serves both as
 * last-sync time and as the age cleanup compares with the removal age from setup. setContext must
 * run first, since every path hangs off the directory it stores.
 */
package com.tellerix.android.commons.downloader;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.tellerix.android.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Caches files to permanent storage and checks last access date.
 * If last access date is too old then file gets deleted.
 * This should prevent caching trash on the device storage.  
 *
 */
public class TimeBasedFileCacheStrategy implements CacheStrategy {

    private static String TAG = "TimeBasedFileCacheStrategy";
    private File cacheDir;
    /**
     * Stays 0 until setup runs, and then cleanup deletes every file modified before the current
     * time.
     */
    private long mRemovalAge;
    private String mDirName;
    private String mTmpDirName;

    private static final String METADATAKEY_REMOVAL_AGE = "cache_strategy_removal_age";
    private static final boolean DEBUG = false;

    public TimeBasedFileCacheStrategy(String dirName, String tmpDirName) {
	this.mDirName = dirName;
	this.mTmpDirName = tmpDirName;
    }

    public void setContext(Context context) {
	cacheDir = context.getCacheDir();
	if (cacheDir == null) {
	    throw new IllegalStateException("Cache dir is not available");
	}
    }

    public void setup(Bundle metadata) {
	// Default is ten days, 864,000,000 ms, which still fits the int that getInt reads.
	this.mRemovalAge = metadata.getInt(METADATAKEY_REMOVAL_AGE, 10 * 24 * 3600 * 1000);
    }

    public void cleanup() {
	try {
	    long currentTime = System.currentTimeMillis();
	    File tempDir = getTemporaryDir();
	    File cacheDir = getCacheDirectory();
	    // The whole temporary tree goes regardless of age, including files of a write not yet
	    // committed.
	    FileUtils.deleteRecursiveInterruptible(tempDir);
	    if (cacheDir.exists()) {
		cleanup(cacheDir, currentTime);
	    }
	} catch (Exception e) {
	    logW(TAG, "failed to cleanup", e);
	}
    }

    /**
     * Returns the bytes freed; interruption is checked per entry so a long scan stops with
     * InterruptedException, which the public cleanup logs.
     */
    private long cleanup(File parent, long currentTime) throws InterruptedException {
	if (Thread.currentThread().isInterrupted()) {
	    throw new InterruptedException();
	}
	long result = 0;
	File[] fileList = parent.listFiles();
	if (fileList == null) {
	    return result;
	}
	for (File f : fileList) {
	    if (Thread.currentThread().isInterrupted()) {
		throw new InterruptedException();
	    }
	    if (f.isDirectory()) {
		result += cleanup(f, currentTime);
		// Succeeds only once the directory is empty, so folders still holding young files remain.
		f.delete();
	    } else {
		// A modification time set in the future makes the difference negative, so such files are
		// kept.
		if (currentTime - f.lastModified() > mRemovalAge) {
		    long length = f.length();
		    if (f.delete()) {
			result += length;
		    }
		}
	    }
	}
	return result;
    }

    public boolean exists(Object key) {
	String fileName = (String) key;
	return getCacheFile(fileName).exists();
    }

    public Object getKeyByUri(Uri uri) {
	return uriToFilename(uri);
    }

    public Uri getCacheUri(Object key, String authority) {
	String fname = (String) key;
	return Uri.parse("content://" + authority + "/" + mDirName + "/" + fname);
    }

    public long getLastSyncTime(Object key) {
	String fname = (String) key;
	File file = getCacheFile(fname);
	return file.lastModified();
    }

    /**
     * Writes data to file
     * 
     * @throws IOException
     */
    public OutputStream openOutputStream(Object key) throws IOException {
	String fname = (String) key;
	File result = getTemporaryFile(fname);
	synchronized (this) {
	    // Keys contain slashes, so nested folders may be needed first.
	    result.getParentFile().mkdirs();
	}
	return new FileOutputStream(result);
    }

    /**
     * Finalize transaction
     * 
     * @throws IllegalStateException
     */
    public void commitOutputStream(Object key) {
	String fname = (String) key;
	File temporaryFile = getTemporaryFile(fname);
	File cacheFile = getCacheFile(fname);
	synchronized (this) {
	    cacheFile.getParentFile().mkdirs();
	}
	// On failure the temporary file stays where it was and the caller gets IllegalStateException.
	if (!temporaryFile.renameTo(cacheFile)) {
	    throw new IllegalStateException("Failed to move temp file to cache one: " + temporaryFile);
	}
    }

    public void setLastSyncTime(Object key, long timestamp) {
	String fname = (String) key;
	File file = getCacheFile(fname);
	// This also resets the age that cleanup measures.
	file.setLastModified(timestamp);
    }

    protected File getCacheFile(String fname) {
	return new File(getCacheDirectory(), fname);
    }

    protected File getTemporaryFile(String fname) {
	return new File(getTemporaryDir(), fname);
    }

    private String uriToFilename(Uri data) {
	String fileName = Base64.encodeToString(data.toString().getBytes(), Base64.URL_SAFE);
	StringBuilder result = new StringBuilder();
	// Cuts the encoding into 15-character segments, each ended by '/', and leaves out the last
	// character: a 21-character encoding gives 15 characters, '/', the next 5, '/'.
	for (int i = 0; i < fileName.length(); i += 15) {
	    result.append(fileName.substring(i, i + 15 > fileName.length() - 1 ? fileName.length() - 1 : i + 15));
	    result.append('/');
	}
	return result.toString();
    }

    protected File getCacheDirectory() {
	return new File(cacheDir, mDirName);
    }

    private File getTemporaryDir() {
	return new File(cacheDir, mTmpDirName);
    }

    @Override
    public String toString() {
	return TimeBasedFileCacheStrategy.class.getName() + ": REMOVAL_AGE = " + mRemovalAge;
    }

    protected String decodeFileToUrl(File f) {
	// replaceFirst reads the cache path as a regular expression; after it and the slash removal
	// only the Base64 text is left to decode.
	String part = f.getAbsolutePath().replaceFirst(getCacheDirectory().getAbsolutePath(), "").replaceAll("/", "");
	return new String(Base64.decode(part.getBytes(), Base64.URL_SAFE));
    }

    private String wrapMessage(String message) {
	// super.toString() is Object's class-and-hash form, so log lines tell instances apart.
	return mDirName + " [" + super.toString() + "] " + message;
    }

    protected void logD(String tag, String message) {
	Log.d(tag, wrapMessage(message));
    }

    protected void logW(String tag, String message) {
	Log.w(tag, wrapMessage(message));
    }

    protected void logW(String tag, String message, Throwable e) {
	Log.w(tag, wrapMessage(message), e);
    }
}
