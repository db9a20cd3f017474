/*
 * Shows the track-info dialog for one item with only its own title and description, and every
 * looked-up field set to an empty string.
 */
package com.welleBex;

final class Audio601197$18 implements Runnable {
	final Audio601197 audio;
	final AudioItem item;

	Audio601197$18(Audio601197 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio601197.DIALOG_GETTING_INFO);
		audio.resetTrackInfo();
		audio.endTrackInfoLookup();

		audio.trackInfoTitle = item.title;
		audio.trackInfoAlbum = "";
		audio.trackInfoArtist = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		// The flag is set before the dialog is requested, as in the track-info listener.
		audio.showingTrackInfo = true;
		audio.showDialog(Audio601197.DIALOG_TRACK_INFO);
	}
}
