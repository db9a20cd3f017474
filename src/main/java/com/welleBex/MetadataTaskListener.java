package com.welleBex;

/**
 * Told on the main thread when a Local or RemoteMetadataTask has finished; result has no tags when
 * the file could not be read.
 */
public interface MetadataTaskListener {
	void onTaskCompleted(Metadata result);
}
