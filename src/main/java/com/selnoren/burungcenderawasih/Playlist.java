package com.selnoren.burungcenderawasih;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a player screen, with its play order. Assets are found under the folder, the
 * first part of the playlist id.
 */
public class Playlist {
	enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** Each track's source is told from its type and uri. */
	enum SourceType {
		AUTOMATIC
	}

	/** MANUAL is the user's next; AUTOMATIC follows a finished track. */
	enum AdvanceType {
		MANUAL, AUTOMATIC
	}

	/** The track type of an M3U playlist at a URL, which expanding replaces by its tracks. */
	static final String PLAYLIST_TYPE = "playlist";

	private static Boolean expandable;

	List<AudioItem> items = new ArrayList<AudioItem>();
	ArrayList<Integer> shuffleOrder;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
	String folder;
	String playlistId;
	String playlistName;
	int version;
	String description;
	String title;
	String baseUrl;
	private int currentIndex = -1;

	private Playlist(String playlistId) {
		this.playlistId = playlistId;
		folder = folderOf(playlistId);
	}

	/** The asset folder of a playlist id: what stands before its first '/', else "". */
	static String folderOf(String playlistId) {
		return playlistId != null && playlistId.contains("/") ? playlistId.substring(0, playlistId.indexOf('/')) : "";
	}

	Playlist(PlaylistFile file, Context context) {
		this(file.json.optString("playlistId", null));
		JSONObject json = file.json;
		playlistName = json.optString("playlistName", null);
		version = json.optInt("version");
		description = json.optString("description", null);
		title = json.optString("title", null);
		baseUrl = json.optString("baseUrl", null);
		JSONArray tracks = json.optJSONArray("items");
		for (int i = 0, n = tracks != null ? tracks.length() : 0; i < n; i++) {
			JSONObject track = tracks.optJSONObject(i);
			AudioItem item = new AudioItem(track.optString("title"), track.optString("description"), track.optString("uri"), track.optString("type"));
			item.artist = track.optString("artist");
			item.album = track.optString("album");
			item.year = track.optString("year");
			items.add(item);
		}
	}

	/** Whether the shipped track list holds a playlist that must be expanded; asked once until reset. */
	static boolean isExpandable(Context context) {
		if (expandable == null) {
			boolean found = false;
			for (String type : context.getResources().getStringArray(R.array.Audio165784_track_types)) {
				found |= PLAYLIST_TYPE.equals(type);
			}
			expandable = found;
		}
		return expandable;
	}

	static void reset() {
		expandable = null;
	}

	int size() {
		return items != null ? items.size() : 0;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	AudioItem itemAt(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String uriAt(int index) {
		AudioItem item = itemAt(index);
		return item != null ? item.uri : null;
	}

	boolean isPlayableAt(int index) {
		AudioItem item = itemAt(index);
		return item != null && item.hasUri();
	}

	/** -1 when there is no current track. */
	int currentIndex() {
		return isValidIndex(currentIndex) ? currentIndex : -1;
	}

	void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	AudioItem currentItem() {
		return itemAt(currentIndex);
	}

	/** The same playlist, even when its tracks have changed since. */
	boolean matches(Playlist other) {
		return other != null && TextUtils.equals(playlistId, other.playlistId);
	}

	/** A new random play order over all tracks. */
	void shuffle() {
		shuffleOrder = new ArrayList<Integer>();
		for (int i = 0, n = size(); i < n; i++) {
			shuffleOrder.add(i);
		}
		Collections.shuffle(shuffleOrder);
	}

	private boolean shuffling() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return false;
		}
		if (shuffleOrder == null || shuffleOrder.size() != size()) {
			shuffle();
		}
		return true;
	}

	/** Where a track stands in the play order, -1 for none. */
	private int positionOf(int index) {
		return shuffling() ? shuffleOrder.indexOf(index) : index;
	}

	private int indexAt(int position) {
		return shuffling() ? shuffleOrder.get(position) : position;
	}

	/** Moves to the track before the current one in play order, from the first to the last. */
	boolean previous() {
		int n = size();
		if (n == 0) {
			return false;
		}
		int position = positionOf(currentIndex());
		setCurrentIndex(indexAt(position <= 0 ? n - 1 : position - 1));
		return true;
	}

