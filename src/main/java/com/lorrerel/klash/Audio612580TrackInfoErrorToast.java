/*
 * Closes dialog 3 on the owning Audio612580, then shows a long toast reporting that track info
 * could not be fetched.
 */
package com.lorrerel.klash;

import android.widget.Toast;

final class Audio612580TrackInfoErrorToast implements Runnable {

	final Audio612580 owner;

	Audio612580TrackInfoErrorToast(Audio612580 activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
