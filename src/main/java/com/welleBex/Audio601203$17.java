package com.welleBex;

final class Audio601203$17 implements TrackInfoCallback {

    final Audio601203 audio;
    final AudioItem item;

    Audio601203$17(Audio601203 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio601203.access$4500(audio);
        audio.infoTitle = item.title;
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoSong = trackInfo.song;
            audio.infoAlbum = trackInfo.album;
        } else {
            audio.infoArtist = "";
            audio.infoSong = "";
            audio.infoAlbum = "";
        }
        audio.infoDetails = "";
        audio.infoUrl = item.url;
        Audio601203.access$4300(audio);
        // Set before showDialog(2), so code reached from that call already sees the flag.
        audio.showingInfoDialog = true;
        Audio601203.access$4700(audio);
        audio.showDialog(2);
    }
}