	/**
	 * Moves to the next track in play order; false when there is none to play. A finished track
	 * plays again under ONE_TRACK, and after the last one playing stops under OFF; otherwise the
	 * order wraps to its start.
	 */
	boolean advance(AdvanceType type) {
		int n = size();
		if (n == 0) {
			return false;
		}
		if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex() != -1) {
			return true;
		}
		int next = positionOf(currentIndex()) + 1;
		if (next >= n) {
			if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
				return false;
			}
			next = 0;
		}
		setCurrentIndex(indexAt(next));
		return true;
	}

	/** Builds a playlist from track arrays. */
	static class PlaylistExpander {
		enum ExpandState {
			STARTED, EXPANDING, RESOURCES, EXPANDED, FAILED, CANCELLED
		}

		volatile ExpandState state = ExpandState.STARTED;
		String playlistId;
		String playlistName;
		String className;
		SourceType sourceType = SourceType.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		int version;
		String description;
		String title;
		String baseUrl;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		/** A playlist named after the app. */
		PlaylistExpander(Context context) {
			this(null, context.getString(R.string.app_name));
		}

		PlaylistExpander(String playlistId, String playlistName) {
			this.playlistId = playlistId;
			this.playlistName = playlistName;
		}

		/** The tracks as listed. */
		void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			items.clear();
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(titles[i], descriptions[i], files[i], types[i]));
			}
		}

		/** The tracks as listed, each playlist replaced by the tracks it lists; stops when cancelled. */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = ExpandState.EXPANDING;
			items.clear();
			try {
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					if (PLAYLIST_TYPE.equals(types[i])) {
						readM3u(files[i], descriptions[i]);
					} else {
						items.add(new AudioItem(titles[i], descriptions[i], files[i], types[i]));
					}
				}
				if (!isCancelled()) {
					state = ExpandState.EXPANDED;
				}
			} catch (IOException e) {
				e.printStackTrace();
				state = ExpandState.FAILED;
			}
			return this;
		}

		/**
		 * An M3U list: "#EXTINF:seconds,title" names the uri on the next line, and -1 seconds marks a
		 * live stream. Relative uris are taken from the list's own URL.
		 */
		private void readM3u(String listUrl, String description) throws IOException {
			URL base = new URL(listUrl);
			String[] lines;
			InputStream in = base.openStream();
			try {
				lines = new String(readAll(in), StandardCharsets.UTF_8).split("\r?\n");
			} finally {
				in.close();
			}
			String title = null;
			String type = "audio";
			for (String line : lines) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					title = comma != -1 ? line.substring(comma + 1).trim() : null;
					type = line.startsWith("#EXTINF:-1") ? "live" : "audio";
				} else if (line.length() > 0 && !line.startsWith("#")) {
					String uri = new URL(base, line).toString();
					items.add(new AudioItem(title != null ? title : uri.substring(uri.lastIndexOf('/') + 1), description, uri, type));
					title = null;
					type = "audio";
				}
			}
		}

		/** The playlist, or null when expanding failed. */
		Playlist build() {
			if (state == ExpandState.FAILED) {
				return null;
			}
			Playlist playlist = new Playlist(playlistId);
			playlist.playlistName = playlistName;
			playlist.version = version;
			playlist.description = description;
			playlist.title = title;
			playlist.baseUrl = baseUrl;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items.addAll(items);
			return playlist;
		}

		void cancel() {
			state = ExpandState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count; (count = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	/** A playlist as JSON in a file of the app's files. */
	static class PlaylistFile {
		enum FileState {
			LOADING, SAVING, SAVED, FAILED, CANCELLED
		}

		volatile FileState state;
		long lastModified;
		JSONObject json;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			try {
				json = new JSONObject().put("playlistId", playlist.playlistId).put("playlistName", playlist.playlistName)
						.put("version", playlist.version).put("description", playlist.description)
						.put("title", playlist.title).put("baseUrl", playlist.baseUrl);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("uri", item.uri).put("type", item.type).put("artist", item.artist)
							.put("album", item.album).put("year", item.year));
				}
				json.put("items", tracks);
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}

		/**
		 * Reads the file; a file that is not a playlist leaves the state FAILED, and the state
		 * ends SAVED, matching the file, unless cancelled meanwhile.
		 */
		void load(Context context, String filename) throws IOException {
			state = FileState.LOADING;
			File file = context.getFileStreamPath(filename);
			if (!file.exists()) {
				throw new FileNotFoundException(file.getPath());
			}
			lastModified = file.lastModified();
			byte[] bytes;
			InputStream in = context.openFileInput(filename);
			try {
				bytes = readAll(in);
			} finally {
				in.close();
			}
			try {
				json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
				if (!isCancelled()) {
					state = FileState.SAVED;
				}
			} catch (JSONException e) {
				state = FileState.FAILED;
			}
		}

		void write(DataOutputStream output) throws IOException {
			output.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}

		boolean isCancelled() {
			return state == FileState.CANCELLED;
		}
	}
}
