package com.selnoren.burungcenderawasih;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells whether it is gone. */
@SuppressWarnings("deprecation")
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onResult(boolean succeed);
	}

	private final DeleteCallback callback;

	DeleteFileTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onResult(deleted);
	}
}
