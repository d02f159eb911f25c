/*
 * Holds the audio cache's per-uri state in memory and serializes it in one binary format, used
 * both for the private file (AudioCacheSaver, AudioCacheLoader) and for the parcels that carry the
 * map to those services. Readers never add entries: a lookup of an unknown uri gets a fresh empty
 * CacheItem, while every setter creates the entry through item(). A listener set with setListener
 * hears only real status changes.
 */
package com.selnoren.burungcenderawasih;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache in memory. Downloads go to the audio folder of the app's external cache
 * directory, named after the uri's hash and keeping its file's extension. Written to files and parcels
 * in one format.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	/**
	 * Shared instance; maps rebuilt by read() from files or parcels are separate objects.
	 */
	static final AudioCacheMap DEFAULT_INSTANCE = new AudioCacheMap();

	/**
	 * Insertion order is kept, so write() emits entries in the order their uris were first added,
	 * and read() rebuilds them in that order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private Listener listener;

	@Override
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isCached(String fromUri) {
		return contains(fromUri) && items.get(fromUri).downloaded;
	}

	@Override
	public CacheItem getItem(String fromUri) {
		// An unknown uri gets a new empty item that isn't stored, so changing it leaves the map
		// unchanged.
		return contains(fromUri) ? items.get(fromUri) : CacheItem.empty();
	}

	@Override
	public CacheItem.Status getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	@Override
	public String getPath(String fromUri) {
		return getItem(fromUri).path;
	}

	@Override
	public String getFileName(String fromUri) {
		String path = getPath(fromUri);
		// Empty when no path was set, since a new item's path is the empty string.
		return path.length() > 0 ? new File(path).getName() : "";
	}

	@Override
	public String getCacheDirectory() {
		return new File(AndromoApplication.appContext.getExternalCacheDir(), "audio").getPath();
	}

	@Override
	public String generatePath(String fromUri) {
		// getLastPathSegment leaves out query and fragment; with no segment, String.valueOf yields
		// "null", which has no dot and so gives no extension.
		String name = String.valueOf(Uri.parse(fromUri).getLastPathSegment());
		int dot = name.lastIndexOf('.');
		// Keeps the last dot and what follows it, dropping any character but letters, digits and
		// dots: for .../song.MP3 the extension is .MP3, and for .../a.m-p3 it is .mp3.
		String extension = dot != -1 ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
		// Named by the uri's hash in hex, so equal uris map to one file; a negative hash gives
		// eight hex digits, such as ffffffff for -1.
		return new File(getCacheDirectory(), Integer.toHexString(fromUri.hashCode()) + extension).getPath();
	}

	/**
	 * Finds or creates the entry for a uri; every setter goes through here.
	 */
	private CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public void setProgress(String fromUri, int progress) {
		item(fromUri).progress = progress;
	}

	@Override
	public void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
		setProgress(fromUri, progress);
		setStatus(fromUri, status);
	}

	@Override
	public void setStatus(String fromUri, CacheItem.Status status) {
		CacheItem item = item(fromUri);
		// Only a real change is stored and reported, so setting the same status twice notifies
		// once.
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(fromUri, status);
			}
		}
	}

	@Override
	public void setPath(String fromUri, String toPath) {
		item(fromUri).path = toPath;
	}

	@Override
	public void setDownloaded(String fromUri, boolean downloaded) {
		item(fromUri).downloaded = downloaded;
	}

	@Override
	public void setPosition(String fromUri, int position) {
		item(fromUri).position = position;
	}

	/**
	 * Layout: the entry count, then for each entry the uri, path and status name as UTF, progress
	 * and position as ints, and the downloaded flag; read() must consume the fields in exactly
	 * this order.
	 */
	void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
			out.writeInt(item.position);
			out.writeBoolean(item.downloaded);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less reads no entries; a repeated uri reuses its entry, so the later
		// record wins.
		for (int i = in.readInt(); i > 0; i--) {
			CacheItem item = map.item(in.readUTF());
			item.path = in.readUTF();
			// valueOf throws IllegalArgumentException for a name not in Status.
			item.status = CacheItem.Status.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.position = in.readInt();
			item.downloaded = in.readBoolean();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			// Parcelable methods can't throw checked exceptions, so an IOException from the
			// in-memory stream is rethrown unchecked.
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				// Reverses writeToParcel: the parcel holds one byte array in the file format.
				return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
