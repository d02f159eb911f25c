/*
 * Tests the long-press actions that make a track the default ringtone, notification or alarm
 * sound. SetRingtoneService carries them out and answers with a broadcast whose action starts with
 * its prefix. The main path checks the copied bytes and the MediaStore flags. Other tests walk the
 * permission flow: an explanation dialog before the runtime request, or the write-settings screen
 * first, and a refusal. They also cover cases where nothing is set: live streams, phones without
 * voice, removed storage and a file that cannot be copied. Storage is mounted before each test.
 */
package com.selnoren.burungcenderawasih;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;

public class RingtoneTest extends ScreenTest {
	/**
	 * Prefix shared by the service's broadcast actions and its intent extras.
	 */
	private static final String SERVICE = "com.selnoren.burungcenderawasih.SetRingtoneService.";

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private void grantStorage() {
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Waits for the service's answer. */
	private Intent answer() {
		// Looks from the first broadcast on, so a test that might see older ones clears the list
		// first.
		return awaitBroadcast(0, action -> action.startsWith(SERVICE));
	}

	/** OK on the explanation dialog. */
	private void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	private Uri defaultSound(int type) {
		return RingtoneManager.getActualDefaultRingtoneUri(screen, type);
	}

	@Test
	public void aTrackBecomesTheDefaultRingtoneNotificationAndAlarm() throws IOException {
		grantStorage();
		String[] items = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		for (int i = 0; i < 3; i++) {
			// Cleared on each pass so that answer, which looks from the first broadcast, sees only
			// this pass's result.
			shadowOf(screen.getApplication()).clearBroadcastIntents();
			// Row 3 is Cenderawasih Raja, and each pass picks a different menu item.
			contextMenu(3, items[i]);
			assertEquals(SERVICE + "RINGTONE_SET", answer().getAction());

			Uri sound = defaultSound(types[i]);
			InputStream asset = screen.getAssets().open("Audio165784/cenderawasih_raja.wav");
			InputStream copy = screen.getContentResolver().openInputStream(sound);
			// The sound the system now points to must be a byte-for-byte copy of the bundled
			// asset.
			assertArrayEquals(Playlist.readAll(asset), Playlist.readAll(copy));
			asset.close();
			copy.close();
			// Reads the stored entry's title, relative path, this type's flag and the next type's
			// flag. When i is 2, the next flag wraps to index 0, IS_RINGTONE.
			Cursor stored = screen.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.RELATIVE_PATH, flags[i], flags[(i + 1) % 3]}, null, null, null);
			assertTrue(stored.moveToFirst());
			assertEquals("Cenderawasih Raja", stored.getString(0));
			// Each sound goes under the standard folder for its type, for example Ringtones for a
			// ringtone.
			assertTrue(stored.getString(1).startsWith(folders[i]));
			assertEquals(1, stored.getInt(2));
			assertEquals(0, stored.getInt(3));
			stored.close();
		}
		// The ringtone and alarm defaults point at different entries, not one shared copy.
		assertFalse(defaultSound(RingtoneManager.TYPE_RINGTONE).equals(defaultSound(RingtoneManager.TYPE_ALARM)));
	}

	@Test
	public void theStoragePermissionIsAskedForAfterItsExplanation() {
		// With a rationale due, the explanation dialog appears before the system permission
		// request.
		shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		contextMenu(1, "Set as alarm sound");
		confirm();
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		// Passing a grant back to the screen carries on with the pending action, and the alarm
		// gets set.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(SERVICE + "RINGTONE_SET", answer().getAction());
		assertTrue(defaultSound(RingtoneManager.TYPE_ALARM) != null);
	}

	@Test
	public void withTheStoragePermissionRefusedNothingIsSet() {
		contextMenu(1, "Set as notification sound");
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		// A denial must start no service and leave the notification default unset.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		assertNull(shadowOf(screen.getApplication()).peekNextStartedService());
		assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void withoutTheWriteSettingsRightTheSettingsScreenOpensFirst() {
		grantStorage();
		// MODE_ERRORED denies the write-settings op, so canWrite is false and confirming opens the
		// manage-write-settings screen for this package.
		shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		assertFalse(Settings.System.canWrite(screen));
		contextMenu(1, "Set as ringtone");
		confirm();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.selnoren.burungcenderawasih", settings.intent.getDataString());

		// The right is granted before the result comes back. The result code passed is 0, yet the
		// ringtone is still set, so the screen goes by canWrite rather than by the result code.
		shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, 0, null);
		assertEquals(SERVICE + "RINGTONE_SET", answer().getAction());
	}

	@Test
	public void streamsPhonesWithoutVoiceAndMissingStorageSetNothing() {
		grantStorage();
		Playlist playlist = PlaylistTest.playlist("Audio165784/playlist_638393_643747_165784", "cenderawasih_raja.wav");
		// The live item appended here becomes row 1. Choosing it shows a toast instead of setting
		// a sound.
		playlist.items.add(new AudioItem("Radio Burung", "", "http://127.0.0.1:9/live", "live"));
		showPlaylist(playlist);
		contextMenu(1, "Set as notification sound");
		assertEquals("A live stream can't be set as notification sound.", ShadowToast.getTextOfLatestToast());

		// With no voice phone type the ringtone item must not be offered, so contextMenu is
		// expected to fail an assertion. If it succeeds, the IllegalStateException fails the test.
		// The open dialog is then dismissed.
		shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		try {
			contextMenu(0, "Set as ringtone");
			throw new IllegalStateException("ringtone offered without voice");
		} catch (AssertionError expected) {
			ShadowDialog.getLatestDialog().dismiss();
		}

		// With storage removed the screen only shows a toast. After 300 ms of settling, no
		// broadcast with the service's prefix may exist.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextMenu(0, "Set as alarm sound");
		assertEquals("Unable to set the alarm sound: there is no external storage.", ShadowToast.getTextOfLatestToast());
		Host.settleFor(300);
		assertTrue(shadowOf(screen.getApplication()).getBroadcastIntents().stream().noneMatch(i -> i.getAction().startsWith(SERVICE)));
	}

	@Test
	public void aTrackThatCannotBeCopiedIsAnError() {
		// Starts the service directly with an item whose file is not in the assets. The error
		// message is the folder and file joined with a slash.
		Intent intent = new Intent(screen, SetRingtoneService.class).putExtra(SERVICE + "AUDIO_ITEM", new AudioItem("Hilang", "", "missing.wav", "audio"))
				.putExtra(SERVICE + "AUDIO_FOLDER", "Audio165784").putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		screen.startService(intent);
		Intent error = answer();
		assertEquals(SERVICE + "ERROR", error.getAction());
		assertEquals("Audio165784/missing.wav", error.getStringExtra("com.selnoren.burungcenderawasih.extra.ERROR_MESSAGE"));
		// The failed copy leaves the ringtone default unset.
		assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
	}
}
