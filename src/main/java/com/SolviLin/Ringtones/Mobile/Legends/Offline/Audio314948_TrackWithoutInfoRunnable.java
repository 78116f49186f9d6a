package com.SolviLin.Ringtones.Mobile.Legends.Offline;

final class Audio314948_TrackWithoutInfoRunnable
    implements Runnable
{

    final Audio314948 this$0;
    final AudioItem val$track;

    Audio314948_TrackWithoutInfoRunnable(Audio314948 audio, AudioItem item)
    {
        this$0 = audio;
        val$track = item;
    }

    @Override
    public final void run()
    {
        // Fallback with no track info: artist, album, year and shoutcast are blanked. Title and
        // description come from the item.
        this$0.removeDialog(3);
        Audio314948.clearTrackInfo(this$0);
        Audio314948.resetTrackInfoView(this$0);
        this$0.trackInfoTitle = val$track.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$track.description;
        Audio314948.refreshTrackInfoFields(this$0);
        // Set before showDialog(2) is called.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
