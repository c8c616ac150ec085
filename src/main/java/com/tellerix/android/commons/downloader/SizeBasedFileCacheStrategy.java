package com.tellerix.android.commons.downloader;

import android.os.Bundle;

import com.tellerix.android.util.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * This strategy consider total amount of files stored. Oldest accessed files
 * get removed first.
 * 
 */
public class SizeBasedFileCacheStrategy extends TimeBasedFileCacheStrategy {

    /**
     * Lifetime of dirty file. If local cache used more space than it set by
     * strategy metadata parameters (empty, default strategy limit is 50M) then
     * cache will be cleaned in the way that only files younger than
     * {@link #DEFAULT_DIRTY_CACHE_FILE_AGE maximum age of the file}
     * left on the local storage.
     * 
     * <p>Default value: {@value #DEFAULT_DIRTY_CACHE_FILE_AGE}
     */
    private static final long DEFAULT_DIRTY_CACHE_FILE_AGE = 10 * 60 * 1000;
    private static final String TAG = "SizeBasedFileCacheStrategy";

    /**
     * 50,000,000 bytes.
     */
    private static final long MAX_CACHE_SIZE = 50000000L;
    private static final String METADATAKEY_CACHE_LIMIT = "cache_strategy_max_cache_size";
    private static final String METADATAKEY_DIRTY_CACHE_FILE_AGE = "cache_strategy_dirty_cache_file_age";
    private static final boolean DEBUG = false;

    private long mCacheLimit;
    private long mDirtyCacheFileAge = DEFAULT_DIRTY_CACHE_FILE_AGE;

    private static final Comparator<File> FILE_AGE_COMPARATOR = new Comparator<File>() {

	@Override
	public int compare(File obj1, File obj2) {
	    long modified1 = obj1.lastModified();
	    long modified2 = obj2.lastModified();
	    // Explicit comparison sorts oldest first without narrowing a long difference to int.
	    return modified1 < modified2 ? -1 : (modified1 == modified2 ? 0 : 1);
	}
    };

    /**
     * For most cases this constructor should not be used. Please use
     * PermanentImagesCacheStrategy extending this class
     * 
     * @param cacheLimit
     * @param dirName
     * @param tmpDirName
     */
    SizeBasedFileCacheStrategy(long cacheLimit, String dirName, String tmpDirName) {
	super(dirName, tmpDirName);
	this.mCacheLimit = cacheLimit;
    }

    public SizeBasedFileCacheStrategy() {
	this(MAX_CACHE_SIZE, "downloader", "downloader_tmp");
    }

    public SizeBasedFileCacheStrategy(String dirName, String tmpDirName) {
	this(MAX_CACHE_SIZE, dirName, tmpDirName);
    }

    @Override
    public void setup(Bundle metadata) {
	super.setup(metadata);
	// Both values are read as int, so limits above Integer.MAX_VALUE can't be configured.
	mCacheLimit = metadata.getInt(METADATAKEY_CACHE_LIMIT, (int) MAX_CACHE_SIZE);
	mDirtyCacheFileAge = metadata.getInt(METADATAKEY_DIRTY_CACHE_FILE_AGE, (int) DEFAULT_DIRTY_CACHE_FILE_AGE);
    }

    void alloc(long length) {
	try {
	    // Frees room for a new file of length bytes by trimming to the limit minus that length.
	    trimCache(mCacheLimit - length);
	} catch (InterruptedException e) {
	    // this usually happens only while shutting down the application
	    // we will stop any further processing
	    throw new RuntimeException(e);
	}
    }

    private void trimCache(long toSize) throws InterruptedException {
	final long beginTime = System.currentTimeMillis();
	// apparently this can take some time
	final File[] files = FileUtils.listAllFilesRecursiveInterruptible(getCacheDirectory());
	long cacheSize = 0;
	for (File file : files) {
	    cacheSize += file.length();
	}
	if (cacheSize > toSize) {
	    // Sorted oldest-modified first, so deletion starts with the least recently modified files.
	    Arrays.sort(files, FILE_AGE_COMPARATOR);
	    long result = 0;
	    synchronized (this) {
		for (File f : files) {
		    if (cacheSize <= toSize) {
			break;
		    }
		    // let file to live for some time even if it exceeds the cache limit 
		    if (beginTime - f.lastModified() <= mDirtyCacheFileAge) {
			break;
		    }

		    long length = f.length();
		    // The size is reduced only for files actually deleted.
		    if (f.delete()) {
			cacheSize -= length;
			result += length;
		    }
		}
	    }
	}
    }

    @Override
    public void cleanup() {
	try {
	    trimCache(mCacheLimit);
	} catch (Exception e) {
	    logW(TAG, "failed to trim cache", e);
	}
	// The size trim runs before the superclass age-based cleanup.
	super.cleanup();
    }

    @Override
    public String toString() {
	return SizeBasedFileCacheStrategy.class.getName() + ": cacheLimit = " + mCacheLimit + "\nBased on "
		+ super.toString();
    }
}
