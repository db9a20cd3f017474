/*
 * Fills the activity's track-info fields when a lookup for one item finishes, then swaps the
 * getting-info progress dialog for the track-info dialog.
 */
package com.welleBex;

final class Audio601197$17 implements TrackInfoListener {
	final Audio601197 audio;
	final AudioItem item;

	Audio601197$17(Audio601197 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(Audio601197.DIALOG_GETTING_INFO);
		audio.resetTrackInfo();
		
		audio.trackInfoTitle = item.title;
		// Title and description always come from the item; with no lookup result, artist, album
		// and year are blanked instead.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoAlbum = "";
			audio.trackInfoArtist = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.endTrackInfoLookup();
		audio.showDialog(Audio601197.DIALOG_TRACK_INFO);
	}
}
