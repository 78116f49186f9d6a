package com.SolviLin.Ringtones.Mobile.Legends.Offline;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio314932 audio;
	private final AudioItem item;
    
    TrackInfoLoadedCallback(Audio314932 audio, AudioItem item) {
        this.audio = audio;
		this.item = item;
	}
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		
		audio.preserveTrackInfoIsServicePlaying();

		// Show the Track Info
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			// With no track info, artist, album and year are blanked, so values from an earlier
			// track never show.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.preserveTrackInfoRestore();
		audio.showingTrackInfo = true;
		audio.preserveTrackInfoStoreElsePop();

		audio.showDialog(2);
    }
}
