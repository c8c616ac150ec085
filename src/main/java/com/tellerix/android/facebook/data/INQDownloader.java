package com.tellerix.android.facebook.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.tellerix.android.facebook.service.DownloaderService;
import com.tellerix.android.facebook.util.UriUtils;
import com.tellerix.android.util.CryptoUtils;

import java.net.URLDecoder;
import java.util.UUID;

/**
 * Facade providing interface to resource downloader service.
 * <p/>
 * This class is aimed to be the main facade of resource downloader service. This class is exposing all the
 * methods that are necessary to work with the download service to any client. This class should be
 * the only one used to communicate with the download service and this class shouldn't expose any
 * such information as internal class structures.
 *
 */
public class INQDownloader {
    private static final String TAG = INQDownloader.class.getSimpleName();

    private Context mContext;
    private INQDownloadDB mDownloaderDB;

    /**
     * Constructor.
     *
     * @param context context instance.
     * @param sqLiteDatabase database holding the downloads table.
     */
    public INQDownloader(Context context, SQLiteDatabase sqLiteDatabase) {
        // Every query and write goes through the given database. Download work itself runs in
        // DownloaderService.
        Log.d(TAG, "Created new instance of INQDownloader");
        mContext = context;
        mDownloaderDB = new INQDownloadDB(sqLiteDatabase);
    }

    /**
     * Schedules a resource to be downloaded.
     *
     * @param values values containing the url parameter
     * @return <code>Uri</code> of file to be downloaded
     */
    public synchronized Uri downloadSchedule(ContentValues values) {
        // Synchronized, so concurrent schedule calls each build and send their own request. The
        // service tells request kinds apart by the action extra, and each method here sends its
        // own code.
        Log.d(TAG, "Scheduling download: " + values);
        Uri uri = null;
        if (values.containsKey("url")) {
            // Every entry point decodes the url the same way. The same decoded string goes into
            // the returned uri, the service request and the url lookups.
            String url = URLDecoder.decode(values.getAsString("url"));
            // A fresh random identifier is used per call. It is sent under the md5 extra and
            // embedded in the returned uri, so scheduling the same url twice gives two different
            // uris.
            String identifier = UUID.randomUUID().toString();

            uri = UriUtils.buildDownloadUri(url, identifier);

            Intent intent = new Intent(mContext, DownloaderService.class);
            intent.putExtra("action", 0);
            intent.putExtra("url", url);
            intent.putExtra("md5", identifier);

            // Optional extras are added only when present in values, so the service can tell
            // "absent" from a default value.
            if (values.containsKey("expiry_date")) {
                intent.putExtra("expiry_date", values
                                .getAsLong("expiry_date"));
            }
            if (values.containsKey("size")) {
                intent.putExtra("size", values
                                .getAsLong("size"));
            }
            if (values.containsKey("priority")){
                intent.putExtra("priority", values
                                .getAsInteger("priority"));
            }

            // The uri is returned as soon as the request is sent, before the file exists. Without
            // a url, null is returned and the service is not contacted.
            mContext.startService(intent);
        }

        return uri;
    }

    /**
     * Starts a resource to be downloaded.
     *
     * @param values values containing the url parameter
     * @return <code>Uri</code> of file to be downloaded
     */
    public Uri downloadStart(ContentValues values) {
        Log.d(TAG, "Starting download: " + values.toString());

        Uri uri;
        // Unlike scheduling, the caller must supply the identifier. If either key is missing, null
        // is returned and the service is not contacted.
        if (values.containsKey("url") && values.containsKey("identifier")) {
            String url = URLDecoder.decode(values.getAsString("url"));
            String identifier = values.getAsString("identifier");

            uri = UriUtils.buildDownloadUri(url, identifier);
            Intent intent = new Intent(mContext, DownloaderService.class);
            intent.putExtra("action", 1);
            intent.putExtra("url", url);
            intent.putExtra("md5", identifier);
            if (values.containsKey("expiry_date")) {
                intent.putExtra("expiry_date", values
                                .getAsLong("expiry_date"));
            }
            if (values.containsKey("size")) {
                intent.putExtra("size", values
                                .getAsLong("size"));
            }

            mContext.startService(intent);
        } else {
            uri = null;
        }

        return uri;
    }

