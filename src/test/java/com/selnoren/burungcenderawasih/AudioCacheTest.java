/*
 * Robolectric tests of the audio cache service and its in-memory store. The service is driven by
 * intents, as the screen drives it, against a LocalServer, and each step waits for the broadcast
 * named for its outcome. They cover download, repeat download, saving and loading the cache file,
 * deletion, failed and cancelled downloads, and the store's status reports and parcel round trip.
 */
package com.selnoren.burungcenderawasih;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Actions are named CACHE + "action." + name and broadcasts CACHE + "broadcast." + name.
	 */
	private static final String CACHE = "com.selnoren.burungcenderawasih.AudioCache.";
	private static final String EXTRA = "com.selnoren.burungcenderawasih.extra.";
	/**
	 * The server sends this body as the song, and the cached file must hold exactly these bytes.
	 */
	private static final String SONG = "ID3 kicau kicau kicau";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The intents started through app reach this instance, as the statuses recorded by its
	 * listener show.
	 */
	private final AudioCacheService cache = Host.service(AudioCacheService.class);
	private final List<CacheItem.Status> statuses = new ArrayList<CacheItem.Status>();

	/** Starts the cache service as the screen does and waits for its broadcast of that name. */
	private Intent send(String action, String uri, String broadcast) {
		// The count is taken before starting the service, so the wait is met only by a broadcast
		// sent afterwards.
		int before = ScreenTest.broadcastsSent();
		// The uri is sent both as FROM_URI and as FILENAME, so the same helper serves uri actions
		// and the cache-file actions, which pass a file name.
		app.startService(new Intent(CACHE + "action." + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "FILENAME", uri));
		return ScreenTest.awaitBroadcast(before, (CACHE + "broadcast." + broadcast)::equals);
	}

	@Test
	public void downloadDeleteSaveAndLoadTheCache() throws IOException {
		// The listener is set before the download, so QUEUED is recorded as well.
		cache.setListener((uri, status) -> statuses.add(status));
		try (LocalServer server = new LocalServer().serve("/kicau.mp3", 200, "audio/mpeg", SONG)) {
			String uri = server.url("/kicau.mp3");
			Intent downloaded = send("DOWNLOAD", uri, "DOWNLOADED");
			assertEquals(Arrays.asList(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED), statuses);
			File file = new File(cache.getPath(uri));
			assertEquals(file.getPath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
			// Downloads land in the "audio" folder under the external cache directory.
			assertEquals(new File(app.getExternalCacheDir(), "audio"), file.getParentFile());
			assertEquals(SONG, new String(Files.readAllBytes(file.toPath())));
			assertTrue(cache.isCached(uri));

			// A second download of a cached uri answers ALREADY_IN_CACHE with the same path.
			assertEquals(file.getPath(), send("DOWNLOAD", uri, "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));

			cache.setPosition(uri, 4200);
			send("SAVE_CACHE", "birds_cache.dat", "SAVED");
			// A fresh service instance that loads the file shows the entry was kept in the file,
			// not only in memory.
			AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
			// onStartCommand is called directly, and loading finishes later, so the next line
			// waits for the entry.
			next.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "birds_cache.dat"), 0, 1);
			assertTrue(Host.waitFor(() -> next.contains(uri)));
			// A loaded entry reports READY rather than DOWNLOADED.
			assertEquals(CacheItem.Status.READY, next.getStatus(uri));
			assertEquals(file.getPath(), next.getPath(uri));
			assertEquals(4200, next.getItem(uri).position);
			assertEquals("birds_cache.dat", next.loadedFileName);

			cache.setPosition(uri, 4300);
			cache.saveCache("birds_cache.dat");
			cache.loadCache("birds_cache.dat");
			assertEquals(1, shadowOf(app).getAllStartedServices().size());
			ScreenTest.awaitBroadcast(ScreenTest.broadcastsSent(), (CACHE + "broadcast.LOADED")::equals);
			// 4300 rather than 4200 shows that the load read the file written just before it.
			assertEquals(4300, cache.getItem(uri).position);

			send("DELETE", uri, "DELETED");
			assertFalse(file.exists());
			assertFalse(cache.isCached(uri));
		}
	}

	@Test
	public void downloadsThatFailOrAreCancelledLeaveNoFile() throws Exception {
		// Holds the slow response mid-body, so the cancel arrives while the download is
		// DOWNLOADING.
		CountDownLatch release = new CountDownLatch(1);
		try (LocalServer server = new LocalServer().serve("/page", 200, "text/html; charset=utf-8", "<html></html>")
				.serve("/gone.mp3", 404, "audio/mpeg", "")
				.serve("/slow.mp3", exchange -> {
					exchange.sendResponseHeaders(200, 0);
					// The first 8192 bytes are flushed so the download starts, then the handler
					// blocks until the latch is released.
					exchange.getResponseBody().write(new byte[8192]);
					exchange.getResponseBody().flush();
					try {
						release.await();
						exchange.getResponseBody().write(new byte[8192]);
					} catch (InterruptedException | IOException e) {
						// Restores the interrupt flag that await clears.
						Thread.currentThread().interrupt();
					}
					exchange.close();
				})) {
			// A 200 answer typed as an HTML page and a 404 both end in ERROR, leaving neither the
			// file nor its ".part" file.
			for (String path : new String[]{"/page", "/gone.mp3"}) {
				String uri = server.url(path);
				send("DOWNLOAD", uri, "ERROR");
				assertEquals(CacheItem.Status.ERROR, cache.getStatus(uri));
				assertFalse(new File(cache.getPath(uri)).exists());
				assertFalse(new File(cache.getPath(uri) + ".part").exists());
			}

			String uri = server.url("/slow.mp3");
			app.startService(new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
			assertTrue(Host.waitFor(() -> cache.getStatus(uri) == CacheItem.Status.DOWNLOADING));
			// The cancel goes to the FileDownloader service, not the cache service.
			app.startService(new Intent("com.selnoren.burungcenderawasih.FileDownloader.action.CANCEL", null, app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri));
			// Lets the cancel be handled before the rest of the body is released.
			Host.settle();
			release.countDown();
			assertTrue(Host.waitFor(() -> cache.getStatus(uri) == CacheItem.Status.CANCELLED));
			assertFalse(new File(cache.getPath(uri)).exists());
			assertFalse(new File(cache.getPath(uri) + ".part").exists());
		}
	}

	@Test
	public void theStoreAddsItemsOnWriteAndTellsStatusChanges() {
		// The store is used on its own, without the service.
		AudioCacheMap store = new AudioCacheMap();
		store.setListener((uri, status) -> statuses.add(status));
		assertFalse(store.contains("http://x/a.mp3"));
		assertSame(CacheItem.Status.NONE, store.getStatus("http://x/a.mp3"));
		assertEquals("", store.getFileName("http://x/a.mp3"));
		// Checking contains again shows that reading an unknown uri does not add it; only writes
		// add entries.
		assertFalse(store.contains("http://x/a.mp3"));

		store.setStatus("http://x/a.mp3", CacheItem.Status.QUEUED);
		// Setting the same status twice is reported once, as the expected list shows.
		store.setStatus("http://x/a.mp3", CacheItem.Status.QUEUED);
		store.setProgressAndStatus("http://x/a.mp3", 40, CacheItem.Status.DOWNLOADING);
		assertEquals(Arrays.asList(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING), statuses);
		assertFalse(store.isCached("http://x/a.mp3"));
		// isCached turns true only through setDownloaded, not through a DOWNLOADING status.
		store.setDownloaded("http://x/a.mp3", true);
		assertTrue(store.isCached("http://x/a.mp3"));

		// The generated path lies inside the cache directory, keeps ".mp3" with the query dropped,
		// and differs for another host with the same file name.
		String path = store.generatePath("http://x/a.mp3?v=1");
		assertTrue(path.startsWith(store.getCacheDirectory() + "/"));
		assertTrue(path.endsWith(".mp3"));
		assertFalse(path.equals(store.generatePath("http://y/a.mp3?v=1")));
		store.setPath("http://x/a.mp3", path);
		assertEquals(new File(path).getName(), store.getFileName("http://x/a.mp3"));

		Parcel parcel = Parcel.obtain();
		store.writeToParcel(parcel, 0);
		// Rewinds the parcel so the copy reads from the start.
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// The copy keeps the path, progress, downloaded flag and status.
		assertEquals(path, copy.getPath("http://x/a.mp3"));
		assertEquals(40, copy.getItem("http://x/a.mp3").progress);
		assertTrue(copy.isCached("http://x/a.mp3"));
		assertEquals(CacheItem.Status.DOWNLOADING, copy.getStatus("http://x/a.mp3"));
	}
}
