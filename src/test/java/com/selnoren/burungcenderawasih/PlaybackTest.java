/*
 * Drives playback through the screen's controls and checks that the screen and AudioService agree.
 * Tapping a row plays it, pause and play swap buttons and keep the position, and next, prev and
 * the seek bar move the track. Stop clears the title, and with repeat off playback ends after the
 * last track. Time moves only through the main looper's fake clock, so every wait goes through
 * idleFor. One further test covers TimeFormatter's text.
 */
package com.selnoren.burungcenderawasih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

public class PlaybackTest extends ScreenTest {

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Advances fake time by millis, running any main-looper tasks that fall due in it, then calls
	 * Host.settle so the screen catches up.
	 */
	private void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Host.settle();
	}

	@Test
	public void tapPlaysTheTrackAndTheControlsDriveIt() {
		row(1).performClick();
		Host.settle();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Cenderawasih Merah", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		// This track lasts five seconds, so the total reads 0:05 and the seek bar's maximum is
		// 5000 ms.
		assertEquals("0:05", text(R.id.time_total));
		assertEquals(5000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertTrue(row(1).isActivated());
		assertFalse(row(0).isActivated());
		// 2100 ms rather than 2000 leaves a margin, so the clock is surely past two whole seconds.
		idleFor(2100);
		assertEquals("0:02", text(R.id.time_current));

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		// While paused, the current time must change its visibility within 500 ms.
		int visibility = screen.findViewById(R.id.time_current).getVisibility();
		idleFor(500);
		assertNotEquals(visibility, screen.findViewById(R.id.time_current).getVisibility());

		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(1, service.getPlaylist().currentIndex());
		// Resuming keeps the same track and does not rewind below the two seconds already played.
		assertTrue(service.getPosition() >= 2000);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		click(R.id.next);
		assertEquals("Cenderawasih Botak", text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		click(R.id.prev);
		assertEquals("Cenderawasih Merah", service.getTrackTitle());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener as if the user dragged to 3000 ms, then sets the progress to 0
		// without the user flag. After settling, both the service and the bar must read about
		// 3000, so the bar is set again from the service's position.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		seekBar.setProgress(0);
		Host.settle();
		assertEquals(3000, service.getPosition(), 100);
		assertEquals(3000, seekBar.getProgress(), 100);
		assertEquals("0:03", text(R.id.time_current));

		shadowOf(screen).clickMenuItem(R.id.stop);
		Host.settle();
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals("", text(R.id.track_title));
		assertTrue(shown(R.id.play));
	}

	@Test
	public void withAnotherPlaylistInTheServiceNextAndPreviousMoveTheCurrentRow() {
		// The playlist is set straight on the service, not through the screen. Next and prev must
		// still move the activated row, while the service stays stopped and keeps that playlist.
		Playlist other = new Playlist.PlaylistExpander("Other/playlist", "Other").build();
		service.setPlaylist(other);
		click(R.id.next);
		assertTrue(row(0).isActivated());
		click(R.id.next);
		assertTrue(row(1).isActivated());
		assertFalse(row(0).isActivated());
		// Two prevs from row 1 pass row 0 and wrap to row 5.
		click(R.id.prev);
		click(R.id.prev);
		assertTrue(row(5).isActivated());
		assertTrue(service.isStopped());
		assertEquals(other, service.getPlaylist());
	}

	@Test
	public void afterTheLastTrackPlayingStopsWithRepeatOff() {
		row(4).performClick();
		Host.settle();
		// Each 5100 ms idle outlasts a five-second track. The first moves on from row 4 to the
		// last track, and the second ends it.
		idleFor(5100);
		assertEquals("Cenderawasih Belah Rotan", service.getTrackTitle());
		idleFor(5100);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void timesReadMinutesAndSeconds() {
		// Negative times read 0:00 and seconds are cut off, so 59999 gives 0:59. Hours appear only
		// from 3600000 ms up, as in 3723000 giving 1:02:03.
		assertEquals("0:00", TimeFormatter.format(-1));
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("10:05", TimeFormatter.format(605000));
		assertEquals("1:02:03", TimeFormatter.format(3723000));
	}
}
