package com.selnoren.burungcenderawasih;

final class Audio165784$18 implements Runnable {
	final Audio165784 audio;
	final AudioItem item;

	Audio165784$18(Audio165784 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Removes dialog 3 first, as in the track info listener.
		audio.removeDialog(3);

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
		// Set before showDialog(2), after every field is filled.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
