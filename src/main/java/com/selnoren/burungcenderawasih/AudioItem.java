package com.selnoren.burungcenderawasih;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The type is the track type from the track list: "live" marks a live
 * stream; any other track is played from its uri, an asset path under the playlist's folder or a
 * URL.
 */
public class AudioItem implements Parcelable {
	enum MediaSource {
		ASSET, URL, LIVE;

		boolean isLive() {
			return this == LIVE;
		}
	}

	String title;
	String description;
	String uri;
	String type;
	String artist = "";
	String album = "";
	String year = "";
	final MediaSource mediaSource;

	AudioItem(String title, String description, String uri, String type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
		if ("live".equals(type)) {
			mediaSource = MediaSource.LIVE;
		} else {
			mediaSource = uri != null && uri.contains("://") ? MediaSource.URL : MediaSource.ASSET;
		}
	}

	/** An item with no uri, so no item counts as the same track. */
	static AudioItem empty() {
		return new AudioItem("", "", null, "");
	}

	boolean hasUri() {
		return uri != null && uri.length() > 0;
	}

	boolean isAsset() {
		return hasUri() && mediaSource == MediaSource.ASSET;
	}

	/** An asset's path in the app's assets. */
	String assetPath(String folder) {
		return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
	}

	/** Files on a web server can be downloaded; live streams and assets can't. */
	boolean isDownloadable() {
		return mediaSource == MediaSource.URL && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** The uri trimmed, without a trailing slash. */
	static String normalizeUri(String uri) {
		String normalized = uri.trim();
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	/** Both items have a uri and the uris are the same, ignoring case. */
	static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && b != null && a.hasUri() && b.hasUri() && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description)
				&& TextUtils.equals(uri, other.uri) && TextUtils.equals(type, other.type);
	}

	@Override
	public int hashCode() {
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(uri);
		dest.writeString(type);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
