/*
 * Error step of the Audio314951 track-info flow; it holds only the screen.
 */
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
        // The progress dialog is removed first, and no trackInfo field changes, so the earlier
        // values remain in the screen.
        owner.removeDialog(Audio314951.GETTING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
