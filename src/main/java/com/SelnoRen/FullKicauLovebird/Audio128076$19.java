/*
 * Removes dialog 3 from Audio128076 and shows the unable_to_get_track_info string as a long toast.
 */
package com.SelnoRen.FullKicauLovebird;

import android.widget.Toast;

final class Audio128076$19 implements Runnable {
 final Audio128076 audio;

 Audio128076$19(Audio128076 Audio128076) {
     this.audio = Audio128076;
 }

 @Override
 public final void run() {
     this.audio.removeDialog(3);
     Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
 }
}
