/*
 * Runnable that removes dialog 3 on audio and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.lorrerel.klash;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio612577 audio;

    TrackInfoErrorTask(Audio612577 aAudio) {
        this.audio = aAudio;
    }

    @Override
    public final void run() {
          audio.removeDialog(3);
          Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
