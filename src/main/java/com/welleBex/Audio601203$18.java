package com.welleBex;

final class Audio601203$18 implements Runnable {

    final Audio601203 audio;
    final AudioItem item;

    Audio601203$18(Audio601203 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio601203.access$4500(audio);
        // Unlike the track-info callback, access$4700 runs here before the info fields are filled.
        Audio601203.access$4700(audio);
        audio.infoTitle = item.title;
        // Artist, song, album and details are left empty; only title and URL are known.
        audio.infoArtist = "";
        audio.infoSong = "";
        audio.infoAlbum = "";
        audio.infoDetails = "";
        audio.infoUrl = item.url;
        Audio601203.access$4300(audio);
        audio.showingInfoDialog = true;
        audio.showDialog(2);
    }
}
