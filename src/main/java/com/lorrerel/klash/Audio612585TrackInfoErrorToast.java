/*
 * Failure path: removes dialog 3 from the Audio612585, then shows a long toast saying track info
 * could not be fetched.
 */
package com.lorrerel.klash;

import android.widget.Toast;

final class Audio612585TrackInfoErrorToast implements Runnable {
	final Audio612585 outer;

	Audio612585TrackInfoErrorToast(Audio612585 audio612585) {
		this.outer = audio612585;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
