/*
 * A Runnable that removes dialog 3 from Audio612583 and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.lorrerel.klash;

import android.widget.Toast;

final class Audio612583TrackInfoErrorToast implements Runnable {
    
	Audio612583TrackInfoErrorToast(Audio612583 audio) {
		outer = audio;
	}

	final Audio612583 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
