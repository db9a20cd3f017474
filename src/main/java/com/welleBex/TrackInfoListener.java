package com.welleBex;

/**
 * Told the tags of a track; trackInfo is null when there are none.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
