package com.SolviLin.Ringtones.Mobile.Legends.Offline;

final class Audio314948_TrackDownloadListener implements Downloader.DownloadListener
{

    final Audio314948 this$0;
    final AudioItem val$buyItem;

    Audio314948_TrackDownloadListener(Audio314948 audio, AudioItem item)
    {
        this$0 = audio;
        val$buyItem = item;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        // Hands the metadata to the outer class together with the item captured when this listener
        // was made.
        this$0.showTrackInfoDialog(val$buyItem, streammetadata);
    }

    @Override
    public final void onError(String html, int exit_code)
    {
        // Only exit codes -3 and -1 keep the HTML. All other codes are ignored.
        switch (exit_code)
        {
            case -3:
            case -1:
                this$0.lastErrorHtml = html;
                break;
            default:
                break;
        }
    }
}
