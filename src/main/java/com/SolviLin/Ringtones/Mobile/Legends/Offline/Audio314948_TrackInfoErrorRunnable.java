package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.widget.Toast;

final class Audio314948_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio314948 this$0;

    Audio314948_TrackInfoErrorRunnable(Audio314948 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
