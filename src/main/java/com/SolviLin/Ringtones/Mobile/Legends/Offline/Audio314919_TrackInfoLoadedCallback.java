/*
 * Result handler for one Audio314919 item. Between removing DIALOG_GETTING_TRACK_INFO and showing
 * DIALOG_TRACK_INFO, it rewrites the screen's shared trackInfo fields and pushes them to the
 * views.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

/**
 * Fills the track info fields for one item from a TrackInfo result, then shows dialog 2.
 */
final class Audio314919_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio314919 audio;
	final AudioItem item;
	
	Audio314919_TrackInfoLoadedCallback(Audio314919 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see TrackInfoCallback#onTrackInfo(TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo tinfo) {
		audio.removeDialog(Audio314919.DIALOG_GETTING_TRACK_INFO);
		
		// Clearing first drops every field from an earlier item. A null result leaves artist,
		// album and year as empty strings.
		Audio314919.clearTrackInfo(audio);
		// Title and description come from the item on both branches; only artist, album and year
		// depend on tinfo.
		audio.trackInfoTitle = item.title;
		
		if (tinfo != null) {
			// Copied as given, so a null in tinfo stays null in the screen.
			audio.trackInfoArtist = tinfo.artist;
			audio.trackInfoAlbum = tinfo.album;
			audio.trackInfoYear = tinfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The refresh runs after all six fields are set. The flag and resetTrackInfoView follow,
		// then the dialog is shown.
		Audio314919.refreshTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		Audio314919.resetTrackInfoView(audio);
		audio.showDialog(Audio314919.DIALOG_TRACK_INFO);
	}
}
