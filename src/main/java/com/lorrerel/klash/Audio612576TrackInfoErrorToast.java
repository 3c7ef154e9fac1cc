/*
 * Runnable bound to one Audio612576 activity: running it removes that activity's dialog 3 and
 * reports, through a toast, that track info could not be obtained.
 */
package com.lorrerel.klash;

import android.widget.Toast;

final class Audio612576TrackInfoErrorToast
  implements Runnable
{
  final Audio612576 owner;

  Audio612576TrackInfoErrorToast(Audio612576 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
