/*
 * Success step for one Audio314948 item. It swaps the preparing dialog for the track-info dialog
 * and fills the screen's trackInfo fields in between, in the fixed order clear, assign, refresh,
 * flag, reset, show.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

final class Audio314948_TrackInfoLoadedCallback implements TrackInfoCallback
{

    final Audio314948 audio;
    final AudioItem item;

    Audio314948_TrackInfoLoadedCallback(Audio314948 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // The preparing dialog is removed before any field changes.
        audio.removeDialog(Audio314948.DIALOG_PREPARING_TRACK_INFO);
        // Clearing first means that fields not assigned below keep the cleared state.
        Audio314948.clearTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        // A null info clears artist, album and year, so values from an earlier track are not
        // shown. Title and description always come from the item.
        if (info!=null)
        {
            // Copied as given, so a null value in info stays null.
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast is blank on every call, with or without info.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The refresh reads the fields just assigned, so it must come after them.
        Audio314948.refreshTrackInfoFields(audio);
        // Set before showDialog(DIALOG_TRACK_INFO) is called.
        audio.showingTrackInfo = true;
        // On this path the reset follows the refresh, while the no-info runnable resets before
        // filling.
        Audio314948.resetTrackInfoView(audio);
        audio.showDialog(Audio314948.DIALOG_TRACK_INFO);
    }
}
