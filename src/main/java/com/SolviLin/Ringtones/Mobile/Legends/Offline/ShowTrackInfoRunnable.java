/*
 * Fills the track-info fields of an Audio314932 from one playlist item, removes dialog 3 and shows
 * dialog 2. The fields are all assigned before refreshTrackInfoFields is called, and
 * showingTrackInfo is set before showDialog.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio314932 audio;
	private final AudioItem item;
    
    ShowTrackInfoRunnable(Audio314932 audio, AudioItem item) {
        this.audio = audio;
		this.item = item;
	}
    
    @Override
    public final void run() {
        audio.removeDialog(3);

		Audio314932.clearTrackInfo(audio);

		// Show the current track info
		Audio314932.resetTrackInfoView(audio);
		audio.trackInfoTitle = item.title;
		// Unlike Audio314932_TrackInfoLoadedCallback, this always leaves artist, album and year blank. Only
		// the title and description come from the item.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio314932.refreshTrackInfoFields(audio);

		audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
