/*
 * Checks the player screen on a narrow 320dp by 470dp display, where only a few rows fit. The
 * go-to-current-track menu item must scroll the list so the playing row is in view, and must show
 * a toast when nothing is playing. Every transport control must sit wholly inside the window, with
 * its image drawn at an even scale of at least three quarters.
 */
package com.selnoren.burungcenderawasih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The player screen at the default size, 320dp wide, where only a few rows fit. */
@Config(qualifiers = "w320dp-h470dp")
public class DefaultSizeScreenTest extends ScreenTest {

	/**
	 * Scrolls the list to scrollFrom, uses the menu item, then requires position to lie between
	 * the first and last visible rows. An unchanged toast count shows the action found a current
	 * track and raised no message.
	 */
	private void gotoCurrentTrackShows(int position, int scrollFrom) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.setSelection(scrollFrom);
		row(scrollFrom);
		int toasts = ShadowToast.shownToastCount();
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		row(position);
		assertTrue(list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void gotoCurrentTrackBringsThePlayingRowIntoView() {
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		// Before anything plays there is no current track, so the action only shows this toast.
		assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

		click(R.id.play);
		// Play then prev lands on index 5, the last of the six tracks, so the list has to scroll
		// down from row 0 to row 5.
		click(R.id.prev);
		assertEquals(5, service.getPlaylist().currentIndex());
		gotoCurrentTrackShows(5, 0);
		// Two nexts from index 5 wrap round to 0 and then 1. Starting the scroll from row 5 makes
		// the action move the list back up.
		click(R.id.next);
		click(R.id.next);
		gotoCurrentTrackShows(1, 5);
	}

	@Test
	public void everyControlFitsTheRowWithItsWordReadable() {
		int screenWidth = screen.getWindow().getDecorView().getWidth();
		for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.next, R.id.indicator_repeat}) {
			ImageView button = (ImageView) screen.findViewById(id);
			int[] at = new int[2];
			button.getLocationInWindow(at);
			// Each button must start at or after the left edge, have some width and end within the
			// decor view's width.
			assertTrue(at[0] >= 0 && button.getWidth() > 0 && at[0] + button.getWidth() <= screenWidth);
			float[] scale = new float[9];
			button.getImageMatrix().getValues(scale);
			// Equal X and Y scale in the image matrix means the icon keeps its aspect ratio. A
			// scale of 0.75 or more keeps its word readable.
			assertEquals(scale[Matrix.MSCALE_X], scale[Matrix.MSCALE_Y], 0.001);
			assertTrue(scale[Matrix.MSCALE_X] >= 0.75f);
		}
		// Tapping the repeat indicator must change the service's repeat mode, so the button works
		// as well as fits.
		Playlist.RepeatMode before = service.getRepeatMode();
		click(R.id.indicator_repeat);
		assertNotEquals(before, service.getRepeatMode());
	}
}
