/*
 * Opens the track info dialog from a row's context menu and reads its fields: metadata the host
 * tells for an asset, title and description for a file that can't be opened, and a stream server's
 * status page for a live item. Live items point at a local server whose /7.html is the status
 * page; a blocked handler lets the test cancel the progress dialog mid-load. Status-page parsing
 * is also checked directly.
 */
package com.selnoren.burungcenderawasih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class TrackInfoTest extends ScreenTest {
	/**
	 * As the live-stream test traces it: 3 listeners, online flag 1, peak 9, max 100, 5 unique,
	 * bitrate 128 kbps, then the song now playing.
	 */
	private static final String STATUS_PAGE = "<html><body>3,1,9,100,5,128,Kicau Pagi</body></html>";

	/** The track info dialog once it shows. */
	private View trackInfo() {
		// A progress dialog may show first while the info loads, so this waits for a dialog that
		// has the info layout's title field.
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	private static String text(View dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// A hidden field reads as null, so asserting null checks that the dialog left it out.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/**
	 * Makes the base playlist current, appends a live item with the stream uri and shows the
	 * playlist again so the rows include it; the tests open it as row 0.
	 */
	private void showLiveStream(String uri) {
		showPlaylist(PlaylistTest.playlist("Audio165784/playlist_638393_643747_165784"));
		Playlist playlist = Audio165784_PlaylistManager.getCurrentPlaylist();
		playlist.items.add(new AudioItem("Radio Burung", "Siaran langsung", uri, "live"));
		showPlaylist(playlist);
	}

	@Test
	public void trackInfoShowsTheAssetsMetadata() throws IOException {
		// Metadata is keyed by the asset's offset in the package, so it must be told before the
		// dialog reads it.
		Host.tellMetadata("Audio165784/cenderawasih_merah.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Paradisaea rubra");
		Host.tellMetadata("Audio165784/cenderawasih_merah.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Suara Papua");
		Host.tellMetadata("Audio165784/cenderawasih_merah.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
		contextMenu(1, "Track info");
		View info = trackInfo();
		assertEquals("Cenderawasih Merah", text(info, R.id.title_text));
		assertEquals("Paradisaea rubra", text(info, R.id.artist_text));
		assertEquals("Suara Papua", text(info, R.id.album_text));
		assertEquals("2017", text(info, R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
	}

	@Test
	public void theInfoBeingFetchedShowsOnceTheScreenIsRecreatedWhileThePlaylistLoads() throws IOException {
		Host.tellMetadata("Audio165784/cenderawasih_merah.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Paradisaea rubra");
		// Picks Track info without settling, so the load is still under way when the state is
		// saved.
		pickFromContextMenu(1, "Track info");
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		// The progress dialog as Android saves a shown managed dialog, which Robolectric's showDialog leaves out.
		Bundle dialogs = new Bundle();
		dialogs.putIntArray("android:savedDialogIds", new int[]{3});
		dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
		saved.putBundle("android:savedDialogs", dialogs);
		controller.pause().stop().destroy();
		// Marks the playlist manager's status as loading before the new screen starts, so it comes
		// up while the playlist loads.
		screen.getSharedPreferences("com.selnoren.burungcenderawasih.Audio165784.PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
		Robolectric.buildActivity(Audio165784.class).setup(saved);
		View info = trackInfo();
		assertEquals("Cenderawasih Merah", text(info, R.id.title_text));
		assertEquals("Paradisaea rubra", text(info, R.id.artist_text));
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsTitleAndDescription() {
		// A name with no asset behind it: title and description fall back to the file name and the
		// artist stays hidden.
		showPlaylist(PlaylistTest.playlist("Audio165784/playlist_638393_643747_165784", "missing.wav"));
		contextMenu(0, "Track info");
		View info = trackInfo();
		assertEquals("missing.wav", text(info, R.id.title_text));
		assertEquals("missing.wav", text(info, R.id.description_text));
		assertEquals(null, text(info, R.id.artist_text));
	}

	@Test
	public void aLiveStreamShowsItsServersStatus() throws IOException {
		try (LocalServer server = new LocalServer().serve("/7.html", 200, "text/html", STATUS_PAGE)) {
			showLiveStream(server.url("/;stream.mp3"));
			contextMenu(0, "Track info");
			View info = trackInfo();
			// The title adds the status page's song after a blank line.
			assertEquals("Radio Burung\n\nKicau Pagi", text(info, R.id.title_text));
			assertEquals("Online\nListeners: 3 (5 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
			assertEquals("Siaran langsung", text(info, R.id.description_text));
		}
	}

	@Test
	public void aStreamWhosePageIsBadShowsTheTitleAlone() throws IOException {
		// A page without the seven fields leaves the status section hidden.
		try (LocalServer server = new LocalServer().serve("/7.html", 200, "text/html", "<html><body>Not found</body></html>")) {
			showLiveStream(server.url("/stream"));
			contextMenu(0, "Track info");
			View info = trackInfo();
			assertEquals("Radio Burung", text(info, R.id.title_text));
			assertEquals(null, text(info, R.id.shoutcast_text));
		}
	}

	@Test
	public void cancellingTheProgressStopsTheLoad() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		AtomicBoolean answered = new AtomicBoolean();
		// The handler blocks until released, so the load is still running when the progress is
		// cancelled.
		try (LocalServer server = new LocalServer().serve("/7.html", exchange -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] page = STATUS_PAGE.getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
			answered.set(true);
		})) {
			showLiveStream(server.url("/stream"));
			contextMenu(0, "Track info");
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ProgressDialog);
			progress.cancel();
			release.countDown();
			// Once the server has answered, the sleep and settle give the loader time to finish
			// and post its result; the latest dialog must still be the cancelled progress, with no
			// info dialog after it.
			assertTrue(Host.waitFor(answered::get));
			Thread.sleep(200);
			Host.settle();
			assertSame(progress, ShadowDialog.getLatestDialog());
			assertFalse(progress.isShowing());
		}
	}

	@Test
	public void statusPagesThatCannotBeReadGiveAnEmptyResult() throws IOException {
		// Fields may carry spaces, and commas after the sixth field stay in the song title.
		LoadResult result = ShoutcastInfoLoader.parse("<html><body>\n3, 0 ,9,100,5,64,Lagu, dengan koma\n</body></html>");
		assertEquals(0, result.online);
		assertEquals(64, result.bitrate);
		assertEquals("Lagu, dengan koma", result.getNowPlaying());
		// Fewer than seven fields, or a count that is not a number, gives the shared empty result.
		assertSame(LoadResult.empty(), ShoutcastInfoLoader.parse("3,1,9,100,5,128"));
		assertSame(LoadResult.empty(), ShoutcastInfoLoader.parse("3,1,nine,100,5,128,Song"));
		try (LocalServer server = new LocalServer().serve("/7.html", 500, "text/html", STATUS_PAGE)) {
			// Called on the test thread, against a status page answered with HTTP 500.
			assertSame(LoadResult.empty(), new ShoutcastInfoLoader(null).doInBackground(server.url("/")));
		}
	}
}
