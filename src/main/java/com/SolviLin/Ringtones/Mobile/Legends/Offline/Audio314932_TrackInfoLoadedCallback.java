/*
 * Success handler for the Audio314932 track-info request. It rewrites the screen's trackInfo
 * fields for one item and then opens the info dialog.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

final class Audio314932_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio314932 audio;
	private final AudioItem item;
    
    Audio314932_TrackInfoLoadedCallback(Audio314932 audio, AudioItem item) {
        this.audio = audio;
		this.item = item;
	}
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		
		// Clearing runs before any assignment, so fields this method does not set stay at their
		// cleared values.
		Audio314932.clearTrackInfo(audio);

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
		// Shoutcast and description do not depend on trackInfo; the description is the item's own.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The refresh copies the fields into the views before the flag is set and the view reset
		// runs.
		Audio314932.refreshTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		Audio314932.resetTrackInfoView(audio);

		// showDialog comes last, after all state is in place.
		audio.showDialog(2);
    }
}
