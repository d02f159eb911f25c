/*
 * Runs on the IntentService worker thread, which handles one intent at a time. The intent carries
 * the track, its asset folder and the sound type in extras named with the SERVICE prefix. copy
 * adds a media store row and writes the track's bytes into it, then onHandleIntent makes that
 * row's uri the default sound. An IOException or RuntimeException at any step replaces the success
 * broadcast with ERROR, so each intent ends in exactly one broadcast.
 */
package com.selnoren.burungcenderawasih;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default sound of a type (ringtone, notification or alarm): copies it into the
 * media store, in that type's shared folder as that kind of sound, and sets it with
 * RingtoneManager. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
@SuppressWarnings("deprecation")
public class SetRingtoneService extends IntentService {
	/**
	 * Extras and broadcast actions are this prefix plus a name, for example the prefix followed by
	 * RINGTONE_SET, so senders and receivers must build the same strings.
	 */
	private static final String SERVICE = "com.selnoren.burungcenderawasih.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(SERVICE + "AUDIO_ITEM");
		String folder = intent.getStringExtra(SERVICE + "AUDIO_FOLDER");
		// With no type given, the track is set as the ringtone.
		int type = intent.getIntExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent(SERVICE + "RINGTONE_SET");
		try {
			Uri uri = copy(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// String.valueOf turns a null message into the text "null", so the extra is never
			// null.
			result = new Intent(SERVICE + "ERROR").putExtra("com.selnoren.burungcenderawasih.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		// Every category on an intent must be listed in a receiver's filter, so receivers of these
		// broadcasts must declare the DEFAULT category.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	/** The track copied into the media store's shared folder of the sound type, as that kind of sound. */
	private Uri copy(AudioItem item, String folder, int type) throws IOException {
		// The last path segment becomes the display name, so "sounds/kicau.mp3" gives "kicau.mp3";
		// a uri with no slash is used whole.
		String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		// Alarm and notification types get their own folders; every other type, ringtone included,
		// goes to Ringtones.
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// The source is opened before the row is inserted, so a missing asset or an unreachable
		// URL fails before any media store row exists.
		InputStream in = item.isAsset() ? getAssets().open(item.assetPath(folder)) : new URL(item.uri).openStream();
		try {
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				throw new IOException("The media store did not take " + name);
			}
			OutputStream out = getContentResolver().openOutputStream(uri);
			try {
				// The whole track is read into memory before it is written.
				out.write(Playlist.readAll(in));
			} finally {
				out.close();
			}
			return uri;
		} finally {
			in.close();
		}
	}
}
