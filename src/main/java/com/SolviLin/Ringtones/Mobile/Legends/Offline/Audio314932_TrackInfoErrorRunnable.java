/*
 * Error branch of the Audio314932 track-info flow, holding only the screen it reports to.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.widget.Toast;

/**
 * Unlike the success callback, this leaves every trackInfo field untouched, so the screen keeps
 * the values of the last item shown.
 */
final class Audio314932_TrackInfoErrorRunnable implements Runnable {
    final Audio314932 audio;
	
    Audio314932_TrackInfoErrorRunnable(Audio314932 audio) {
        this.audio = audio;
	}
    
    @Override
    public final void run() {
        // Dialog 3 is removed first, as on the success paths, and then a long toast reports the
        // failure.
        audio.removeDialog(3);

		// Alert the user
        Toast.makeText(
        			audio, 
        			R.string.unable_to_get_track_info, 
        			Toast.LENGTH_LONG
        			).show();
    }
}
