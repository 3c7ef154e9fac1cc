/*
 * Runnable that removes dialog 3 from the outer activity and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.lorrerel.klash;

import android.widget.Toast;

final class Audio612572TrackInfoErrorToast implements Runnable {
    final Audio612572 outer;

    Audio612572TrackInfoErrorToast(Audio612572 outerClass) {
        outer = outerClass;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
