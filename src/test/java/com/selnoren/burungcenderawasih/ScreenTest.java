package com.selnoren.burungcenderawasih;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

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

	/** Long-presses the row and picks the item of that title from its context menu. */
	protected void contextMenu(int position, String title) {
		pickFromContextMenu(position, title);
		Host.settle();
	}

	/** Picks it without running what that queues. */
	protected void pickFromContextMenu(int position, String title) {
		row(position).performLongClick();
		Host.settle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
				items.performItemClick(items.getChildAt(i), i, i);
				return;
			}
		}
		throw new AssertionError("No " + title + " in the context menu");
	}

	static int broadcastsSent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
	}

	/** The first broadcast, from the one numbered from on, whose action passes; waits for it to be sent. */
	static Intent awaitBroadcast(int from, Predicate<String> action) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Supplier<Optional<Intent>> found = () -> sent.subList(from, sent.size()).stream().filter(i -> action.test(i.getAction())).findFirst();
		assertTrue(Host.waitFor(() -> found.get().isPresent()));
		return found.get().get();
	}

	/** Hands the screen a playlist the way the playlist manager does. */
	protected void showPlaylist(Playlist playlist) {
		Audio165784_PlaylistManager.setCurrentPlaylist(playlist);
		screen.sendBroadcast(new Intent("com.selnoren.burungcenderawasih.Audio165784.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		Host.settle();
	}

	protected void click(int id) {
		screen.findViewById(id).performClick();
		Host.settle();
	}

	protected boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
