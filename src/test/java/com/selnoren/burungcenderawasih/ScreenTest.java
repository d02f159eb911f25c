package com.selnoren.burungcenderawasih;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The player screen, launched as the launcher is, with the host running its services; tall enough to show every row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public abstract class ScreenTest {
	protected ActivityController<Audio165784> controller;
	protected Audio165784 screen;
	protected AudioService service;

	@Before
	public void launch() {
		Host.tellMedia(5000);
		service = Host.bindAudioService();
		controller = Robolectric.buildActivity(Audio165784.class).setup();
		screen = controller.get();
		Host.settle();
	}

	/** The row as laid out after the next frame. */
	protected View row(int position) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	protected void click(int id) {
		screen.findViewById(id).performClick();
		Host.settle();
	}

	protected boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
