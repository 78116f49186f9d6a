/*
 * Relays downloader callbacks for one AudioItem to the Audio314920 activity. Metadata goes to
 * showTrackInfo, and messages for error codes -3 and -1 are kept in mLastErrorHtml; other codes
 * are ignored.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

final class TrackDownloadListener implements Downloader.DownloadListener {
	
	final Audio314920 activity;
	final AudioItem item;
	
	TrackDownloadListener(Audio314920 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}
	
	@Override
	public void onMetadata(StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public void onError(String message, int code) {
		switch (code) {
			case -3:
			case -1:
				activity.mLastErrorHtml = message;
				break;
		}
	}

}
