package com.SelnoRen.FullKicauLovebird;

import android.widget.Toast;

// Code for showing error message when getting track info.
final class Audio128079$19 implements Runnable {
    final Audio128079 this$0;

    Audio128079$19(Audio128079 audio128079) {
        this.this$0 = audio128079;
    }

    @Override
    final public void run() {
        // Closes the dialog with id 3 before the toast. The track info fields are left as they
        // were.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
