/*
 * Exercises the playlist manager service through intents. Each helper builds an action intent,
 * starts the service from the screen and waits for the named broadcast. Tests cover expanding
 * resource arrays into a playlist that is saved and loaded back field by field, and load and save
 * failures reported in a STATUS extra. They also check that the screen follows what the manager
 * loads, and that PlaylistExpander reads an M3U list served by LocalServer.
 */
package com.selnoren.burungcenderawasih;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class PlaylistManagerTest extends ScreenTest {
	/**
	 * Actions and broadcasts are this prefix plus action. or broadcast. and a name. Extras use the
	 * EXTRA prefix, which has no Audio165784 part.
	 */
	private static final String MANAGER = "com.selnoren.burungcenderawasih.Audio165784.PlaylistManager.";
	private static final String EXTRA = "com.selnoren.burungcenderawasih.PlaylistManager.extra.";
	/**
	 * One day in milliseconds, the greatest age a loaded file may have.
	 */
	private static final long DAY = 86400000L;

	private Intent manager(String action) {
		return new Intent(MANAGER + "action." + action, null, screen, Audio165784_PlaylistManager.class);
	}

	/** Starts the manager and waits for its broadcast of that name, which the screen has had. */
	private Intent send(Intent intent, String broadcast) {
		// The broadcast count is read before the service starts and given to awaitBroadcast as the
		// point to look from.
		int before = broadcastsSent();
		screen.startService(intent);
		return awaitBroadcast(before, (MANAGER + "broadcast." + broadcast)::equals);
	}

	private Intent load(String filename, String broadcast) {
		return send(manager("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY), broadcast);
	}

	/**
	 * Writes the playlist in the PlaylistFile format that the manager reads, so tests can place
	 * files without going through the manager.
	 */
	private static void save(Playlist playlist, File file) throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		new Playlist.PlaylistFile(playlist).write(out);
		out.close();
	}

	@Test
	public void expandSavesAPlaylistThatLoadsBack() throws IOException {
		controller.pause().stop();
		Audio165784_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio165784/list", "Birds").build());
		send(manager("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio165784_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio165784_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio165784_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio165784_track_types)
				.putExtra(EXTRA + "FILENAME", "saved.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), "PLAYLIST_EXPANDED");
		// Saving may finish after the expanded broadcast, so the test polls the stored status
		// until it reads SAVED.
		assertTrue(Host.waitFor(() -> Audio165784_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED));

		// Clearing the current playlist means the checks below can only see what the load read
		// from saved.json.
		Audio165784_PlaylistManager.setCurrentPlaylist(null);
		load("saved.json", "PLAYLIST_LOADED");
		Playlist loaded = Audio165784_PlaylistManager.getCurrentPlaylist();
		Resources res = screen.getResources();
		// Rows are the four fields (uri, title, description, type) and columns are tracks, so each
		// row can be compared in order with its resource array.
		String[][] fields = new String[4][loaded.size()];
		for (int i = 0; i < loaded.size(); i++) {
			AudioItem item = loaded.itemAt(i);
			fields[0][i] = item.uri;
			fields[1][i] = item.title;
			fields[2][i] = item.description;
			fields[3][i] = item.type;
		}
		assertArrayEquals(res.getStringArray(R.array.Audio165784_track_files), fields[0]);
		assertArrayEquals(res.getStringArray(R.array.Audio165784_track_titles), fields[1]);
		assertArrayEquals(res.getStringArray(R.array.Audio165784_track_descriptions), fields[2]);
		assertArrayEquals(res.getStringArray(R.array.Audio165784_track_types), fields[3]);
		assertEquals("Birds", loaded.playlistName);
		// The folder is the part of the playlist id before the slash.
		assertEquals("Audio165784", loaded.folder);
	}

	@Test
	public void loadReportsStaleMissingBadAndUnnamedFiles() throws IOException {
		controller.pause().stop();
		File file = screen.getFileStreamPath("old.json");
		save(PlaylistTest.playlist("Audio165784/list", "a.wav"), file);
		// Backdating the file by two days puts it past the one-day limit, so the load reports
		// STALE.
		file.setLastModified(System.currentTimeMillis() - 2 * DAY);
		Intent stale = load("old.json", "PLAYLIST_NOT_LOADED");
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

		assertEquals("NOT_FOUND", load("missing.json", "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		OutputStream out = new FileOutputStream(screen.getFileStreamPath("bad.json"));
		out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
		out.close();
		// A file that cannot be parsed comes back with the status LOADING.
		assertEquals("LOADING", load("bad.json", "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// LOAD with no filename broadcasts ERROR with the status ERROR_LOADING.
		assertEquals("ERROR_LOADING", send(manager("LOAD"), "ERROR").getStringExtra(EXTRA + "STATUS"));

		Audio165784_PlaylistManager.setCurrentPlaylist(null);
		// Saving with no current playlist broadcasts ERROR and must not create the file.
		assertEquals("ERROR_SAVING", send(manager("SAVE").putExtra(EXTRA + "FILENAME", "none.json"), "ERROR").getStringExtra(EXTRA + "STATUS"));
		assertFalse(screen.getFileStreamPath("none.json").exists());
	}

	@Test
	public void theScreenShowsWhatTheManagerLoadsOrExpands() throws IOException {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Row 1 is playing before the load. After the two-track file is loaded, the list and
		// service hold two tracks, and the service keeps playing with the index still at 1.
		row(1).performClick();
		Host.settle();
		save(PlaylistTest.playlist("Audio165784/playlist_638393_643747_165784", "cenderawasih_raja.wav", "CENDERAWASIH_MERAH.wav"), screen.getFileStreamPath("two.json"));
		load("two.json", "PLAYLIST_LOADED");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, service.getPlaylist().size());
		assertEquals(1, service.getPlaylist().currentIndex());
		assertTrue(service.isPlaying());

		// A failed load makes the screen go back to the six built-in tracks and write them to
		// Audio165784_playlist.json. The test waits for both.
		load("missing.json", "PLAYLIST_NOT_LOADED");
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 6));
		assertTrue(Host.waitFor(() -> screen.getFileStreamPath("Audio165784_playlist.json").exists()));
	}

	@Test
	public void expandingReadsTheTracksOfAnM3uList() throws IOException {
		// The M3U body holds one relative entry with a 12-second length and one absolute stream
		// with length -1.
		try (LocalServer server = new LocalServer().serve("/birds.m3u", 200, "audio/x-mpegurl",
				"#EXTM3U\n#EXTINF:12,Kicau Pagi\nsongs/pagi.mp3\n#EXTINF:-1,Radio Burung\nhttp://radio.test/live\n")) {
			String base = server.url("");
			// Two inputs expand to three tracks: a.wav, then the list's two entries. The relative
			// entry resolves against the list's base URL, takes its title from the EXTINF line and
			// its description from the list's own input. The -1 entry becomes a live source.
			Playlist playlist = new Playlist.PlaylistExpander("Audio165784/list", "Birds")
					.expand(new String[]{"a.wav", base + "/birds.m3u"}, new String[]{"A", "List"}, new String[]{"", "Pagi"}, new String[]{"audio", "playlist"}).build();
			assertEquals(3, playlist.size());
			assertEquals(base + "/songs/pagi.mp3", playlist.uriAt(1));
			assertEquals("Kicau Pagi", playlist.itemAt(1).title);
			assertEquals("Pagi", playlist.itemAt(1).description);
			assertTrue(playlist.itemAt(2).mediaSource.isLive());
			assertFalse(Playlist.isExpandable(screen));

			// No context is registered for gone.m3u, so the server answers 404 and build returns
			// null.
			assertNull(new Playlist.PlaylistExpander("Audio165784/list", "Birds")
					.expand(new String[]{base + "/gone.m3u"}, new String[]{"Gone"}, new String[]{""}, new String[]{"playlist"}).build());
		}
	}
}
