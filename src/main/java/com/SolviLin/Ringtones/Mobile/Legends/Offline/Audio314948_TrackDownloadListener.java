/*
 * Download listener bound to one Audio314948 item. Metadata goes to showTrackInfoDialog, and the
 * error text of two codes is kept on the screen.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

final class Audio314948_TrackDownloadListener implements Downloader.DownloadListener
{

    /**
     * Set once by the constructor, so the listener stays tied to this screen and item for its
     * lifetime.
     */
    final Audio314948 audio;
    final AudioItem item;

    Audio314948_TrackDownloadListener(Audio314948 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        // Hands the metadata to the outer class together with the item captured when this listener
        // was made.
        audio.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the HTML. All other codes are ignored.
        switch (code)
        {
            case -3:
            case -1:
                // Overwrites any earlier text, so lastErrorHtml holds only the latest -3 or -1
                // message.
                audio.lastErrorHtml = html;
                break;
            default:
                break;
        }
    }
}
