/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.SelnoRen.FullKicauLovebird;

import android.widget.Toast;

final class Audio243158$19 implements Runnable
{
	final Audio243158 activity;

	Audio243158$19(Audio243158 audioActivity)
	{
		this.activity = audioActivity;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
