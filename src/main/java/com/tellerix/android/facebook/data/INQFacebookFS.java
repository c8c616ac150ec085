/*
 * Manages the app's private file cache under the context's files directory. It opens files as
 * ParcelFileDescriptors, deletes cached picture folders for users, events, news feed posts and
 * media, and keeps marker lock files. Relative paths passed in are joined onto getFilesDir(). The
 * string deleteRecursive overload does that join, then hands a File to the recursive worker that
 * every cleanup helper goes through. Lock files are checked, created and removed only while
 * holding lockFileLock, so query, acquire and delete calls on one instance do not interleave.
 */
package com.tellerix.android.facebook.data;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;

public class INQFacebookFS {

	private final static String TAG = INQFacebookFS.class.getSimpleName();
	
	private static final boolean DEBUG=false;
	
	private final Context mContext;

	/**
	 * Monitor for the lock-file methods. It belongs to the instance, so it only serializes callers
	 * that share the same INQFacebookFS.
	 */
	private Object lockFileLock = new Object();
	
	public INQFacebookFS(Context context) {
		mContext = context;
	}

	public ParcelFileDescriptor openFile(String url, String mode, boolean applyPrefix)
			throws FileNotFoundException {

		// With applyPrefix, the url is joined directly onto the files dir path with no separator
		// added, so it must start with '/'. For example, "/media/12/a.jpg" becomes
		// "<filesDir>/media/12/a.jpg".
		File localFile = new File((applyPrefix ? (mContext.getFilesDir()
				.getPath() + url) : url));

		// Parent directories are created first so that opening in "rw" mode with MODE_CREATE can
		// create the file inside a folder that does not exist yet.
		localFile.getParentFile().mkdirs();

		// Any mode other than "r" or "rw", such as "w", falls back to read-only.
		int imode = ParcelFileDescriptor.MODE_READ_ONLY;
		
		if ("r".equals(mode)) {
			imode = ParcelFileDescriptor.MODE_READ_ONLY;
		} else if ("rw".equals(mode)) {
			imode = ParcelFileDescriptor.MODE_READ_WRITE
					| ParcelFileDescriptor.MODE_CREATE;
		}

		return ParcelFileDescriptor.open(localFile, imode);
	}
	
	public ParcelFileDescriptor openFile(String url, String mode)
		throws FileNotFoundException {
		return openFile(url, mode, true);
	}
	
	public ParcelFileDescriptor openFileAbosutePath(String absolutePath, String mode)
		throws FileNotFoundException {
		return openFile(absolutePath, mode, false);
	}

	public boolean deleteRecursive(String subpath) {

		boolean delete = false;

		// A slash is added only when subpath lacks one, so "user/" and "/user/" resolve to the
		// same folder. subpath must be non-empty because charAt(0) is read.
		String path = mContext.getFilesDir().getPath()
				+ (subpath.charAt(0) == '/' ? "" : '/') + subpath;
		File fpath = new File(path);
		delete = deleteRecursive(fpath);

		return delete;
	}

	/**
	 * Deletes children before their directory because File.delete only removes empty directories.
	 * It returns false only when the target does not exist, and true otherwise, whatever the
	 * individual delete calls returned.
	 */
	public boolean deleteRecursive(File fileOrDirectory) {

		boolean delete = false;

		if (!fileOrDirectory.exists()) {
			return false;
		}

		if (fileOrDirectory.isFile()) {
			fileOrDirectory.delete();
		} else if (fileOrDirectory.isDirectory()) {
			File[] files = fileOrDirectory.listFiles();
			if (files != null) {
				for (File child : files) {
					deleteRecursive(child);
				}
			}
			fileOrDirectory.delete();
		}

		delete = true;

		return delete;
	}

    /** 
     * Deletes all user pictures from the cache 
     */
    public void deleteUserPics(long id) {
    	String sid = Long.toString(id);
    	deleteRecursive("user/pic/medium/"+sid);
    	deleteRecursive("user/pic/small/"+sid);
    	deleteRecursive("user/pic/big/"+sid);
    	deleteRecursive("user/pic/square/"+sid);
    }
    
    /** 
     * Deletes all user pictures from the cache 
     */
    public void deleteUserProfilePics(long id) {
    	String sid = Long.toString(id);
    	deleteRecursive("user/pic/medium/"+sid);
    	deleteRecursive("user/pic/small/"+sid);
    	deleteRecursive("user/pic/big/"+sid);
    	deleteRecursive("user/pic/square/"+sid);
    }
    

