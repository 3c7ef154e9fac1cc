/*
 * When run, removes dialog 3 from the Audio612573 activity it holds, then shows a long toast with
 * the unable_to_get_track_info string over that activity.
 */
package com.lorrerel.klash;

import android.widget.Toast;

final class Audio612573TrackInfoErrorToast implements Runnable {
    /**
     * The {@link com.lorrerel.klash.Audio612573} activity that created this runnable.
     */
    final Audio612573 audio;

    Audio612573TrackInfoErrorToast(final Audio612573 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
