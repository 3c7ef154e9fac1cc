package com.lorrerel.klash;

import android.widget.Toast;

final class Audio612587$19
	implements Runnable
{

	final Audio612587 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG; dialog 3 is removed before the toast shows.
		Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, 1);
		toast.show();
	}

	Audio612587$19(Audio612587 audio)
	{
		this$0 = audio;
	}
}
