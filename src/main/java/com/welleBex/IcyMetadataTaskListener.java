package com.welleBex;

/**
 * Told on the main thread when an IcyMetadataTask has finished; result is LoadResult.empty() when
 * the status page could not be read.
 */
public interface IcyMetadataTaskListener {
	void onTaskCompleted(LoadResult result);
}
