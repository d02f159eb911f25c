package com.selnoren.burungcenderawasih;

/** Loads a result for a track and reports it, or the page and type of an error. */
interface ResultLoader {
	interface Listener {
		void onResult(LoadResult result);

		void onError(String html, int errorType);
	}
}
