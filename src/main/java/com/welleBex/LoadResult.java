package com.welleBex;

/**
 * The figures a stream server gives on its status page: status (0 is offline), listeners,
 * bitrate and the title of the song now playing.
 */
public class LoadResult {
	private static final LoadResult EMPTY = new LoadResult();

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	public String songTitle = "";

	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * The one shared result for "no figures"; callers compare it by identity.
	 */
	public static LoadResult empty() {
		return EMPTY;
	}
}
