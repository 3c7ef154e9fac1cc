/*
 * Failure path for a track info lookup on an Audio612571 screen, run as a Runnable: it removes
 * dialog 3 and shows an error toast.
 */
package com.lorrerel.klash;

import android.widget.Toast;

final class Audio612571TrackInfoErrorToast implements Runnable {
final Audio612571 owner;

Audio612571TrackInfoErrorToast(Audio612571 audio) {
    this.owner = audio;
}


    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. No follow-up dialog is shown.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
