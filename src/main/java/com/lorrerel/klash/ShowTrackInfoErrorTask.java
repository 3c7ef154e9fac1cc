/*
 * Closes the owner's dialog 3 and shows a long toast with the track-info failure message.
 */
package com.lorrerel.klash;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {

	final Audio612586 owner;
	
	ShowTrackInfoErrorTask (Audio612586 owner){
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Close the progress dialog.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
