package com.tellerix.android.social.data;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Custom filesystem interface that abstracts the application's file storage.
 */
public class INQSocialFS {
    private static final boolean DEBUG = false;
    private static final String TAG = INQSocialFS.class.getSimpleName();

    private final Context mContext;

    /**
     * @param context
     *            Application context.
     */
    public INQSocialFS(Context context) {
        mContext = context;
    }

    /**
     * Common method for opening a resource for Android's ContentProvider.
     * Creates parent directories, and creates the file if not existing when
     * opened in "rw" mode. Any other mode opens the file read-only.
     *
     * @param filename
     *            File to be opened
     * @param mode
     *            The access mode.
     * @param isRelativePath
     *            set to false if filename contains absolute path.
     * @return A File Descriptor that is associated with the file.
     * @throws FileNotFoundException
     *             If the file cannot be opened.
     */
    public ParcelFileDescriptor openFile(String filename, String mode, boolean isRelativePath) throws FileNotFoundException {

        int flags = ParcelFileDescriptor.MODE_READ_ONLY;

        // In relative mode no separator is inserted, so filename must start with '/'. "/img/a.png"
        // gives <filesDir>/img/a.png, but "img/a.png" gives <filesDir>img/a.png. An absolute path
        // with no parent makes getParentFile return null, and the next line throws
        // NullPointerException.
        File safeFile = new File(isRelativePath ? (mContext.getFilesDir().getPath() + filename) : (filename));

        // Directories are created even for read-only opens. The mkdirs result is ignored, so a
        // failure shows up as FileNotFoundException from open.
        safeFile.getParentFile().mkdirs();

        // Only "r" and "rw" are recognised; any other mode, such as "w", keeps the read-only flag.
        // A read-only open of a missing file throws FileNotFoundException.
        if ("r".equals(mode)) {
            flags = ParcelFileDescriptor.MODE_READ_ONLY;
        } else if ("rw".equals(mode)) {
            flags = ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE;
        }
        return ParcelFileDescriptor.open(safeFile, flags);
    }

    /**
     * Opens a file whose path is relative to the application's files
     * directory.
     *
     * @param filename
     *            File to be opened
     * @param mode
     *            The access mode.
     * @return A File Descriptor that is associated with the file.
     * @throws FileNotFoundException
     *             If the file cannot be opened.
     */
    public ParcelFileDescriptor openFile(String filename, String mode) throws FileNotFoundException {
        return openFile(filename, mode, true);
    }

    /**
     * Opens a file given by an absolute path.
     *
     * @param filename
     *            File to be opened
     * @param mode
     *            The access mode.
     * @return A File Descriptor that is associated with the file.
     * @throws FileNotFoundException
     *             If the file cannot be opened.
     */
    public ParcelFileDescriptor openFileAbosutePath(String filename, String mode) throws FileNotFoundException {
        return openFile(filename, mode, false);
    }

    /**
     * Delete a file or folder, with all its contents, relative to the
     * application's files directory.
     * @param path
     *            relative path or sub-folder from the files directory to be deleted.
     */
    public boolean deleteRecursive(String path) {
        // A '/' is added only when path lacks one, so "img" and "/img" both resolve to
        // <filesDir>/img. An empty path throws StringIndexOutOfBoundsException from charAt.
        File fileOrDirectory = new File(mContext.getFilesDir().getPath() + (path.charAt(0) == '/' ? "" : '/') + path);
        return deleteRecursive(fileOrDirectory);
    }

    /**
     * Returns false only when the target does not exist. Otherwise it returns true even if some
     * deletes fail, since their results are not checked.
     */
    public boolean deleteRecursive(File fileOrDirectory) {
        if (!fileOrDirectory.exists()) {
            return false;
        }
        if (fileOrDirectory.isFile()) {
            fileOrDirectory.delete();
        } else if (fileOrDirectory.isDirectory()) {
            // Children go first because File.delete fails on a non-empty directory. listFiles
            // returns null on an I/O error, and then no child is visited.
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
            fileOrDirectory.delete();
        }
        return true;
    }

    /**
     * Delete the "/files" sub-folder and everything in it.
     */
    public void deleteAllFiles() {
        // Resolves to <filesDir>/files, a subfolder inside the files directory, not the files
        // directory itself.
        deleteRecursive("/files");
    }
}
