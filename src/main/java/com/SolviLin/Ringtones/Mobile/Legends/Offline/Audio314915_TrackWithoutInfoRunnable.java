/*
 * No-result branch for Audio314915. It opens the info dialog for one item straight from the
 * AudioItem and needs no TrackInfo.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

/**
 * Shows dialog 2 with only the item's title and description. Every other field is set to an empty
 * string.
 */
final class Audio314915_TrackWithoutInfoRunnable implements Runnable {
	final Audio314915 audio;
	final AudioItem item;
	
	Audio314915_TrackWithoutInfoRunnable(Audio314915 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		audio.removeDialog(Audio314915.GETTING_TRACK_INFO_DIALOG_ID);
		// Clearing first means no value from an earlier item survives.
		Audio314915.clearTrackInfo(audio);
		// Unlike the callback path, the view is reset here before the fields are refilled.
		Audio314915.resetTrackInfoView(audio);					
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The refresh runs only after all six fields are set, so the views get this item's values.
		// The flag is then set just before the dialog is shown.
		Audio314915.refreshTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(Audio314915.TRACK_INFO_DIALOG_ID);
	}
}
