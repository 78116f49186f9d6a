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
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
