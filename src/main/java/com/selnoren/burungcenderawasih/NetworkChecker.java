package com.selnoren.burungcenderawasih;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state, read through the application context that AndromoApplication keeps. */
final class NetworkChecker {
	private NetworkChecker() {
	}

	@SuppressWarnings("deprecation")
	static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) AndromoApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/** Downloads need a connection. */
	static boolean canDownload() {
		return isConnected();
	}
}
