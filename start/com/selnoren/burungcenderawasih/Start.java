/*
 * Launches the app's screen under Robolectric with every audio file lasting 500 ms and the audio
 * service bound, then prints the toolbar title, each playlist row's title and description, and
 * which player controls are visible.
 */
package com.selnoren.burungcenderawasih;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in its host, Robolectric. The application is created from the manifest,
 * the launcher screen is launched to visible, and what the screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * View id names looked up at run time, printed in this order when shown.
	 */
	private static final String[] CONTROLS = {"track_title", "time_current", "seekbar", "time_total", "indicator_shuffle", "prev", "play", "pause", "next", "indicator_repeat"};

	@Test
	public void start() {
		Host.tellMedia(500);
		Host.bindAudioService();
		Audio165784 screen = Robolectric.buildActivity(Audio165784.class).setup().get();
		Host.settle();

		System.out.println("Screen: " + screen.toolbar.getTitle());
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Rows are built straight from the adapter with no recycled view, so every item prints,
		// not only the rows laid out.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("  " + (i + 1) + ". " + ((TextView) row.findViewById(R.id.item_title)).getText()
					+ " - " + ((TextView) row.findViewById(R.id.item_description)).getText());
		}
		StringBuilder shown = new StringBuilder("Controls shown:");
		for (String name : CONTROLS) {
			// The null check skips a name with no view in this screen.
			View control = screen.findViewById(screen.getResources().getIdentifier(name, "id", screen.getPackageName()));
			if (control != null && control.getVisibility() == View.VISIBLE) {
				shown.append(' ').append(name);
			}
		}
		System.out.println(shown);
	}
}
