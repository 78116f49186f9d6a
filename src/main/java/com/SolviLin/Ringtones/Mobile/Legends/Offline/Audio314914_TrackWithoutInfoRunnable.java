/*
 * Fallback step that opens the track-info dialog for one Audio314914 item using only what the
 * AudioItem carries, with no fetched tags.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

final class Audio314914_TrackWithoutInfoRunnable implements Runnable {
	final Audio314914 audio;
	final AudioItem item;
	
	Audio314914_TrackWithoutInfoRunnable(final Audio314914 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same as the no-data track-info path, except resetTrackInfoView runs before the fields are
		// filled and before showingTrackInfo is set.
		audio.removeDialog(3);
		// Clearing and then resetting both act on the emptied state, before any field for this
		// item is set.
		Audio314914.clearTrackInfo(audio);
		Audio314914.resetTrackInfoView(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The refresh copies into the views only after all six fields are assigned, and showDialog
		// comes last.
		Audio314914.refreshTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
