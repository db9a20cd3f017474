/*
 * Handles the end of a track-info lookup by filling the owner's track-info fields, ending the
 * lookup and showing the track-info dialog.
 */
package com.welleBex;

final class Audio601191$17 implements TrackInfoListener {
	final Audio601197 this$0;
	final AudioItem val$audioItem;
	
	Audio601191$17(Audio601197 audio601191_this, AudioItem a) {
		this$0 = audio601191_this;
		val$audioItem = a;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(Audio601197.DIALOG_GETTING_INFO);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$audioItem.title;
		// When the result is null, artist, album and year are emptied, while the title and
		// description still come from the captured audio item.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.endTrackInfoLookup();
		this$0.showDialog(Audio601197.DIALOG_TRACK_INFO);
	}
}
