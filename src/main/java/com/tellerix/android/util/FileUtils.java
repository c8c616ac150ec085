package com.tellerix.android.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

	/**
     * Copies the content of an input stream into an output stream.
     * @param is The input stream.
     * @param os The output stream.
     * @param maxSize Maximal size of the input data (0 or negative for unlimited).
     * @param bufferSize Intermediate buffer size.
     * @return Size of the data copied.
     * @throws IOException In case of I/O error.
     */
    public static int copyStream(InputStream is, OutputStream os,
            long maxSize, int bufferSize) throws IOException {
        if (is == null) {
            throw new NullPointerException("inputStream in null");
        } else if (os == null) {
            throw new NullPointerException("outputStream is null");
        } else if (maxSize <= 0) {
            // A non-positive limit is turned into Long.MAX_VALUE so the size check below never
            // triggers for it.
            maxSize = Long.MAX_VALUE;
        }
        byte[] buf = new byte[bufferSize];
        int totalLen = 0;
        int len;
        // A bufferSize of 0 makes read return 0, so nothing is copied and 0 is returned.
        while ((len = is.read(buf)) > 0) {
            os.write(buf, 0, len);
            totalLen += len;
            // The limit is checked after writing, so the chunk that crosses it has already reached
            // os. With a limit of 100 and a 64-byte buffer, 128 bytes are written before the
            // exception.
            if (totalLen > maxSize) {
                throw new IOException("Size limit was exceeded");
            }
        }
        return totalLen;
    }

	/**
	 * Deletes a file or recursively deletes a directory.
	 * 
	 * @return true if all deletions were successful. A failed deletion does not stop
	 *          the remaining deletions, but makes the result false.
	 */
	public static boolean deleteRecursive(File file) {
		try {
			return deleteRecursiveInterruptible(file);
		} catch (InterruptedException ex) {
			// The interrupt flag stays set because isInterrupted does not clear it. The cause is
			// rethrown unchecked.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Deletes a file or recursively deletes a directory, canceling and returning prematurely
	 * when the current thread is interrupted.
	 * 
	 * @return true if all deletions were successful. A failed deletion does not stop
	 *          the remaining deletions, but makes the result false.
	 * @throws  InterruptedException if the current thread was interrupted during execution
	 */
	public static boolean deleteRecursiveInterruptible(File file) throws InterruptedException {
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException();
		} else if (!file.exists()) {
			// A path that is already absent counts as a failed deletion.
			return false;
		}

		boolean success = true;
		if (file.isFile()) {
			success &= file.delete();
		} else if (file.isDirectory()) {
			// listFiles gives null on an I/O error. In that case only the directory itself is
			// tried, and that fails if it still has entries.
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}
					success &= deleteRecursiveInterruptible(child);
				}
			}
			// Children are removed first because File.delete only removes empty directories.
			success &= file.delete();
		}
		return success;
	}
	
	/**
	 * Returns the size in bytes of a file or a directory.
	 * If the size is too large to be represented as a long, then it is returned as {@link Long#MAX_VALUE}.
	 */
	public static long countSizeRecursive(File fileOrDirectory) {
		if (!fileOrDirectory.exists()) {
			return 0;
		}
		if (fileOrDirectory.isFile()) {
			return fileOrDirectory.length();
		}
		long result = 0;
		File[] children = fileOrDirectory.listFiles();
		// An unreadable directory counts as size 0.
		if (children == null) {
			return result;
		}
		for (File child : children) {
			if (child.isFile()) {
				long temp = result;
				result += child.length();
				// A sum that passes Long.MAX_VALUE wraps to a negative value. A result smaller
				// than before therefore signals overflow, and the size saturates at
				// Long.MAX_VALUE.
				if (result < temp) {
					// take into account possible overflow
					return Long.MAX_VALUE;
				}
			} else {
				long temp = result;
				result += countSizeRecursive(child);
				if (result < temp) {
					return Long.MAX_VALUE;
				}
			}
		}
		return result;
	}

	/**
	 * Returns a list of all child files under a rootDir path, recursing into any subdirectories that are found.
	 * If the root is null, an empty array is returned; if it is a file, only that file is returned.
	 */
	public static File[] listAllFilesRecursive(File rootDir) {
		try {
			return listAllFilesRecursiveInterruptible(rootDir);
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Returns a list of all child files under a rootDir path, recursing into any subdirectories that are found and canceling the operation
	 * prematurely when the thread is interrupted.
	 * If the root is null, an empty array is returned; if it is a file, only that file is returned.
	 * 
     * @throws InterruptedException if the current thread was interrupted during execution
	 */
	public static File[] listAllFilesRecursiveInterruptible(File rootDir) throws InterruptedException {
		if (rootDir == null) {
			return new File[0];
		} else {
			List<File> result = new ArrayList<File>();
			appendFilesRecursive(rootDir, result);
			return result.toArray(new File[result.size()]);
		}
	}
	
	private static void appendFilesRecursive(File fileOrDirectory, List<File> result) throws InterruptedException {
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException();
		}
		if (fileOrDirectory.isFile()) {
			result.add(fileOrDirectory);
		} else {
			// A missing path is not a file, and listFiles gives null for it, so a nonexistent root
			// yields an empty array.
			File[] children = fileOrDirectory.listFiles();
			if (children != null) {
				for (File child : children) {
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}
					appendFilesRecursive(child, result);
				}
			}
		}
	}

}
