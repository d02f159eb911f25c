package com.selnoren.burungcenderawasih;

/** What the audio cache knows of one uri. */
public class CacheItem {
	enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
	}

	String path = "";
	Status status = Status.NONE;
	int progress;
	/** Where playing last got to, in milliseconds. */
	int position;
	boolean downloaded;

	/** The item of a uri the cache doesn't hold. */
	static CacheItem empty() {
		return new CacheItem();
	}
}
