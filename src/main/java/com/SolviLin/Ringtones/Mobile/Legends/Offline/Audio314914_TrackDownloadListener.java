/*
 * Bridges download callbacks for one item back to its Audio314914 screen. The item is kept so that
 * metadata is always shown against the track it was requested for.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

/**
 * Forwards metadata for one item. Only statuses -3 and -1 keep the message; other errors are
 * dropped.
 */
final class Audio314914_TrackDownloadListener implements Downloader.DownloadListener {
	final Audio314914 audio;
	final AudioItem item;
	
	Audio314914_TrackDownloadListener(final Audio314914 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(final String message, final int status) {
		switch (status) {
			case -3:
			case -1:
				// As the last statement of the switch there is nothing to fall into. A later -3 or
				// -1 overwrites any earlier message.
				audio.lastBadHtml = message;
		}
	}
}
