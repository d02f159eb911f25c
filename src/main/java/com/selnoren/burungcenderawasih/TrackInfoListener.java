package com.selnoren.burungcenderawasih;

interface TrackInfoListener {
	/** info is null when the track has none. */
	void onTrackInfo(TrackInfo info);
}
