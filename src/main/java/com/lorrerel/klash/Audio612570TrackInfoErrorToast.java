/*
 * Runnable that removes the activity's dialog 3, then shows the unable_to_get_track_info message
 * as a long toast.
 */
package com.lorrerel.klash;

import android.widget.Toast;

final class Audio612570TrackInfoErrorToast implements Runnable {
	final Audio612570 activity;

	Audio612570TrackInfoErrorToast(Audio612570 audio612570) {
		this.activity = audio612570;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
