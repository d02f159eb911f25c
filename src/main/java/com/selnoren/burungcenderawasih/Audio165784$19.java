package com.selnoren.burungcenderawasih;

import android.widget.Toast;

final class Audio165784$19 implements Runnable {
	final Audio165784 audio;

	Audio165784$19(Audio165784 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the failure toast is shown.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
