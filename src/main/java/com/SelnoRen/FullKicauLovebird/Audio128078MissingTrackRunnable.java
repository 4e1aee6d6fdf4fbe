/*
 * Runnable for Audio128078 that, unlike the other track info runnables, opens no info dialog: it
 * only removes dialog 3 and leaves a long toast.
 */
package com.SelnoRen.FullKicauLovebird;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be fetched.
 */
final class Audio128078MissingTrackRunnable implements Runnable
{
    final Audio128078 activity;
    
    Audio128078MissingTrackRunnable(Audio128078 audio128078)
    {
		super();
        activity = audio128078;
    }

	@Override
	public final void run()
    {
    	activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
