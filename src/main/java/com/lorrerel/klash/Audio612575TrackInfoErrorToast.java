/*
 * Runnable for its owner activity that, when run, ends a track-info attempt by closing dialog 3
 * and showing a toast that track info is unavailable.
 */
package com.lorrerel.klash;

import android.widget.Toast;

final class Audio612575TrackInfoErrorToast implements Runnable
{
	final Audio612575 owner;
	
	Audio612575TrackInfoErrorToast(Audio612575 activity)
	{
		this.owner = activity;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Closes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
