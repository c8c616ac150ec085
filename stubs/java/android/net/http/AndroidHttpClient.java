/*
 * Stand-in for android.net.http.AndroidHttpClient, which Android removed in API 23 and which is
 * therefore missing from the android-all jar the app builds against. It hands on to Apache
 * httpclient 4.5 with what the platform class set up: a connection pool shared by threads,
 * 60 s timeouts, no redirects unless the caller turns them on, and the given User-Agent.
 * Only the members the app calls.
 */
package android.net.http;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.client.params.HttpClientParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends DefaultHttpClient {

	private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

	private AndroidHttpClient(PoolingClientConnectionManager connectionManager, HttpParams params) {
		super(connectionManager, params);
	}

	public static AndroidHttpClient newInstance(String userAgent, Context context) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpClientParams.setRedirecting(params, false);
		HttpProtocolParams.setUserAgent(params, userAgent);
		return new AndroidHttpClient(new PoolingClientConnectionManager(), params);
	}
}
