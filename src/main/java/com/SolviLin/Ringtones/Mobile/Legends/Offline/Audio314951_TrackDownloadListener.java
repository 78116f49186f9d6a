/*
 * Links one Audio314951 screen, held as owner, to the AudioItem a download was started for. Every
 * callback reports against that same item.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

/**
 * Shows the received metadata for an audio item, and keeps the message of
 * the error codes -3 and -1.
 */
final class Audio314951_TrackDownloadListener implements Downloader.DownloadListener
{
    /**
     * Both are assigned once in the constructor.
     */
    final Audio314951 owner;
    final AudioItem item;

    Audio314951_TrackDownloadListener(Audio314951 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata)
    {
        // The item passed on is the stored one, whatever the metadata describes.
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String message,
                                 final int code)
    {
        // Only codes -3 and -1 keep their message, in lastBad7Html. Other codes are ignored and
        // show nothing.
        switch (code)
        {
            case -3:
            case -1:
            {
                // Each -3 or -1 replaces the message stored before it.
                owner.lastBad7Html = message;
                break;
            }
        }
    }
}
