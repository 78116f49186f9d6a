/*
 * Error branch of the Audio314941 track-info flow. It names dialogs through the
 * Audio314941.Dialogs constants rather than raw ids.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.widget.Toast;

final class Audio314941_TrackInfoErrorRunnable implements Runnable {


	
final Audio314941 audio;
	
	Audio314941_TrackInfoErrorRunnable(Audio314941 audio)
	{
		super();
		this.audio = audio;
		
	}

	@Override
	public final void run() {
		
		// TRACK_INFO_PROGRESS is removed and a toast is shown instead of TRACK_INFO.
		audio.removeDialog(Audio314941.Dialogs.TRACK_INFO_PROGRESS);
		// No trackInfo field is touched, so only the toast reports the failure.
		Toast.makeText(audio,R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
