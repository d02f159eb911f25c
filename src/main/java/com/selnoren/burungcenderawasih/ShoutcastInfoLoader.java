package com.selnoren.burungcenderawasih;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A live stream's status from its server's status page, /7.html beside the stream: one line of
 * current listeners, stream status (1 online), peak, max and unique listeners, bitrate and the
 * song now playing. A page that can't be read gives LoadResult.empty().
 */
public class ShoutcastInfoLoader extends TrackInfoLoader<String> {
	ShoutcastInfoLoader(Callback callback) {
		super(callback);
	}

	@Override
	protected LoadResult doInBackground(String... uris) {
		try {
			URL stream = new URL(uris[0]);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// The server answers a browser with the page rather than the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				InputStream in = connection.getInputStream();
				try {
					return parse(new String(Playlist.readAll(in), StandardCharsets.UTF_8));
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return LoadResult.empty();
		}
	}

	static LoadResult parse(String html) {
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length != 7) {
			return LoadResult.empty();
		}
		try {
			LoadResult result = new LoadResult();
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.online = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
			result.nowPlaying = fields[6].trim();
			return result;
		} catch (NumberFormatException e) {
			return LoadResult.empty();
		}
	}
}
