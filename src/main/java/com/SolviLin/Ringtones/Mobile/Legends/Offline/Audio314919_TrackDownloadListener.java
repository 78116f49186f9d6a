/*
 * Per-item download listener for Audio314919. Screen and item are fixed when it is built, so each
 * callback reports for that one item.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

/**
 * Listener tied to one item. Only error codes -3 and -1 keep their text, in lastHtml. Every other
 * code is ignored.
 */
final class Audio314919_TrackDownloadListener implements Downloader.DownloadListener {
	final Audio314919 audio;
	final AudioItem item;
	
	Audio314919_TrackDownloadListener(Audio314919 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see Downloader.DownloadListener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(String message, int code) {
		switch (code) {
			case -3:
			case -1:
				// A later -3 or -1 overwrites the earlier text, so lastHtml keeps only the latest
				// message.
				audio.lastHtml = message;
				break;
					
			default:
				break;
		}
	}

	/* (non-Javadoc)
	 * @see Downloader.DownloadListener#onMetadata(StreamMetadata)
	 */
	@Override
	public final void onMetadata(StreamMetadata meta) {
		// Metadata is handed on together with the item this listener was built for.
		audio.showTrackInfo(item, meta);
	}
}
