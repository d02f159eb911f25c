package com.selnoren.burungcenderawasih;

/** A track's artist, album and year. */
class TrackInfo {
	String artist;
	String album;
	String year;
}
