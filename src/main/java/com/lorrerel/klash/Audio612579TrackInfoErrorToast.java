/*
 * Runnable that removes dialog 3 from Audio612579 and shows a long toast with the
 * unable_to_get_track_info message, using the activity as its Context.
 */
package com.lorrerel.klash;

import android.widget.Toast;

final class Audio612579TrackInfoErrorToast implements Runnable {
    final Audio612579 activity;

    Audio612579TrackInfoErrorToast(Audio612579 audio612579) {
        this.activity = audio612579;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
