package com.welleBex;

final class Audio601203$18 implements Runnable {

    final Audio601197 audio;
    final AudioItem item;

    Audio601203$18(Audio601197 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio601197.DIALOG_GETTING_INFO);
        audio.resetTrackInfo();
        // Unlike the track-info callback, endTrackInfoLookup runs here before the info fields are filled.
        audio.endTrackInfoLookup();
        audio.trackInfoTitle = item.title;
        // Artist, year, album and shoutcast are left empty; only title and description are known.
        audio.trackInfoArtist = "";
        audio.trackInfoYear = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio601197.DIALOG_TRACK_INFO);
    }
}
