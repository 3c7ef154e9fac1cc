/*
 * Runnable that removes dialog 3 from its owner and shows a long toast saying track info is
 * unavailable.
 */
package com.lorrerel.klash;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

	final Audio612582 owner;

	TrackInfoFailureRunnable(Audio612582 activity) {

		owner = activity;
	}

	@Override
	public final void run() {

		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
	}
}
