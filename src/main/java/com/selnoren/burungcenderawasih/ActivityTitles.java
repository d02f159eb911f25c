package com.selnoren.burungcenderawasih;

import android.content.Context;

/** Titles of the activities in activity_000_classes, by the same index. */
final class ActivityTitles {
	private ActivityTitles() {
	}

	/** The app's name for an index outside the list. */
	static String titleAt(Context context, int index) {
		String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
	}
}
