/*
 * Points MetadataLoader's retriever at an asset track by its descriptor's offset and length, which
 * locate the track inside the packaged file.
 */
package com.selnoren.burungcenderawasih;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** The metadata of an asset track. */
public class AssetInfoLoader extends MetadataLoader<AssetFileDescriptor> {
	AssetInfoLoader(Callback callback) {
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws Exception {
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} finally {
			// Closed whether or not the retriever accepted the source.
			afd.close();
		}
	}
}
