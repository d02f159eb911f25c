package com.selnoren.burungcenderawasih;

/** A track's details: the media's metadata, or a live stream's status. */
public class LoadResult {
	private static final LoadResult EMPTY = new LoadResult();

	String album = "";
	String artist = "";
	String year = "";
	String description = "";
	int online;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String nowPlaying = "";

	/** The one result that holds nothing; callers compare it by reference. */
	static LoadResult empty() {
		return EMPTY;
	}

	String getNowPlaying() {
		return nowPlaying != null ? nowPlaying : "";
	}
}
