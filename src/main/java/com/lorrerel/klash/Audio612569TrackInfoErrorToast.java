/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.lorrerel.klash;

import android.widget.Toast;

final class Audio612569TrackInfoErrorToast implements Runnable {
	final Audio612569 activity;

	Audio612569TrackInfoErrorToast(Audio612569 audio612569) {
		this.activity = audio612569;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