    /**
     * Deletes all user pictures for all users from the file system
     */
    public void deletePicsForAllUsers() {
    	deleteRecursive("user/pic/medium/");
    	deleteRecursive("user/pic/small/");
    	deleteRecursive("user/pic/big/");
    	deleteRecursive("user/pic/square/");     
    	
 		// Post media lives under media/, apart from the per-user folders, so it is cleared as
 		// well.
 		deleteAllPostPics();
    }    
    
    public void deletePostPics(String postId) {
		// The folder name is the absolute hash code of the post id, which is the same kind of name
		// getPostIdsHashes lists under media/.
		int postHash = Math.abs(postId.hashCode());
	       	deleteRecursive("media/" + postHash);       	        	
    }
    
    public void deleteAllPostPics() {
	       	deleteRecursive("media/");       	
    }  
    
    /**
     * Returns the names of the entries directly under <filesDir>/media/, which match the hash
     * folder names used by deletePostPics. The set is empty when the folder is missing or cannot
     * be listed.
     */
    public HashSet<String> getPostIdsHashes() {

    	File file = new File(mContext.getFilesDir().getPath() + "/media/");

		HashSet<String> hashes=null;
		
		if (file.isDirectory()) {
			File[] files = file.listFiles();			
			hashes = new HashSet<String>(files==null ? 0 : files.length);
			if (files!=null) {				
				for (File child : files) {					
					hashes.add(child.getName());
				}
			}			
		} else {
			hashes = new HashSet<String>();
		}		   	
    	return hashes;
    }
    
    
    public void deletePicsForEvent(String aid) {
    	// Null or empty ids return early, because the path would otherwise name the whole
    	// event/pic/medium/ folder and delete every event's pictures.
    	if (aid==null || aid.length()<=0) {
    		return;
    	}
    	deleteRecursive("event/pic/medium/"+aid);
    	deleteRecursive("event/pic/big/"+aid);
    }
    
    public void deletePicsForNewsFeed(String post_id) {
    	if (post_id==null || post_id.length()<=0) {
    		return;
    	}
    	deleteRecursive("newsfeed/pic/"+post_id);
    }    

	private File getLockFile(String uri) {

		File file = null;
		// Maps a lock uri onto a sibling file by turning "/lock" into ".lock". For example,
		// "user/pic/small/42/lock" becomes "<filesDir>/user/pic/small/42.lock".
		String path = mContext.getFilesDir().getPath()
				+ (uri.charAt(0) == '/' ? "" : '/')
				+ uri.replace("/lock", ".lock");
		file = new File(path);
		return file;
	}

	public Cursor queryLockFile(String uri) {

		// Always returns exactly one row. When the lock file exists, lock is 1 and lock_time is
		// the file's last-modified millis; otherwise both are 0.
		MatrixCursor cursor = new MatrixCursor(new String[] { "lock",
				"lock_time" });

		synchronized (lockFileLock) {

			File lockFile = getLockFile(uri);

			Long[] cols = new Long[] { 0l, 0l };

			if (lockFile.exists()) {
				cols[0] = 1l;
				cols[1] = lockFile.lastModified();
			}

			cursor.addRow(cols);

			return cursor;
		}
	}

	public Uri aquireLockFile(String uri) {

		Uri resultUri = null;

		boolean lock = true;

		synchronized (lockFileLock) {

			File lockFile = getLockFile(uri);

			// The existence check and the creation happen under the same monitor, so two callers
			// on this instance cannot both see the file missing and both succeed.
			if (lockFile.exists()) {
				// someone else already holds the lock
				lock = false;
			} else {

				try {
					// createNewFile also returns false if the file appeared in the meantime, and
					// that counts as not acquired.
					lock = lockFile.createNewFile();
				} catch (IOException e) {
					Log.e(TAG, "Cannot create lock file", e);
					// Creates the missing parent folders so a later attempt can succeed; this
					// attempt still fails and returns null.
					lockFile.getParentFile().mkdirs();
					lock = false;
				}
			}

			if (lock) {
				// On success, the lock uri is returned as the fragment of a content uri for the
				// provider authority. A null result means the lock was not taken.
				resultUri = Uri.fromParts("content",
						"com.tellerix.android.facebook.provider", uri);
			}
		}
		return resultUri;
	}

	public int deleteLockFile(String uri) {

		int result = 0;

		synchronized (lockFileLock) {
			File lockFile = getLockFile(uri);

			// Returns 1 when a lock file was removed, and 0 when none existed or the deletion
			// failed.
			if (lockFile.delete()) {
				result = 1;
			}
		}
		return result;
	}

	/**
	 * Removes every top-level cache folder this class writes to, including albums/, which no other
	 * method here touches.
	 */
	public void deleteAllFiles() {		
		deleteRecursive("user/");
		deleteRecursive("event/");
		deleteRecursive("newsfeed/");
		deleteRecursive("media/");
		deleteRecursive("albums/");		
	}
}
