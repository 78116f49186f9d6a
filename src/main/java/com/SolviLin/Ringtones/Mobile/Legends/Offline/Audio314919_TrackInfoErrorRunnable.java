/*
 * Error branch of the Audio314919 track-info flow, holding only the screen it acts on.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user, with a long toast, that track info could not be fetched.
 */
final class Audio314919_TrackInfoErrorRunnable implements Runnable {
	final Audio314919 audio;

	Audio314919_TrackInfoErrorRunnable(Audio314919 audio) {
		this.audio = audio;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// DIALOG_GETTING_TRACK_INFO is the constant the other paths remove too, and no trackInfo
		// field is touched, so the screen keeps the last item's values.
		audio.removeDialog(Audio314919.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
