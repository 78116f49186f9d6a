/*
 * Success step of the Audio314951 track-info flow. It writes one item's values into fields the
 * owner screen exposes, then calls the screen's static helpers to copy them into the views and
 * reset the view before the info dialog opens.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

/**
 * Shows the track info dialog for an audio item, filled with the received
 * track info when there is one.
 */
final class Audio314951_TrackInfoLoadedCallback implements TrackInfoCallback
{
    /**
     * Fixed at construction, so one callback always reports for the same screen and item.
     */
    final Audio314951 owner;
    final AudioItem item;

    Audio314951_TrackInfoLoadedCallback(Audio314951 activity, AudioItem audioItem)
    {
        owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // The progress dialog is removed before the track info dialog is shown.
        owner.removeDialog(Audio314951.GETTING_TRACK_INFO_DIALOG_ID);
        // Clearing comes before every assignment, so nothing set for an earlier item survives.
        Audio314951.clearTrackInfo(owner);
        // The title comes from the item, never from trackInfo.
        owner.trackInfoTitle = this.item.title;

        // Without track info, the artist, album and year are blanked rather than left from an
        // earlier item.
        if (trackInfo != null)
        {
            // Values are copied as given, so a null field in trackInfo stays null.
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // The shoutcast field is always blank for an audio item.
        owner.trackInfoShoutcast = "";
        // The description also comes from the item on both branches.
        owner.trackInfoDescription = this.item.description;
        // The views are refreshed before the dialog is shown, so it opens with this item's values.
        Audio314951.refreshTrackInfoFields(owner);
        // The flag is set after the refresh and before resetTrackInfoView.
        owner.showingTrackInfo = true;
        Audio314951.resetTrackInfoView(owner);
        // The dialog opens last, once all fields and the view are set.
        owner.showDialog(Audio314951.TRACK_INFO_DIALOG_ID);
    }
}
