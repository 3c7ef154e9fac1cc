/*
 * A Runnable that closes dialog 3 on Audio612584 and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.lorrerel.klash;

import android.widget.Toast;

final class Audio612584TrackInfoErrorToast implements Runnable {
	final Audio612584 activity;
	Audio612584TrackInfoErrorToast(Audio612584 activity) { 
		this.activity = activity;
	}
	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
