/*
 * Playlist callback for one item: it keeps the error text on the activity for error codes -3 and
 * -1 and passes item info on to fetchTrackInfo.
 */
package com.welleBex;

final class Audio601203$16 implements IcyMetadataTask.PlaylistCallback {

    final Audio601197 audio;
    final AudioItem item;

    Audio601203$16(Audio601197 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Any other error code is ignored, so lastBadHtml keeps its earlier value.
        if (errorCode == -3) {
            audio.lastBadHtml = error;
        } else if (errorCode == -1) {
            audio.lastBadHtml = error;
        }
    }

    @Override
    public final void onPlaylistItemInfo(LoadResult playlistItemInfo) {
        this.audio.fetchTrackInfo(this.item, playlistItemInfo);
    }
}
