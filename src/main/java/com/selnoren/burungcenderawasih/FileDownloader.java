/*
 * Runs download requests one by one on the IntentService worker, copying each response into a
 * .part file that is renamed to TO_PATH only after the whole body has arrived. Cancellation is
 * shared state: onStartCommand adds the uri to cancelled on the main thread, and the worker checks
 * it before connecting and after each read. A download request ends with a DOWNLOADED, CANCELLED
 * or ERROR broadcast that carries FROM_URI and TO_PATH.
 */
package com.selnoren.burungcenderawasih;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. A response of an unacceptable MIME type is an error; the CANCEL
 * action stops the download of its FROM_URI, running or queued.
 */
@SuppressWarnings("deprecation")
public class FileDownloader extends IntentService {
	private static final String EXTRA = "com.selnoren.burungcenderawasih.extra.";
	private static final String BROADCAST = "com.selnoren.burungcenderawasih.FileDownloader.broadcast.";
	private static final String CANCEL = "com.selnoren.burungcenderawasih.FileDownloader.action.CANCEL";

	/** Uris to stop; the worker reads it while it copies. */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Taken here on the main thread, as the worker is busy with the download to cancel.
		if (intent != null && CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The cancel was already recorded in onStartCommand, so its queued copy has nothing more
		// to do.
		if (intent == null || CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		File target = new File(toPath);
		// Writing to a side file keeps a partial download from passing the exists() check below as
		// a finished one.
		File part = new File(toPath + ".part");
		try {
			// Without OVERWRITE, an existing target is kept and reported as DOWNLOADED with no
			// network access.
			if (intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !target.exists()) {
				if (!download(intent, fromUri, toPath, part)) {
					part.delete();
					broadcast(new Intent(BROADCAST + "CANCELLED"), fromUri, toPath);
					return;
				}
				// renameTo reports failure by returning false, which is turned into an ERROR here.
				if (!part.renameTo(target)) {
					throw new IOException("Unable to write " + toPath);
				}
			}
			// AUTOPLAY is passed through from the request for the receiver to act on.
			broadcast(new Intent(BROADCAST + "DOWNLOADED").putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)), fromUri, toPath);
		} catch (IOException e) {
			part.delete();
			broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()), fromUri, toPath);
		} finally {
			// Clearing the mark lets a later request for the same uri run after this one was
			// cancelled.
			cancelled.remove(fromUri);
		}
	}

	/** Copies the response into part; false when cancelled. */
	private boolean download(Intent intent, String fromUri, String toPath, File part) throws IOException {
		// A cancel that arrived while this request was queued stops it before any connection is
		// made.
		if (cancelled.contains(fromUri)) {
			return false;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Only 2xx codes pass: 200 / 100 is 2, while 404 / 100 is 4.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " from " + fromUri);
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// The type is compared without parameters and in lower case, so "Audio/MPEG;
			// charset=x" is checked as "audio/mpeg"; entries in the list must be lower case to
			// match.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unacceptable type " + type + " from " + fromUri);
			}
			// Sent only once the response has passed the status and type checks.
			broadcast(new Intent(BROADCAST + "DOWNLOADING"), fromUri, toPath);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; ) {
					// Checked after each read, so a cancel stops the copy within one 8192-byte
					// buffer; the finally blocks still close both streams and the connection.
					if (cancelled.contains(fromUri)) {
						return false;
					}
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} finally {
			connection.disconnect();
		}
	}

	private void broadcast(Intent intent, String fromUri, String toPath) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", fromUri);
		intent.putExtra(EXTRA + "TO_PATH", toPath);
		sendBroadcast(intent);
	}
}
