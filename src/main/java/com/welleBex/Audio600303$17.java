package com.welleBex;

final class Audio600303$17 implements TrackInfoCallback {
	final Audio600303 this$0;
	final AudioItem val$audioItem;
	
	Audio600303$17(Audio600303 audio600303_this, AudioItem a) {
		this$0 = audio600303_this;
		val$audioItem = a;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audio600303.access$4500(this$0);
		this$0.trackInfoTitle = val$audioItem.title;
		// A null result still opens dialog 2 with artist, album and year left blank. Title and
		// description always come from the audio item.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		Audio600303.access$4300(this$0);
		this$0.showingTrackInfo = true;
		Audio600303.access$4700(this$0);
		this$0.showDialog(2);
	}
}
