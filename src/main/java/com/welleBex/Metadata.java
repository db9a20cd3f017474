package com.welleBex;

/**
 * The artist, album and year tags of an audio file. A missing tag is "", never null.
 */
public class Metadata {
	private final String artist;
	private final String album;
	private final String year;

	public Metadata(String artist, String album, String year) {
		this.artist = (artist != null) ? artist : "";
		this.album = (album != null) ? album : "";
		this.year = (year != null) ? year : "";
	}

	/**
	 * True when at least one of artist, album and year is set.
	 */
	public boolean hasTags() {
		return artist.length() > 0 || album.length() > 0 || year.length() > 0;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}
}
