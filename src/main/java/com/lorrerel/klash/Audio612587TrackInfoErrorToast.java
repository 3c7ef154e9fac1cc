/*
 * A Runnable that removes dialog 3 from Audio612587 and shows the unable_to_get_track_info string
 * as a toast.
 */
package com.lorrerel.klash;

import android.widget.Toast;

final class Audio612587TrackInfoErrorToast
	implements Runnable
{

	final Audio612587 activity;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Duration 1 is the value of Toast.LENGTH_LONG.
		Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, 1);
		toast.show();
	}

	Audio612587TrackInfoErrorToast(Audio612587 audio)
	{
		activity = audio;
	}
}
