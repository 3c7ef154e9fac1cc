package com.lorrerel.klash;

import android.widget.Toast;

final class Audio612570$19 implements Runnable {
	final Audio612570 this$0;

	Audio612570$19(Audio612570 audio612570) {
		this.this$0 = audio612570;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3, then reports the failure with a long toast.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
