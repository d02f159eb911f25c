package com.selnoren.burungcenderawasih;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's start-up: this app has no ad network, so nothing is started or
 * refreshed and the ad layout is left as it is.
 */
final class AppInitializer {
	private AppInitializer() {
	}

	static void initialize() {
	}

	static void refresh() {
	}

	static void loadAdInto(Activity activity, LinearLayout adLayout) {
	}
}
