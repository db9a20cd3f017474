/*
 * Fills the activity's track-info fields when a lookup returns, then swaps the progress dialog for
 * the track-info dialog. Title and description come from the item, and artist, year and album come
 * from the result.
 */
package com.welleBex;

final class Audio601203$17 implements TrackInfoListener {

    final Audio601197 audio;
    final AudioItem item;

    Audio601203$17(Audio601197 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(Audio601197.DIALOG_GETTING_INFO);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result gives empty strings, not null, for artist, year and album.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoYear = trackInfo.year;
            audio.trackInfoAlbum = trackInfo.album;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoYear = "";
            audio.trackInfoAlbum = "";
        }
        // The shoutcast field is always blank on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        // Set before showDialog(Audio601197.DIALOG_TRACK_INFO), so code reached from that call already sees the flag.
        audio.showingTrackInfo = true;
        audio.endTrackInfoLookup();
        audio.showDialog(Audio601197.DIALOG_TRACK_INFO);
    }
}
