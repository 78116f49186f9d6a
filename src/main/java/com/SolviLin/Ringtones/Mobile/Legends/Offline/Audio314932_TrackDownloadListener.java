/*
 * Per-item download listener for Audio314932. It routes metadata to the screen together with the
 * item fixed at construction.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

final class Audio314932_TrackDownloadListener implements Downloader.DownloadListener {
    final Audio314932 audio;
	 /**
	  * The item is private, so only this listener reads it.
	  */
	 private final AudioItem item;
    
    Audio314932_TrackDownloadListener(Audio314932 audio, AudioItem item) {
        this.audio = audio;
		this.item = item;
	}
    
    @Override
    public final void onMetadata(StreamMetadata metadata) {
    	// The item passed on is the one given at construction, not one taken from the metadata.
    	audio.showTrackInfo(item, metadata);
    }

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -1 and -3 keep the HTML in lastBadHtml. Every other code is ignored.
		switch (errorCode) {
		case -3:
		case -1:
			// A later -3 or -1 overwrites the earlier HTML.
			audio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
