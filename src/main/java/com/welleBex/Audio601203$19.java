package com.welleBex;

import android.widget.Toast;

final class Audio601203$19 implements Runnable {

    final Audio601197 audio;

    Audio601203$19(Audio601197 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
