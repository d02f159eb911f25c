package com.selnoren.burungcenderawasih;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio165784 audio;

	TrackInfoErrorToast(Audio165784 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// The progress dialog is removed before the failure toast is shown.
		audio.removeDialog(Audio165784.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
