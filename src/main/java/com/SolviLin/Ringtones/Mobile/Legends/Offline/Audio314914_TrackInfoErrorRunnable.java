/*
 * Failure step of the Audio314914 track-info flow, packaged as a Runnable that holds only the
 * screen.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.widget.Toast;

final class Audio314914_TrackInfoErrorRunnable implements Runnable {
	final Audio314914 audio;
	
	Audio314914_TrackInfoErrorRunnable(final Audio314914 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Dismisses dialog 3 and reports the failure with a long toast.
		audio.removeDialog(3);
		// The screen itself serves as the toast's Context.
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
