/*
 * Performs blocking HTTP work over HttpURLConnection for an Android app: it sends form-encoded GET
 * or POST requests and returns the body as text, probes image headers, decodes images into
 * drawables, follows redirect chains by hand and reads a URL's Content-Type. Each network method
 * opens one connection and applies a Settings preset through configureConnection before any
 * request goes out. Overloads without a Settings argument pick one of the shared static presets. A
 * process-wide response cache can be installed and flushed, and it serves connections whose
 * settings enable caching.
 */
package com.tellerix.android.commons.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Helper class for HTTP operations.
 */
public class HTTPHelper {
    /**
     * Limits how deep resolveTinyUrl recurses; once the iteration counter reaches this value, the
     * next Location header is returned without being fetched, so a chain costs at most four
     * requests.
     */
    private static final int MAX_REDIRECTS = 3;
    
    private static final String TAG = HTTPHelper.class.getSimpleName();
    
    /**
     * Presets hold timeouts in milliseconds: 20 s to connect and 30 s to read here, with caching
     * on and redirects followed; the null last argument keeps the platform's default User-Agent.
     */
    public static Settings DefaultSettings = new Settings(20 * 1000, 30 * 1000, true, true, null);
    public static Settings MediaSettings = new Settings(20 * 1000, 30 * 1000, true, true, null);

	/**
	 * This preset and the next allow 180 s for reads and send a fixed User-Agent string in place
	 * of the default.
	 */
	public static Settings INQGrabberSettings = new Settings(20 * 1000, 180 * 1000, true, true, "Mozilla/5.0 (X11; Linux; Linux ARM; rv:1.0) INQ/1.0");

	public static Settings DiffbotSettings = new Settings(20 * 1000, 180 * 1000, true, true, "Mozilla/5.0 (X11; Linux; Linux ARM; rv:1.0) INQ/1.0");
    
    /**
     * Turns off automatic redirects so the Location header of each hop stays visible to
     * resolveTinyUrl, which reads only headers; the read timeout is a short 10 s.
     */
    public static Settings RedirectSettings = new Settings(20 * 1000, 10 * 1000, true, false, "Mozilla/5.0 (X11; Linux; Linux ARM; rv:1.0) INQ/1.0");
    /**
     * Matched by isImageContentType with a plain substring search, so a type counts as an image
     * when its lower-cased form appears anywhere in this comma-separated text.
     */
    public static final String IMAGE_CONTENT_TYPE_WHITELIST = "image/jpg, image/jpeg, image/png, image/gif";

    /**
     * Immutable bundle of connection options; one instance can be shared by any number of requests
     * because configureConnection only reads its fields.
     */
    public static class Settings {
        public final int connectionTimeout;
        public final int readTimeout;
        public final boolean useCaches;
        public final boolean followRedirects;
        public final String customUserAgent;
        public Settings(int connectionTimeout, int readTimeout, boolean useCaches, boolean followRedirects, String customUserAgent) {
            this.connectionTimeout = connectionTimeout;
            this.readTimeout = readTimeout;
            this.useCaches = useCaches;
            this.followRedirects = followRedirects;
            this.customUserAgent = customUserAgent;
        }
        /**
         * Must run on a connection that has not connected yet, since timeouts, caching, redirect
         * policy and request headers cannot change afterwards; User-Agent is only overridden when
         * a custom value was given.
         */
        public void configureConnection(HttpURLConnection connection) {
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setUseCaches(useCaches);
            connection.setInstanceFollowRedirects(followRedirects);
            if(customUserAgent != null) connection.setRequestProperty("User-Agent", customUserAgent);
        }
    }

    /**
     * Constructs an url encoded String from parameters contained in a Bundle
     *  
     * @param parameters parameters for the request
     * 
     * @return The percent-encoded query string.
     * 
     * @throws Exception
     */
    public static String encodeUrl(Bundle parameters) throws Exception {
        // A null Bundle yields an empty string, so a GET without parameters ends in a bare '?'.
        if (parameters == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String key : parameters.keySet()) {
            if (first) {
                first = false;
            }
            else {
                sb.append("&");
            }
            // Keys and values are encoded as UTF-8 form data, where a space becomes '+'; for q =
            // 'a b' and flag = null the result is 'q=a+b&flag', in the Bundle's key iteration
            // order.
            sb.append(URLEncoder.encode(key, "UTF-8"));
            // A key whose value is null or not a String is written alone, without '=' and a value.
            if (parameters.getString(key) != null) {
                sb.append("=" + URLEncoder.encode(parameters.getString(key), "UTF-8"));
            }
        }
        return sb.toString();
    }

