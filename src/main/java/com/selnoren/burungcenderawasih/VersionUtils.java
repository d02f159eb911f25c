package com.selnoren.burungcenderawasih;

import android.content.Context;
import android.content.pm.PackageManager;

final class VersionUtils {
	private VersionUtils() {
	}

	/** The manifest's version name, or "" when the package can't be read. */
	static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
