/*
 * Failure path of a track-info lookup: closes the progress dialog and shows a long toast saying
 * track info is unavailable.
 */
package com.welleBex;

import android.widget.Toast;

final class Audio601203$19 implements Runnable {

    final Audio601197 audio;

    Audio601203$19(Audio601197 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio601197.DIALOG_GETTING_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
