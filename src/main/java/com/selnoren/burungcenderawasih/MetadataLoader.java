/*
 * Template for the track-metadata loaders: a subclass only says how the retriever reads the
 * source, and doInBackground extracts artist, album and year into a LoadResult.
 */
package com.selnoren.burungcenderawasih;

import android.media.MediaMetadataRetriever;

/** The artist, album and year in a media's metadata; the metadata holds no description. */
abstract class MetadataLoader<Params> extends TrackInfoLoader<Params> {
	MetadataLoader(Callback callback) {
		super(callback);
	}

	/** Sets the retriever's data source. */
	abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws Exception;

	@Override
	protected final LoadResult doInBackground(Params... sources) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			setDataSource(retriever, sources[0]);
			LoadResult result = new LoadResult();
			// extractMetadata returns null for a missing key, so these fields can be null.
			result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including one from the subclass's setDataSource, yields a null result.
			return null;
		} finally {
			// Release has its own try, so a failure there can't replace the result already being
			// returned.
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
