package com.welleBex;

/**
 * Tags of a track, as given to a TrackInfoListener.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
