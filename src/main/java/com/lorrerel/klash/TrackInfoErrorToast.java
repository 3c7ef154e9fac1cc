/*
 * Removes dialog 3 and shows a long toast saying the track info could not be loaded.
 */
package com.lorrerel.klash;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	private final Audio612578 audio;
	
	TrackInfoErrorToast(final Audio612578 audio) {
		super();
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Toast error.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
