/*
 * A Runnable tied to one activity that reports a failed track-info lookup. It works on dialogs and
 * toasts, so it must run on the main thread.
 */
package com.SelnoRen.FullKicauLovebird;

import android.widget.Toast;

final class ResetRunnable implements Runnable {
    final Audio128075 activity;
    
    ResetRunnable(Audio128075 activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        // Closes dialog 3 and reports the failure with a long toast.
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
