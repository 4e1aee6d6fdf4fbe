/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string,
 * passing the literal 1 as the toast duration.
 */
package com.SelnoRen.FullKicauLovebird;

import android.widget.Toast;

final class Audio243146$19 implements Runnable {
    final com.SelnoRen.FullKicauLovebird.Audio243146 activity;

    Audio243146$19(com.SelnoRen.FullKicauLovebird.Audio243146 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
