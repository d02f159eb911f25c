package com.selnoren.burungcenderawasih;

final class TitleOnlyInfoRunnable implements Runnable {
	final Audio165784 audio;
	final AudioItem item;

	TitleOnlyInfoRunnable(Audio165784 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Removes the progress dialog first, as in the track info listener.
		audio.removeDialog(Audio165784.GETTING_TRACK_INFO_DIALOG);

		audio.showTrackInfoCancellableDialog();
		audio.setOrientation();

		// No track info available; show the title only
		audio.trackInfoTitle = item.title;
		// Empty strings rather than null, matching the listener's no-info path.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";

		// Never show shoutcast
		audio.trackInfoShoutcast = "";

		// Get description from the item
		audio.trackInfoDescription = item.description;

		// Show dialog
		audio.cancelTrackInfoCancellableAsyncTask();
		// Set before the track info dialog is shown, after every field is filled.
		audio.showingTrackInfo = true;
		audio.showDialog(Audio165784.TRACK_INFO_DIALOG);
	}
}
