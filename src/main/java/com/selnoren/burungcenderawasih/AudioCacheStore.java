package com.selnoren.burungcenderawasih;

/** The audio cache's items by uri; the setters add an item for a uri they don't find. */
public interface AudioCacheStore {
	interface Listener {
		void onStatusChanged(String fromUri, CacheItem.Status status);
	}

	/** Told of each change of an item's status. */
	void setListener(Listener listener);

	boolean contains(String fromUri);

	/** Whether the uri's file was downloaded. */
	boolean isCached(String fromUri);

	CacheItem getItem(String fromUri);

	CacheItem.Status getStatus(String fromUri);

	String getPath(String fromUri);

	String getFileName(String fromUri);

	String getCacheDirectory();

	/** Where a download of the uri goes in the cache directory. */
	String generatePath(String fromUri);

	void setProgress(String fromUri, int progress);

	void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status);

	void setStatus(String fromUri, CacheItem.Status status);

	void setPath(String fromUri, String toPath);

	void setDownloaded(String fromUri, boolean downloaded);

	void setPosition(String fromUri, int position);
}
