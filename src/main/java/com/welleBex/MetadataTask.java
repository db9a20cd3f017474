package com.welleBex;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background lookup of track info: P is what execute is given (a stream url, a file), R the
 * result handed to the task's listener. The screen keeps the running one to cancel it; AsyncTask
 * skips onPostExecute for a cancelled task, so its listener is then not told.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

	/**
	 * Reads the artist, album and year tags from a retriever whose data source is set. Without an
	 * artist tag the album artist stands in.
	 */
	static Metadata readTags(MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		if (artist == null) {
			artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
		}
		return new Metadata(artist,
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
