/*
 * Covers the app shell: start-up wiring and the track list, the About screen opened from the menu
 * and closed by Up, and how AspectRatioImageView sizes itself. The first test matches the list's
 * rows in order to the track-title resource array. The About test checks which info lines show and
 * which views stay gone. The image test measures two views at an exact 300-pixel width, one
 * following its drawable's ratio and one capped through its parent and a width ratio.
 */
package com.selnoren.burungcenderawasih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ScreenFrameTest extends ScreenTest {

	@Test
	public void theAppStartsAndListsItsTracks() {
		// The application instance, its static context, both holder singletons and the network
		// check must all be ready once the screen is up.
		assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
		assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.appContext);
		assertTrue(Injector.Holder.INSTANCE != null && Options.Holder.INSTANCE != null);
		assertTrue(NetworkChecker.isConnected());

		assertEquals("Suara Burung Cenderawasih", screen.toolbar.getTitle());
		assertEquals("Suara Burung Cenderawasih", screen.getActionBar().getTitle());
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		String[] titles = screen.getResources().getStringArray(R.array.Audio165784_track_titles);
		// The list has one child per title, so every row is laid out at once.
		assertEquals(titles.length, list.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.item_title)).getText().toString());
		}
	}

	@Test
	public void aboutOpensFromTheMenuAndUpClosesIt() {
		shadowOf(screen).clickMenuItem(R.id.about);
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(AndromoAboutActivity.class.getName(), open.getComponent().getClassName());

		// Builds the About activity from the captured intent and runs it through setup.
		AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, open).setup().get();
		assertEquals("About Burung Cenderawasih", about.getActionBar().getTitle());
		assertEquals("Version 1.0", text(about, R.id.app_version));
		assertEquals("Developed by Sample Studio", text(about, R.id.app_developer));
		assertEquals("Build 5.0.2/381", text(about, R.id.build_version));
		assertEquals("Copyright © 2017", text(about, R.id.copyright));
		// These views must all be gone.
		for (int id : new int[]{R.id.analytics_notice, R.id.about_andromo, R.id.andromo_logo, R.id.andromo_banner, R.id.custom_text}) {
			assertEquals(View.GONE, about.findViewById(id).getVisibility());
		}

		// Adding the preferences fragment checks that it attaches inside the About activity.
		about.getFragmentManager().beginTransaction().add(android.R.id.content, new AndromoPreferencesFragment()).commitNow();
		assertTrue(about.getFragmentManager().findFragmentById(android.R.id.content).isAdded());

		shadowOf(about).clickMenuItem(android.R.id.home);
		assertTrue(about.isFinishing());
	}

	/**
	 * Fails unless the view is visible, then returns its text.
	 */
	private static String text(AndromoAboutActivity about, int id) {
		TextView view = (TextView) about.findViewById(id);
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}

	@Test
	public void anImageKeepsItsDrawablesRatioWithinItsParentsLimit() {
		FrameLayout parent = new FrameLayout(screen);
		parent.setId(R.id.about_root);
		parent.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
		AspectRatioImageView image = new AspectRatioImageView(screen, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.matchRatio, "width").build());
		image.setImageDrawable(new BitmapDrawable(screen.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		image.setPadding(10, 10, 10, 10);
		parent.addView(image);
		// The width is fixed at 300 and the height may be up to 1000.
		image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(300, image.getMeasuredWidth());
		// Matching the width: the 200x100 drawable's 2:1 ratio on the 280 pixels inside the
		// padding gives 140, plus 20 of padding makes 160.
		assertEquals(140 + 20, image.getMeasuredHeight());

		// This view matches both sides and uses about_root with widthRatio 0.5 as its limit.
		AspectRatioImageView limited = new AspectRatioImageView(screen, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.matchRatio, "width|height").addAttribute(R.attr.ratioParent, "@id/about_root")
				.addAttribute(R.attr.widthRatio, "0.5").build());
		limited.setImageDrawable(new BitmapDrawable(screen.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		parent.addView(limited);
		limited.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		// The parent's 400-pixel layout width times 0.5 caps the width at 200, below the exact
		// 300. The 2:1 ratio then gives a height of 100.
		assertEquals(200, limited.getMeasuredWidth());
		assertEquals(100, limited.getMeasuredHeight());
	}
}
