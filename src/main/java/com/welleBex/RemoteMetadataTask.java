package com.welleBex;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its url.
 */
public class RemoteMetadataTask extends MetadataTask<String, Metadata> {
	private final MetadataTaskListener listener;

	public RemoteMetadataTask(MetadataTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected Metadata doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// The file cannot be read: no tags
			e.printStackTrace();
			return new Metadata(null, null, null);
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(Metadata result) {
		listener.onTaskCompleted(result);
	}
}
