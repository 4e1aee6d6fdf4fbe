/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.SelnoRen.FullKicauLovebird;

import android.widget.Toast;

final class Audio243139$19 implements Runnable {
	final Audio243139 audio;

    Audio243139$19(Audio243139 ui) {
        audio = ui;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 
            Toast.LENGTH_LONG).show(); 
    }
}
