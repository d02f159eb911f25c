/*
 * Reads a saved audio cache from a private app file on the IntentService worker and broadcasts the
 * result, echoing FILENAME so receivers can match it to their request.
 */
package com.selnoren.burungcenderawasih;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/** Reads the app's file FILENAME and broadcasts LOADED with it as AUDIO_CACHE, or ERROR. */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA = "com.selnoren.burungcenderawasih.extra.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		// Starts as the ERROR broadcast and is replaced only once the whole map has been read, so
		// any caught failure falls through to ERROR.
		Intent done = new Intent("com.selnoren.burungcenderawasih.AudioCacheLoader.broadcast.ERROR");
		// IllegalArgumentException is caught as well, because AudioCacheMap.read throws it for a
		// status name it doesn't know.
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
			try {
				done = new Intent("com.selnoren.burungcenderawasih.AudioCacheLoader.broadcast.LOADED").putExtra(EXTRA + "AUDIO_CACHE", AudioCacheMap.read(in));
			} finally {
				in.close();
			}
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(EXTRA + "FILENAME", fileName);
		sendBroadcast(done);
	}
}