    /**
     * Reads the response from an inputStream
     *  
     * @param in inputStream containing the response
     * 
     * @return The response as a String.
     * 
     * @throws IOException
     */
    private static String read(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Decodes with the platform default charset; readLine strips line terminators, so a
        // multi-line body comes back as its lines joined with nothing between them.
        BufferedReader r = new BufferedReader(new InputStreamReader(in), 1000);
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            sb.append(line);
        }
        in.close();
        return sb.toString();
    }

    /**
     * Calls method with default settings
     * @see HTTPHelper#sendHTTPMessage(Settings, String, String, Bundle)
     * 
     * @param url connection URL
     * @param method HTTP method (POST/GET)
     * @param params message parameters

     * @return The response as a String.
     * 
     * @throws Exception
     */
    public static String sendHTTPMessage(String url, String method, Bundle params)
            throws Exception {
		return sendHTTPMessage(DefaultSettings, url, method, params);
    }

    /**
     * Sends an HTTP message using the given settings
     * @see HTTPHelper#readResponse(HttpURLConnection)
     * 
     * @param settings connection settings
     * @param url connection URL
     * @param method HTTP method (POST/GET)
     * @param params message parameters

     * @return The response as a String.
     * 
     * @throws Exception
     */
    public static String sendHTTPMessage(Settings settings, String url, String method, Bundle params)
            throws Exception {
        // prepare URL
        if (method.equals("GET")) {
            // For GET the encoded parameters travel in the query string and no body is sent.
            url = url + "?" + HTTPHelper.encodeUrl(params);
        }
        Log.d(TAG, method + " URL: " + url);
        URL connectUrl = new URL(url);
        HttpURLConnection conn = null;
        try {
            // configure connection
            conn = (HttpURLConnection) connectUrl.openConnection();
            // Settings are applied right after openConnection, before anything below triggers the
            // actual connection.
            settings.configureConnection(conn);
  
            // in case of GET method, simply read response
            if (method.equals("GET")) {
                // readResponse copies the whole body into a String before the outer finally
                // disconnects, so the result stays usable.
                return readResponse(conn);
            }

            // in case of POST, send additional parameter
            params.putString("method", method);
            // Any method other than GET is sent as POST; the requested name travels as the
            // 'method' form field put into the caller's Bundle above, so that Bundle is changed by
            // this call.
            conn.setRequestMethod("POST");
            // Output must be enabled before getOutputStream, which refuses to hand out a stream on
            // a connection not set up for writing.
            conn.setDoOutput(true);
            String sentData = HTTPHelper.encodeUrl(params);
            // The body uses the same form encoding as a query string, sent as UTF-8 bytes.
            byte[] sentDataRaw = sentData.getBytes("UTF-8");
            OutputStream os = null;
            try {
                Log.v(TAG, "sent data: [" + sentData + "]");
                os = conn.getOutputStream();
                os.write(sentDataRaw);

                // then read response
                return readResponse(conn);
            } finally {
                if (os != null) {
                    os.close();
                }
            }
        } finally {
            if (conn != null) {
                // Runs even when writing or reading throws, releasing the connection; on success
                // the response is already held as a String.
                conn.disconnect();
            }
        }
    }
    
    /**
     * Reads response of the new HttpUrlRequest previously opened.
     * Logs the response as well.
     * 
     * @param conn HTTPUrlRequest reference
     * 
     * @return The response as a String.
     * 
     * @throws Exception
     */
    private static String readResponse(HttpURLConnection conn) throws Exception {
        // now read the response
        String response = null;
        // When getInputStream throws FileNotFoundException, as HttpURLConnection does for a 404
        // status, the server's error body is read and returned as the normal result instead of an
        // exception.
        try {
            InputStream is = conn.getInputStream();
            try {
                response = read(is);
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        } catch (final FileNotFoundException e) {
            InputStream is = conn.getErrorStream();
            if (is == null) {
                // Without an error body there is nothing to return, so the original exception
                // propagates.
                throw e;
            }
            try {
                response = read(is);
            } finally {
                if (is != null) {
                    is.close();
                }
            }
            Log.e(TAG, "EStream response: [" + response + "]", e);
        }
        return response;
    }
    
    public static void installCache(Context context, String directory, long size)
    {
        try {
            // The cache lives in a subdirectory of the app's cache directory; size is the byte
            // limit handed to HttpResponseCache.
            File httpCacheDir = new File(context.getCacheDir(), directory);
            // Installing makes this cache the default for every HttpURLConnection in the process,
            // consulted when a connection has useCaches enabled.
            HttpResponseCache.install(httpCacheDir, size);
        } catch (IOException e) {
            // A failure is only logged; requests then run uncached rather than failing.
            Log.e(TAG, "HTTP response cache installation failed:" + e);
        }
    }
    
    public static void flushCache() 
    {
        // Does nothing when no cache has been installed; otherwise pending cache writes are pushed
        // to the file system.
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }
    }
    
    public static BitmapFactory.Options getBitmapHeaderFromUrl(String imageUrl) throws Exception {
    	return getBitmapHeaderFromUrl(MediaSettings, imageUrl);
    }
    
    public static BitmapFactory.Options getBitmapHeaderFromUrl(Settings settings, String imageUrl) throws Exception {
        URL connectUrl = new URL(imageUrl);
        HttpURLConnection conn = null;
        try {
            // configure connection
            conn = (HttpURLConnection) connectUrl.openConnection();
			settings.configureConnection(conn);
            InputStream is = conn.getInputStream();
            try {
                BufferedInputStream bis = new BufferedInputStream(is, 8192);
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Bounds-only decoding parses the image header to fill outWidth, outHeight and
                    // outMimeType without allocating pixel memory, so large images can be sized
                    // cheaply.
                    options.inJustDecodeBounds = true;
                    try {
                        // Decoding errors are swallowed so the caller gets an Options object even
                        // for data that is not an image.
                        BitmapFactory.decodeStream(bis, null, options);
                    } catch(Exception e) {
                        // ignore decoding errors
                    }
                    
                    if (options.outMimeType == null) { //workaround for outMimeType
                        // A placeholder replaces a null MIME type so callers can compare or
                        // lower-case it without a null check; isImageContentType("wrong/mime") is
                        // false because that text is not in the whitelist.
                        options.outMimeType = "wrong/mime";
                    }
                    
                    return options;
                } finally {
                    if (bis != null) {
                        bis.close();
                    }
                }
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }    
  
    public static BitmapDrawable getDrawableFromUrl(String imageUrl, final Context context)
    throws Exception {
    	return getDrawableFromUrl(MediaSettings, imageUrl, context);
    }
    
    public static BitmapDrawable getDrawableFromUrl(Settings settings, String imageUrl, final Context context)
        throws Exception {
        URL connectUrl = new URL(imageUrl);
        HttpURLConnection conn = null;
        try {
            // configure connection
            conn = (HttpURLConnection) connectUrl.openConnection();
  			settings.configureConnection(conn);
            // Forces caching on for image downloads whatever the preset says, so repeated images
            // can come from the installed response cache.
            conn.setUseCaches(true);

            InputStream is = conn.getInputStream();
            try {
                BufferedInputStream bis = new BufferedInputStream(is);
                try {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    // For the images, to be sure, that all of them looks like same size, these options are set: 
                    opt.inDither = false;
                    opt.inPreferQualityOverSpeed = false;
                    // Setting input, screen and target density all to the device's dpi, with
                    // inScaled off and inSampleSize 1, decodes at the image's own size: a 100x100
                    // file gives a 100x100 bitmap.
                    opt.inDensity = context.getResources().getDisplayMetrics().densityDpi;
                    opt.inScaled = false;
                    opt.inInputShareable = true;
                    // RGB_565 stores 2 bytes per pixel and drops alpha, halving memory compared
                    // with ARGB_8888; transparent areas lose their transparency.
                    opt.inPreferredConfig = Bitmap.Config.RGB_565;
                    opt.inMutable = false;
                    opt.inSampleSize = 1;
                    opt.inScreenDensity = opt.inDensity;
                    opt.inTargetDensity = opt.inDensity;
                    Bitmap bitmap = BitmapFactory.decodeStream(bis, null, opt);
                    return new BitmapDrawable(context.getResources(), bitmap);
                } finally {
                    bis.close();
                }
            } finally {
                is.close();
            }
        } finally {
            conn.disconnect();
        }
    }
        
    public static String resolveTinyUrl(String tinyUrl) throws Exception {
   		// Starts at iteration 0 with RedirectSettings, whose disabled automatic redirects let each
   		// hop's Location header be seen here.
   		return resolveTinyUrl(RedirectSettings, tinyUrl, 0);
    }
    
    public static String resolveTinyUrl(Settings settings, String tinyUrl) throws Exception {
    	return resolveTinyUrl(settings, tinyUrl, 0);
    }

    private static String resolveTinyUrl(Settings settings, String tinyUrl, Integer iteration) throws Exception {
  		String url = tinyUrl;
    	URL connectUrl = new URL(url);
        HttpURLConnection conn = null;
        // configure connection
        conn = (HttpURLConnection) connectUrl.openConnection();
  		settings.configureConnection(conn);
        try {
            // Only response headers are needed, so connecting is enough and the body is never
            // read.
            conn.connect();
            String redirectedUrl = conn.getHeaderField("Location");
            if(redirectedUrl != null) {
    	       Log.d( TAG, iteration.toString() + "#redirect to url: " + redirectedUrl);
               // Trace: iterations 0, 1 and 2 each recurse on the Location they find; at iteration
               // 3 a further Location is returned as-is without being requested.
               if(iteration < MAX_REDIRECTS) {
            	   url = resolveTinyUrl(settings, redirectedUrl, iteration + 1);
               } else {
            	   url = redirectedUrl;
               }
            } else {
            	// No Location header means this URL is treated as final and returned unchanged.
            	Log.d( TAG, iteration.toString() + "#cannot redirect, going to url: " + url);
            }
        } finally {
            conn.disconnect();
        }
    	return url;
    }
    
    public static String getContentTypeFromUrl(String url) throws Exception {
  		return getContentTypeFromUrl(MediaSettings, url);
    }
    
    public static String getContentTypeFromUrl(Settings settings, String url) throws Exception {
    	URL connectUrl = new URL(url);
        HttpURLConnection conn = null;
        // configure connection
        conn = (HttpURLConnection) connectUrl.openConnection();
  		settings.configureConnection(conn);
        try {
            conn.connect();
            // The header is returned trimmed but otherwise raw, so parameters such as ';
            // charset=UTF-8' stay attached.
            String contentType = conn.getHeaderField("Content-Type");
            if(contentType != null) {
    	       Log.d( TAG, contentType + " for url: '" + url + "'");
    	       return contentType.trim();
            } else {
            	Log.d( TAG,  "cannot retrieve content-type for url: " + url);
            }
        } finally {
            conn.disconnect();
        }
        // Reached when the server sends no Content-Type; callers must handle null before passing
        // the result to isImageContentType, which calls toLowerCase on its argument.
        return null;
    }
    
    public static boolean isImageContentType(String contentType) {
    	// Case-insensitive membership test: 'IMAGE/PNG' lower-cases to 'image/png' and is found,
    	// while 'image/png; charset=x' is not a substring of the list and gives false.
    	return IMAGE_CONTENT_TYPE_WHITELIST.contains(contentType.toLowerCase());
    }
    
    /*
     * Get direct media from some knowing service like twitpic, youtube etc
     * If none found return null.
     */
	public static String getDirectMediaFromUrl(String sourceUrl) {
        // Direct image links, judged only by a lowercase extension at the very end, are returned
        // as they are; '.JPG' or a query after the extension does not match.
        if ((sourceUrl != null) && (sourceUrl.endsWith(".jpg") || sourceUrl.endsWith(".jpeg") || sourceUrl.endsWith(".png") || sourceUrl.endsWith(".bmp"))) {
            return new String(sourceUrl);
        } else if ((sourceUrl != null) && sourceUrl.startsWith("http://twitpic.com/")) {
            // For this host prefix, the path after it becomes the media id and is placed under a
            // fixed large-image path.
            String idMedia = sourceUrl.substring(new String("http://twitpic.com/").length());
            String mediaUrl = new String("http://twitpic.com/show/large/" + idMedia);
            Log.d("twitpic", "image:" + mediaUrl);
            return mediaUrl;
        } else if ((sourceUrl != null) && sourceUrl.startsWith("http://yfrog.com")) {
            // For this host, a size suffix is appended to the whole URL.
            return new String(sourceUrl + ":medium");
        } else if ((sourceUrl != null) && sourceUrl.startsWith("http://www.youtube.com/")) {
            // For the video host, the id is the text after the first 'v=' up to the next '&' or
            // the end: '...watch?v=abc&t=5' yields 'abc', and a thumbnail URL is built from it.
            int posVideoIdStart = sourceUrl.indexOf("v=");
            // After the prefix check 'v=' cannot sit at index 0, so this test only filters out a
            // missing 'v='.
            if (posVideoIdStart > 0) {
                int posVideoIdEnd = sourceUrl.indexOf("&", posVideoIdStart);
                if (posVideoIdEnd == -1) {
                    posVideoIdEnd = sourceUrl.length();
                }
                if (posVideoIdEnd > posVideoIdStart) {
                    String idMedia = sourceUrl.substring(posVideoIdStart + new String("v=").length(), posVideoIdEnd);
                    if (idMedia != null) {
                        return new String("http://img.youtube.com/vi/" + idMedia + "/0.jpg");
                    }
                }
            }
        }

		// Anything else, including null, an https URL or a video URL without 'v=', yields null.
		return null;

	}
	
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Only the Wi-Fi and mobile network types are checked; one of them must report both
        // available and connected, and a missing mobile interface counts as not connected.
        if (((wifiInfo.isAvailable()) && (wifiInfo.isConnected()))
                || ((mobileInfo != null) && (mobileInfo.isAvailable()) && (mobileInfo.isConnected()))) {
            return true;
        }
        return false;
    }
}
