/*
 * Passes the loaded links for one audio item on to Audio165784.loadLinks.
 */
package com.selnoren.burungcenderawasih;

final class TrackLinksListener implements ResultLoader.Listener {
	final Audio165784 audio;
	final AudioItem item;

	TrackLinksListener(Audio165784 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		audio.loadLinks(item, result);
	}

	@Override
	public final void onError(String html, int errorType) {
		// Only error types -1 and -3 keep the returned HTML in lastBadHtml; any other error is
		// ignored.
		switch (errorType) {
			case -1:
			case -3:
				audio.lastBadHtml = html;
				break;
		}
	}
}