    /**
     * Opens a downloaded file.
     *
     * @param url of the file to be open
     * @return a <code>Cursor</code> object with file data
     * @see android.content.ContentProvider#query(Uri, String[], String, String[],
     *      String) android.content.ContentProvider.query()
     */
    public Cursor open(String url) {
        url = URLDecoder.decode(url);
        // Matches the stored url exactly. The cursor is empty when no download row exists for it.
        return getDataFromDownloadsDb(null, "url" + " = ?",
                        new String[]{url});
    }

    /**
     * Returns a Cursor containing download error status and error code.
     *
     * @param url of the file to be verified
     * @return a <code>Cursor</code> object with download error status and error code
     * @see android.content.ContentProvider#query(Uri, String[], String, String[],
     *String) android.content.ContentProvider.query()
     */
    public Cursor status(String url) {
        Log.d(TAG, "status: " + url);
        url = URLDecoder.decode(url);
        return getDataFromDownloadsDb(new String[]{"status",
                        "error_cause"}, "url"
                        + " = ?", new String[]{url});
    }

    /**
     * Retrives data from downloads database.
     *
     * @param projection database table columns
     * @param where where clause
     * @param whereArgs where arguments
     * @return result Cursor instance
     */
    private Cursor getDataFromDownloadsDb(String[] projection, String where,
                                          String[] whereArgs) {
        return mDownloaderDB.getDownload(projection, where, whereArgs, null, null, null);
    }

    /**
     * Deletes download record and temporary file download.
     *
     * @param url url which identifies the download record
     * @param downloadId internal users download id
     * @return <code>1</code> if the cancellation was scheduled, <code>-1</code> if no url was given
     */
    public int cancelDownload(String downloadId, String[] url) {
        Log.d(TAG, "cancelDownload");
        if (url == null || url.length == 0) {
            return -1;
        }

        String argUrls;
        // Several urls travel as one comma-joined extra. For example, {"a","b"} is sent as "a,b".
        // A single url is passed unchanged.
        if (url.length == 1) {
            argUrls = url[0];
        } else {
            argUrls = TextUtils.join(",", url);
        }

        Intent intent = new Intent(mContext,
                        DownloaderService.class);
        intent.putExtra("action",
                        2);
        intent.putExtra("url",
                        argUrls);
        intent.putExtra("identifier",
                        downloadId);
        Log.d(TAG,
                        "launching cancel download with intent "
                                        + intent);
        mContext.startService(intent);

        // 1 only means the request was sent, not that anything was cancelled.
        return 1;
    }

    /**
     * Schedules the downloads of the received urls to be removed from database and physically deleted.
     *
     * @param urls array containing urls of the downloads to be removed
     * @return <code>1</code> if the deletion was scheduled, <code>-1</code> if no url was given
     */
    public int removeFiles(String[] urls) {
        if (urls == null || urls.length == 0) {
            return -1;
        }

        // As in cancelDownload, this reports only that the request was sent.
        int count = 1;
        String argUris;
        if (urls.length == 1) {
            argUris = urls[0];
        } else {
            argUris = TextUtils.join(",", urls);
        }

        Intent intent = new Intent(mContext, DownloaderService.class);
        intent.putExtra("action",
                3);
        intent.putExtra("url", argUris);
        mContext.startService(intent);

        return count;
    }


    /**
     * Cleans database and file system.
     *
     * @return always <code>1</code>
     */
    public int clean() {
        Intent intent = new Intent(mContext, DownloaderService.class);
        intent.putExtra("action",
                        4);
        mContext.startService(intent);
        return 1;
    }

    /**
     * Start cleaning of expired downloads.
     *
     * @return always <code>1</code>
     */
    @SuppressWarnings("unused")
    public int cleanExpired() {
        Intent intent = new Intent(mContext, DownloaderService.class);
        intent.putExtra("action",
                        5);
        mContext.startService(intent);
        return 1;
    }

    /**
     * Returns download folder whithin download directory.
     *
     * @param url which identify the downloaded file
     * @return String with the download path.
     */
    public String getDownloadPath(String url) {
        // Files are spread over subdirectories named by the first two characters of the url's md5.
        // For example, an md5 starting "3f" gives filesDir/downloader/3f/<md5>.
        String md5 = CryptoUtils.md5(url);
        return mContext.getFilesDir().getPath() + "/"
                        + "downloader" + "/"
                        + md5.substring(0, 2) + "/" + md5;
    }
}
