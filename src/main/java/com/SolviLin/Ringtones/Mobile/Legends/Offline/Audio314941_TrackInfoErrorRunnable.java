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
		
		// Dialog 3 is removed and a toast is shown instead of dialog 2.
		audio.removeDialog(3);
		Toast.makeText(audio,R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
