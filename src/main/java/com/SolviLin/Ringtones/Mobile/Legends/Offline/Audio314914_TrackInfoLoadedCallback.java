/*
 * Success step of the Audio314914 track-info flow. It writes one item's values into the screen's
 * shared trackInfo fields, which the screen's static helpers then copy into the views before the
 * dialog opens.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

final class Audio314914_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio314914 audio;
	final AudioItem item;
	
	Audio314914_TrackInfoLoadedCallback(final Audio314914 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Swaps dialog 3 for dialog 2. A null trackInfo leaves artist, album and year empty.
		// refreshTrackInfoFields must run before showDialog.
		audio.removeDialog(3);
		// Clearing comes first, so the values assigned below are the only ones left for this item.
		Audio314914.clearTrackInfo(audio);
		// Title and description come from the item on both branches; only artist, album and year
		// depend on trackInfo.
		audio.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		// The shoutcast field is blank on every call.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio314914.refreshTrackInfoFields(audio);
		// The flag is set before resetTrackInfoView here, while the no-info path resets right
		// after clearing.
		audio.showingTrackInfo = true;
		Audio314914.resetTrackInfoView(audio);
		audio.showDialog(2);
	}
}
