/*
 * Runs AsyncImageDownloader against a LocalServer, with ServiceHost delivering the downloader
 * services that the implicit intents start. The listener appends each answer to mAnswers, and
 * every test waits on runUntil until an answer or a state it needs appears. The tests cover a
 * plain fetch and its cache file, a url with the permanent- prefix answered from cache once the
 * server stops, crop and resize url decorations, a refused connection, a 404, a blocking download
 * that succeeds on a retry, and a sticky restart with no intent.
 */
package com.tellerix.android.commons.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.tellerix.android.commons.ServiceHost;
import com.tellerix.android.commons.ShadowPreLollipopContextImpl;
import com.tellerix.commons.R;
import com.tellerix.localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * URLs asked through AsyncImageDownloader travel as implicit intents to the manifest's
 * downloader services, are fetched from the local server, cached, served by the cache provider
 * and come back to the listener as images.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPreLollipopContextImpl.class)
public class ImageDownloadTest {

	private Application mApp;
	private LocalServer mServer;
	private ServiceHost mHost;
	private AsyncImageDownloader mDownloader;
	/**
	 * Each entry is the url, the caller's drawable reference and the success flag, read back by
	 * index 0, 1 and 2.
	 */
	private final List<Object[]> mAnswers = new ArrayList<Object[]>();

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		mServer = LocalServer.start();
		mHost = new ServiceHost(mApp);
		mDownloader = new AsyncImageDownloader(new Downloader(mApp.getString(R.string.image_downloader_authority)),
				new AsyncImageDownloader.ImageDownloadListener() {
					@Override
					public void downloadComplete(String url, AtomicReference<Drawable> drawable, boolean isSuccessfull) {
						mAnswers.add(new Object[] { url, drawable, isSuccessfull });
					}
				}, null, "resizer");
		mDownloader.onCreate(mApp);
		mDownloader.onResume(mApp);
	}

	@After
	public void tearDown() {
		// Torn down in reverse order of setUp: downloader, hosted services, then server.
		mDownloader.onDestroy(mApp);
		mHost.destroyAll();
		mServer.stop();
	}

	@Test
	public void downloadIsCachedAndTheCallerGetsTheImage() throws Exception {
		String url = mServer.url() + "/pictures/beach-40x30.jpg";
		AtomicReference<Drawable> ref = new AtomicReference<Drawable>();
		mDownloader.startAsyncDownload(mApp, url, ref);
		// Waits up to 20 s of real time while the host keeps delivering started services and
		// firing alarms.
		mHost.runUntil(() -> !mAnswers.isEmpty(), 20000);

		assertEquals(url, mAnswers.get(0)[0]);
		assertSame(ref, mAnswers.get(0)[1]);
		assertEquals(true, mAnswers.get(0)[2]);
		assertSize(40, 30, ref.get());
		// The cache sits in a downloader folder under the app cache dir; one fetch leaves exactly
		// one file there.
		File[] cached = new File(mApp.getCacheDir(), "downloader").listFiles();
		assertEquals(1, cached.length);
	}

	@Test
	public void permanentUrlIsFetchedWithoutItsPrefixAndLaterServedFromTheCache() throws Exception {
		// The prefix stays in the url the listener reports, checked below, though the server is
		// fetched without it.
		String url = "permanent-" + mServer.url() + "/pictures/avatar-32x32.jpg";
		mDownloader.startAsyncDownload(mApp, url, new AtomicReference<Drawable>());
		mHost.runUntil(() -> !mAnswers.isEmpty(), 20000);
		assertEquals(true, mAnswers.get(0)[2]);

		// with the server gone, the cached copy answers
		mServer.stop();
		AtomicReference<Drawable> again = new AtomicReference<Drawable>();
		mDownloader.startAsyncDownload(mApp, url, again);
		// The server no longer answers, so this second success can only come from the cached copy.
		mHost.runUntil(() -> mAnswers.size() == 2, 20000);
		assertEquals(url, mAnswers.get(1)[0]);
		assertEquals(true, mAnswers.get(1)[2]);
		assertSize(32, 32, again.get());
	}

	@Test
	public void cropGivesTheImageWithoutItsBorders() throws Exception {
		// the server draws a lighter band across the middle third of a plain picture
		AtomicReference<Drawable> ref = new AtomicReference<Drawable>();
		// decorateUrl wraps the plain URL; the band covers the middle third of the 60-pixel
		// height, so the crop is 90x20.
		mDownloader.startAsyncDownload(mApp, ImageCropDecorator.decorateUrl(mServer.url() + "/pictures/band-90x60.png"), ref);
		mHost.runUntil(() -> !mAnswers.isEmpty(), 20000);

		assertEquals(true, mAnswers.get(0)[2]);
		assertSize(90, 20, ref.get());
		// the crop reaches the last row and column
		Bitmap bitmap = ((BitmapDrawable) ref.get()).getBitmap();
		// For a 90x20 bitmap, (89, 19) is the bottom-right pixel, matched against the top-left
		// one.
		assertEquals(bitmap.getPixel(0, 0), bitmap.getPixel(89, 19));
	}

	@Test
	public void resizeGivesTheAskedSize() throws Exception {
		// The decorated url is what the listener reports; the 80x60 source comes back at 20x15, a
		// quarter on each side.
		String url = ImageSizeOption.exactly(20, 15).decorateUrl(mServer.url() + "/pictures/beach-80x60.jpg");
		AtomicReference<Drawable> ref = new AtomicReference<Drawable>();
		mDownloader.startAsyncDownload(mApp, url, ref);
		mHost.runUntil(() -> !mAnswers.isEmpty(), 20000);

		assertEquals(url, mAnswers.get(0)[0]);
		assertEquals(true, mAnswers.get(0)[2]);
		assertSize(20, 15, ref.get());
	}

	@Test
	public void failedDownloadIsAnsweredAsFailure() throws Exception {
		int closedPort;
		// Binding to port 0 gets a free port, and closing the socket at once leaves a port where
		// nothing listens, so the fetch is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		String url = "http://127.0.0.1:" + closedPort + "/pictures/gone.jpg";
		AtomicReference<Drawable> ref = new AtomicReference<Drawable>();
		mDownloader.startAsyncDownload(mApp, url, ref);
		mHost.runUntil(() -> !mAnswers.isEmpty(), 20000);

		assertEquals(url, mAnswers.get(0)[0]);
		assertSame(ref, mAnswers.get(0)[1]);
		assertEquals(false, mAnswers.get(0)[2]);
		assertNull(ref.get());
		// A failure leaves the caller's reference empty and never creates the cache folder.
		assertFalse(new File(mApp.getCacheDir(), "downloader").exists());
	}

	@Test
	public void notFoundIsAnsweredAsFailureAndNotCached() throws Exception {
		// the server answers 404 for a picture without a name
		String url = mServer.url() + "/pictures/";
		AtomicReference<Drawable> ref = new AtomicReference<Drawable>();
		mDownloader.startAsyncDownload(mApp, url, ref);
		mHost.runUntil(() -> !mAnswers.isEmpty(), 20000);

		assertEquals(false, mAnswers.get(0)[2]);
		// A 404 answer is not written to the cache either.
		assertFalse(new File(mApp.getCacheDir(), "downloader").exists());
	}

	@Test
	public void blockingDownloadWaitsForTheRetryAfterAFailure() throws Exception {
		// only the blocking download listens; the first attempt finds the server down, a retry
		// finds it up again
		mDownloader.onPause(mApp);
		String url = mServer.url() + "/pictures/beach-40x30.jpg";
		mServer.stop();
		// A separate Downloader with the same authority supplies the intent filter; the receiver
		// flags the first broadcast, which follows the attempt that finds the server down.
		Downloader downloader = new Downloader(mApp.getString(R.string.image_downloader_authority));
		AtomicBoolean failed = new AtomicBoolean();
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				failed.set(true);
			}
		}, downloader.createIntentFilter());
		AtomicReference<Uri[]> uris = new AtomicReference<Uri[]>();
		// The blocking call runs on its own thread, since it waits while this thread's runUntil
		// delivers the services and fires the retry alarm.
		new Thread(() -> uris.set(downloader.startBlockingDownload(mApp, 20000, new String[] { url }, 1000, 1000, 1000))).start();
		mHost.runUntil(failed::get, 20000);
		// Restarted only once the failure is seen, so the first attempt fails and a retry
		// succeeds.
		mServer = LocalServer.start();
		mHost.runUntil(() -> uris.get() != null, 20000);

		// A non-null first uri shows the blocking call returned a uri for the url.
		assertNotNull(uris.get()[0]);
	}

	@Test
	public void stickyRestartWithoutAnIntentStopsQuietly() {
		DownloaderService service = Robolectric.buildService(DownloaderService.class).create().get();
		// A null intent is what the system passes when it restarts a sticky service; the call
		// returns START_STICKY instead of throwing.
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
	}

	private static void assertSize(int width, int height, Drawable drawable) {
		assertTrue(drawable instanceof BitmapDrawable);
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		assertEquals(width, bitmap.getWidth());
		assertEquals(height, bitmap.getHeight());
	}
}
