package com.selnoren.burungcenderawasih;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step every delayMillis once its runnable is posted, until the handler's callbacks
 * for it are removed. scheduled tells whether it is posted.
 */
final class BlinkTask {
	final Handler handler = new Handler(Looper.getMainLooper());
	final long delayMillis = 500;
	final Runnable runnable;
	boolean scheduled;

	BlinkTask(final Runnable blink) {
		runnable = new Runnable() {
			public void run() {
				blink.run();
				handler.postDelayed(this, delayMillis);
			}
		};
	}
}
