package com.welleBex;

import android.widget.Toast;

final class Audio601197$19 implements Runnable {
	final Audio601197 audio;

	Audio601197$19(Audio601197 paramAudio601197) {
		audio = paramAudio601197;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
