package com.welleBex;

/**
 * Opens dialog 2 with only title and description filled in. Shoutcast, artist, album and year are
 * blank.
 */
final class Audio600303$18 implements Runnable {
	final Audio600303 this$0;
	final AudioItem val$audioItem;
	
	Audio600303$18(Audio600303 audio600303_this, AudioItem a) {
		this$0 = audio600303_this;
		val$audioItem = a;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio600303.access$4500(this$0);
		Audio600303.access$4700(this$0);
		this$0.trackInfoTitle = val$audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		Audio600303.access$4300(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
