/*
 * A playlist callback for one captured audio item. It passes resolved item info to fetchTrackInfo
 * and stores the HTML in lastBadHtml for error codes -3 and -1.
 */
package com.welleBex;

final class Audio601191$16 implements IcyMetadataTask.PlaylistCallback {
	final Audio601197 this$0;
	final AudioItem val$audioItem;
	
	Audio601191$16(Audio601197 audio601191_this, AudioItem a) {
		this$0 = audio601191_this;
		val$audioItem = a;
	}
	
	@Override
	public final void onPlaylistItemInfo(LoadResult itemInfo) {
		this$0.fetchTrackInfo(val$audioItem, itemInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Any other error code is ignored.
		if (errorCode == -3 || errorCode == -1)
			this$0.lastBadHtml = html;
	}
}
