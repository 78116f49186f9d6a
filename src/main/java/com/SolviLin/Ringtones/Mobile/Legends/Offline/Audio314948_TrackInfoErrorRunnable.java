/*
 * Failure step for Audio314948. It removes the DIALOG_PREPARING_TRACK_INFO dialog and shows a long
 * toast, leaving every trackInfo field as it was.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.widget.Toast;

final class Audio314948_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio314948 audio;

    Audio314948_TrackInfoErrorRunnable(Audio314948 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio314948.DIALOG_PREPARING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
