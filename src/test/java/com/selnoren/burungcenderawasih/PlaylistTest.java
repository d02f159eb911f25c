/*
 * Checks Playlist's stepping rules and how AudioService follows them. The playlist helper builds
 * playlists whose uris also serve as titles and descriptions. walk records each index that advance
 * reaches, until advance refuses or the steps run out. Tests cover repeat modes for automatic and
 * manual advance, following and reversing the shuffle order, and indexes outside the playlist.
 * They also cover the service moving on as media ends, and stopping with an error broadcast when a
 * track cannot be opened.
 */
package com.selnoren.burungcenderawasih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playlist's play order and the service's stepping through it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * The id's part before the slash becomes the folder. Each uri also serves as its title and
	 * description, and every type is audio.
	 */
	static Playlist playlist(String id, String... uris) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "test");
		String[] types = new String[uris.length];
		Arrays.fill(types, "audio");
		expander.setTracks(uris, uris, uris, types);
		return expander.build();
	}

	private static List<Integer> walk(Playlist playlist, Playlist.AdvanceType type, int steps) {
		List<Integer> indexes = new ArrayList<Integer>();
		// Stops at the first advance that returns false, so the list can be shorter than steps.
		for (int i = 0; i < steps && playlist.advance(type); i++) {
			indexes.add(playlist.currentIndex());
		}
		return indexes;
	}

	@Test
	public void advanceFollowsTheRepeatMode() {
		Playlist playlist = playlist("A/1", "a", "b", "c");
		// With repeat off, automatic advance from the start visits 0, 1 and 2, then refuses and
		// leaves the index at 2.
		assertEquals(Arrays.asList(0, 1, 2), walk(playlist, Playlist.AdvanceType.AUTOMATIC, 5));
		assertEquals(2, playlist.currentIndex());

		playlist.setCurrentIndex(1);
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats the current track on automatic advance, but manual advance still moves
		// on and wraps, from 1 to 2 to 0.
		assertEquals(Arrays.asList(1, 1), walk(playlist, Playlist.AdvanceType.AUTOMATIC, 2));
		assertEquals(Arrays.asList(2, 0), walk(playlist, Playlist.AdvanceType.MANUAL, 2));

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps automatically, so from 0 the walk gives 1, 2, 0.
		assertEquals(Arrays.asList(1, 2, 0), walk(playlist, Playlist.AdvanceType.AUTOMATIC, 3));

		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(2);
		// Manual next from the last track wraps to 0 even with repeat off, and previous from 0
		// wraps to the last track.
		assertEquals(Arrays.asList(0), walk(playlist, Playlist.AdvanceType.MANUAL, 1));
		playlist.setCurrentIndex(0);
		assertTrue(playlist.previous());
		assertEquals(2, playlist.currentIndex());
		// A playlist with no tracks refuses to advance.
		assertFalse(playlist("A/2").advance(Playlist.AdvanceType.MANUAL));
	}

	@Test
	public void shuffleOrderIsFollowedBothWays() {
		Playlist playlist = playlist("A/1", "a", "b", "c", "d", "e");
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		// A copy is taken because the order is matched against the walk and then read backwards.
		List<Integer> order = new ArrayList<Integer>(playlist.shuffleOrder);
		// Ten steps yield exactly the five shuffled indexes, so with repeat off each track plays
		// once.
		assertEquals(order, walk(playlist, Playlist.AdvanceType.AUTOMATIC, 10));
		// previous retraces the shuffle order from the second-to-last entry back to the first.
		for (int i = order.size() - 2; i >= 0; i--) {
			playlist.previous();
			assertEquals(order.get(i), Integer.valueOf(playlist.currentIndex()));
		}
		// After a track is removed and the index reset, a new walk covers four tracks and the
		// shuffle order shrinks to four entries.
		playlist.items.remove(4);
		playlist.setCurrentIndex(-1);
		assertEquals(4, walk(playlist, Playlist.AdvanceType.AUTOMATIC, 10).size());
		assertEquals(4, playlist.shuffleOrder.size());
	}

	@Test
	public void indexesOutsideThePlaylistHaveNoTrack() {
		Playlist playlist = playlist("A/1", "a", "");
		// An index past the end resets to -1. Lookups at -1 or past the end give null.
		playlist.setCurrentIndex(7);
		assertEquals(-1, playlist.currentIndex());
		assertNull(playlist.currentItem());
		assertNull(playlist.itemAt(-1));
		assertNull(playlist.uriAt(2));
		assertTrue(playlist.isPlayableAt(0));
		// An empty uri is not playable.
		assertFalse(playlist.isPlayableAt(1));
		assertEquals("A", playlist.folder);
		// matches goes by id, not tracks: the same id matches with other uris, another id does
		// not, and null does not match.
		assertTrue(playlist.matches(playlist("A/1", "z")));
		assertFalse(playlist.matches(playlist("A/2", "a", "")));
		assertFalse(playlist.matches(null));
	}

	/**
	 * Calls onStartCommand directly with the track index extra, then runs the main looper so the
	 * service's posted work takes place.
	 */
	private static void start(AudioService service, String action, int index) {
		service.onStartCommand(new Intent(action).putExtra("com.selnoren.burungcenderawasih.extra.TRACK_INDEX", index), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void serviceGoesOnAsTheRepeatModeSays() {
		// Host.tellMedia gets 1000 here, and each idle below runs 1100 ms.
		Host.tellMedia(1000);
		AudioService service = Host.service(AudioService.class);
		Playlist playlist = playlist("Audio165784/list", "cenderawasih_merah.wav", "cenderawasih_raja.wav");
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		service.setPlaylist(playlist);
		start(service, service.getPlayAction(), 1);
		assertEquals(AudioService.PlaybackState.Playing, playlist.state);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// With ONE_TRACK, index 1 is still current and playing after the idle.
		assertEquals(1, playlist.currentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// Once the mode is ALL_TRACKS, the last track wraps to index 0 and playback goes on.
		assertEquals(0, playlist.currentIndex());
		assertTrue(service.isPlaying());
		assertEquals(3, service.playIndex);
	}

	@Test
	public void aTrackThatCannotBeOpenedStopsWithAnError() {
		Host.tellMedia(1000);
		AudioService service = Host.service(AudioService.class);
		service.setPlaylist(playlist("Audio165784/list", "missing.wav"));
		start(service, service.getPlayAction(), 0);
		// The track cannot be opened, so the service ends up stopped. The last broadcast is ERROR,
		// naming the file.
		assertTrue(service.isStopped());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent error = sent.get(sent.size() - 1);
		assertEquals("com.selnoren.burungcenderawasih.broadcast.ERROR", error.getAction());
		assertEquals("Unable to play missing.wav", error.getStringExtra("com.selnoren.burungcenderawasih.extra.ERROR_MESSAGE"));
	}
}
