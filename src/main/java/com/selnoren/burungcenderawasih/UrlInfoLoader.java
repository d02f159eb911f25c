package com.selnoren.burungcenderawasih;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** The metadata of a track at a URL. */
public class UrlInfoLoader extends MetadataLoader<String> {
	UrlInfoLoader(Callback callback) {
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String url) {
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
