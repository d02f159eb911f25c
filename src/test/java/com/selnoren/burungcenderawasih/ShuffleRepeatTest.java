/*
 * Drives repeat and shuffle from the indicator buttons and the options menu, checking the toasts,
 * the repeat icon and the service's modes, then destroys and rebuilds the screen to show that the
 * menu and icon come back matching the service's modes.
 */
package com.selnoren.burungcenderawasih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class ShuffleRepeatTest extends ScreenTest {

	/**
	 * The drawable resource the repeat indicator was last given, which tells the repeat-one icon
	 * from the repeat-all one.
	 */
	private int repeatIcon(Audio165784 screen) {
		return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Lets queued frames run, then prepares the toolbar's menu by hand so its checked items match
	 * the current modes.
	 */
	private Menu optionsMenu(Audio165784 screen) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Menu menu = screen.toolbar.getMenu();
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void modesAreSetByTheButtonsAndMenuAndKeptAcrossStarts() {
		// Each click steps repeat on: off to one track, then to all tracks, then back to off.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon(screen));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon(screen));
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		Playlist playlist = service.getPlaylist();
		int first = playlist.shuffleOrder.get(0);
		// With shuffle on, playing the first shuffled row and waiting 5100 ms, past the 5000 ms
		// each file lasts under launch's tellMedia, ends that track, so the next entry of
		// shuffleOrder becomes current.
		row(first).performClick();
		Host.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
		Host.settle();
		assertEquals((int) playlist.shuffleOrder.get(1), playlist.currentIndex());

		Menu menu = optionsMenu(screen);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		// The button turns shuffle back on after the menu turned it off, so the rebuilt screen
		// must show shuffle on.
		click(R.id.indicator_shuffle);

		controller.pause().stop().destroy();
		// Host keeps one AudioService per application, so the new screen binds the same service
		// and its modes.
		Audio165784 restarted = Robolectric.buildActivity(Audio165784.class).setup().get();
		Host.settle();
		menu = optionsMenu(restarted);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon(restarted));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
	}
}
