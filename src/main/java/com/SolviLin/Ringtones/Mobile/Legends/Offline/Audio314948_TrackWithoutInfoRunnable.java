/*
 * Fallback step for one Audio314948 item. It opens the track-info dialog from the item alone, with
 * no fetched tags.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

final class Audio314948_TrackWithoutInfoRunnable
    implements Runnable
{

    final Audio314948 audio;
    final AudioItem item;

    Audio314948_TrackWithoutInfoRunnable(Audio314948 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback with no track info: artist, album, year and shoutcast are blanked. Title and
        // description come from the item.
        audio.removeDialog(Audio314948.DIALOG_PREPARING_TRACK_INFO);
        // Clear and reset both run before this item's fields are written, unlike the callback,
        // where the reset comes after the refresh.
        Audio314948.clearTrackInfo(audio);
        Audio314948.resetTrackInfoView(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The refresh runs after all six fields hold this item's values, so the dialog opens with
        // them.
        Audio314948.refreshTrackInfoFields(audio);
        // Set before showDialog(DIALOG_TRACK_INFO) is called.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio314948.DIALOG_TRACK_INFO);
    }
}
