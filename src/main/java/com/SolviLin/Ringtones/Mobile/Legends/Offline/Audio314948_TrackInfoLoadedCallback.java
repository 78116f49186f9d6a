package com.SolviLin.Ringtones.Mobile.Legends.Offline;

final class Audio314948_TrackInfoLoadedCallback implements TrackInfoCallback
{

    final Audio314948 this$0;
    final AudioItem val$track;

    Audio314948_TrackInfoLoadedCallback(Audio314948 audio, AudioItem item)
    {
        this$0 = audio;
        val$track = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this$0.removeDialog(3);
        Audio314948.clearTrackInfo(this$0);
        this$0.trackInfoTitle = val$track.title;
        // A null info clears artist, album and year, so values from an earlier track are not
        // shown. Title and description always come from the item.
        if (info!=null)
        {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$track.description;
        Audio314948.refreshTrackInfoFields(this$0);
        // Set before showDialog(2) is called.
        this$0.showingTrackInfo = true;
        Audio314948.resetTrackInfoView(this$0);
        this$0.showDialog(2);
    }
}
