package com.welleBex;

final class Audio601197$16 implements IcyMetadataTask.PlaylistCallback {
	final Audio601197 audio;
	final AudioItem item;

	Audio601197$16(Audio601197 paramAudio601197, AudioItem paramAudioItem) {
		audio = paramAudio601197;
		item = paramAudioItem;
	}

	@Override
	public final void onPlaylistItemInfo(LoadResult result) {
		audio.fetchTrackInfo(item, result);
	}

	@Override
	public final void onError(String base, int index) {
		// Only codes -3 and -1 record base; all other codes are ignored.
		if ((index == -3) || (index == -1)) {
			audio.lastBadHtml = base;
		}
	}
}
