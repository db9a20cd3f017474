/*
 * Callback bound to one AudioItem that hands a playlist lookup result to the activity's
 * fetchTrackInfo and keeps the raw html from certain errors in lastBadHtml.
 */
package com.welleBex;

final class Audio601197$16 implements IcyMetadataTask.PlaylistCallback {
	final Audio601197 audio;
	final AudioItem item;

	Audio601197$16(Audio601197 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onPlaylistItemInfo(LoadResult result) {
		audio.fetchTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 record html; all other codes are ignored.
		if ((errorCode == -3) || (errorCode == -1)) {
			audio.lastBadHtml = html;
		}
	}
}
