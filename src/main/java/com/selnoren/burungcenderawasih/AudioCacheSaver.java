/*
 * Writes an AudioCacheMap, received as a parcelable extra, into a private app file on the
 * IntentService worker, replacing the file's old contents, then broadcasts SAVED or ERROR with
 * FILENAME echoed.
 */
package com.selnoren.burungcenderawasih;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Writes AUDIO_CACHE to the app's file FILENAME and broadcasts SAVED or ERROR. */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA = "com.selnoren.burungcenderawasih.extra.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		// Decoded through AudioCacheMap.CREATOR, so this is a new map built from the sender's
		// bytes.
		AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
		String result = "SAVED";
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
			try {
				cache.write(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// The action ends in the result, e.g. ...broadcast.SAVED; only an IOException turns it to
		// ERROR.
		Intent done = new Intent("com.selnoren.burungcenderawasih.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(EXTRA + "FILENAME", fileName);
		sendBroadcast(done);
	}
}
