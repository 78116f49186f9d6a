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

		audio.preserveTrackInfoIsServicePlaying();

		// Show the current track info
		audio.preserveTrackInfoStoreElsePop();
		audio.trackInfoTitle = item.title;
		// Unlike TrackInfoLoadedCallback, this always leaves artist, album and year blank. Only
		// the title and description come from the item.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.preserveTrackInfoRestore();

		audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
