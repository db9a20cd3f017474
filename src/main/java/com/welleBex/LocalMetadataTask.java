package com.welleBex;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file from its descriptor, which the task closes when done.
 */
public class LocalMetadataTask extends MetadataTask<AssetFileDescriptor, Metadata> {
	private final MetadataTaskListener listener;

	public LocalMetadataTask(MetadataTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected Metadata doInBackground(AssetFileDescriptor... fileDescriptors) {
		AssetFileDescriptor fileDescriptor = fileDescriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// The file cannot be read: no tags
			e.printStackTrace();
			return new Metadata(null, null, null);
		} finally {
			release(retriever);
			try {
				fileDescriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(Metadata result) {
		listener.onTaskCompleted(result);
	}
}
