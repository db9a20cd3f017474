/*
 * Dismisses the getting-info dialog and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.welleBex;

import android.widget.Toast;

final class Audio600303$19 implements Runnable {
	final Audio601197 this$0;
	
	Audio600303$19(Audio601197 audio600303_this) {
		this$0 = audio600303_this;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(Audio601197.DIALOG_GETTING_INFO);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
