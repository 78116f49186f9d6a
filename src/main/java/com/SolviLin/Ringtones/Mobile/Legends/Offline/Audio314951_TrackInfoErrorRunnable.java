package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be retrieved.
 */
final class Audio314951_TrackInfoErrorRunnable implements Runnable
{
    final Audio314951 owner;

    Audio314951_TrackInfoErrorRunnable(Audio314951 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
