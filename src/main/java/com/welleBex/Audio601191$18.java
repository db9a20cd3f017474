/*
 * Shows the track-info dialog using only the captured audio item's title and description, with
 * artist, album, year and shoutcast blanked. The lookup is ended before the fields are set, unlike
 * in the lookup listener.
 */
package com.welleBex;

final class Audio601191$18 implements Runnable {
	final Audio601197 this$0;
	final AudioItem val$audioItem;
	
	Audio601191$18(Audio601197 audio601191_this, AudioItem a) {
		this$0 = audio601191_this;
		val$audioItem = a;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(Audio601197.DIALOG_GETTING_INFO);
		this$0.resetTrackInfo();
		this$0.endTrackInfoLookup();
		this$0.trackInfoTitle = val$audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(Audio601197.DIALOG_TRACK_INFO);
	}
}
