/*
 * Clears the owning screen's track info, fills it from the item's own title and description with
 * every other field blanked, and opens the track info dialog after removing the progress dialog.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

/**
 * Shows the track info dialog with only the item's own title and
 * description.
 */
final class Audio314951_TrackWithoutInfoRunnable implements Runnable
{
    final Audio314951 owner;
    final AudioItem item;

    Audio314951_TrackWithoutInfoRunnable(Audio314951 activity, AudioItem audioItem)
    {
        owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        // This gives the same end state as a null track info in the callback: the progress dialog
        // is removed, and the track info dialog shows only the item's title and description.
        owner.removeDialog(Audio314951.GETTING_TRACK_INFO_DIALOG_ID);
        Audio314951.clearTrackInfo(owner);
        Audio314951.resetTrackInfoView(owner);
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        // Runs only after all six fields are assigned, so the refresh reads these values rather
        // than the cleared ones from clearTrackInfo.
        Audio314951.refreshTrackInfoFields(owner);
        // The flag is raised before showDialog, so it is already set when the dialog is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio314951.TRACK_INFO_DIALOG_ID);
    }
}
