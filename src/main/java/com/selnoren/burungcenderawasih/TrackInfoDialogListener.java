package com.selnoren.burungcenderawasih;

final class TrackInfoDialogListener implements TrackInfoListener {
	final Audio165784 audio;
	final AudioItem item;

	TrackInfoDialogListener(Audio165784 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The progress dialog is removed before the track info dialog is prepared.
		audio.removeDialog(Audio165784.GETTING_TRACK_INFO_DIALOG);

		audio.showTrackInfoCancellableDialog();

		// Always show title, even if track info is not available
		audio.trackInfoTitle = item.title;

		// Show track info if available
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			// A missing info falls back to empty strings, never null.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		// Never show shoutcast
		audio.trackInfoShoutcast = "";

		// Get description from the item
		audio.trackInfoDescription = item.description;

		// Show dialog
		audio.cancelTrackInfoCancellableAsyncTask();
		// All fields are assigned before the track info dialog is shown, so the dialog gets this item's values.
		audio.showingTrackInfo = true;
		audio.setOrientation();
		audio.showDialog(Audio165784.TRACK_INFO_DIALOG);
	}
}
