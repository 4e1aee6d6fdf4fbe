package com.SelnoRen.FullKicauLovebird;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be fetched.
 */
final class Audio128078MissingTrackRunnable implements Runnable
{
    final Audio128078 this$0; 
    
    Audio128078MissingTrackRunnable(Audio128078 audio128078)
    {
		super();
        this$0 = audio128078;
    }

	@Override
	public final void run()
    {
    	this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
