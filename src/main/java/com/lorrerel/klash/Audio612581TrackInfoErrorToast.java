/*
 * A Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.lorrerel.klash;

import android.widget.Toast;

final class Audio612581TrackInfoErrorToast implements Runnable {
    final Audio612581 audio;
    
    Audio612581TrackInfoErrorToast(Audio612581 audio)
    {
      this.audio = audio;
    }
    
    @Override
    public final void run()
    {
      this.audio.removeDialog(3);
      // Duration 1 is the value of Toast.LENGTH_LONG.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
  }
