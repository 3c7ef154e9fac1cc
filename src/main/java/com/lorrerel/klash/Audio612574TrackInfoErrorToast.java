/*
 * Runnable that removes dialog 3 from Audio612574 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.lorrerel.klash;

import android.widget.Toast;

final class Audio612574TrackInfoErrorToast
implements Runnable {

    Audio612574TrackInfoErrorToast(Audio612574 audio612574) {
        activity = audio612574;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio612574 activity;
}
