/*
 * No-result branch of the Audio314919 track-info flow, the counterpart of the loaded callback that
 * needs no TrackInfo at all.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

/**
 * Shows dialog 2 with only the item's title and description. Every other field is set to an empty
 * string.
 */
final class Audio314919_TrackWithoutInfoRunnable implements Runnable {
	final Audio314919 audio;
	final AudioItem item;
	
	Audio314919_TrackWithoutInfoRunnable(Audio314919 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// The progress dialog is removed before any state changes.
		audio.removeDialog(Audio314919.DIALOG_GETTING_TRACK_INFO);
		Audio314919.clearTrackInfo(audio);
		// Unlike the callback path, the view is reset here before the fields are refilled.
		Audio314919.resetTrackInfoView(audio);					
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The refresh waits until all six fields hold this item's values, and the flag is set
		// before the dialog is shown.
		Audio314919.refreshTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(Audio314919.DIALOG_TRACK_INFO);
	}
}
