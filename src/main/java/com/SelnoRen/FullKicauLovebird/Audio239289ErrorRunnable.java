package com.SelnoRen.FullKicauLovebird;

import android.widget.Toast;

/**
 * Closes the dialog and tells the user that the track info could not be retrieved.
 */
final class Audio239289ErrorRunnable implements Runnable {
    final Audio239289 owner;

    Audio239289ErrorRunnable(Audio239289 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, as in the success paths, then a long toast is shown.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
