/*
 * Checks what a share sends: the screen's title before any track is picked, then a picked track's
 * title and file name, with artist and year in parentheses once metadata is set.
 */
package com.selnoren.burungcenderawasih;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class ShareTest extends ScreenTest {

	/**
	 * Each share must start an ACTION_SEND of text/plain, and the shared words are its EXTRA_TEXT.
	 */
	private String shared() {
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareSaysWhatIsListenedTo() {
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Suara Burung Cenderawasih", shared());

		// Clicking row 2 picks that asset, so the next share names it and its file.
		row(2).performClick();
		Host.settle();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Cenderawasih Botak cenderawasih_botak.wav", shared());

		Playlist playlist = PlaylistTest.playlist("Audio165784/playlist_638393_643747_165784", "song.wav");
		AudioItem song = playlist.itemAt(0);
		song.title = "Song";
		song.artist = "Artist";
		song.year = "2000";
		showPlaylist(playlist);
		contextMenu(0, "Share");
		assertEquals("Listening to Song (Artist, 2000) song.wav", shared());
	}
}
