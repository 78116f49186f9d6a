/*
 * Success handler for the Audio314941 request. The fetched tags (or blanks) and the item's own
 * title and description are written into the screen's shared trackInfo fields, and then
 * Dialogs.TRACK_INFO is shown.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

final class Audio314941_TrackInfoLoadedCallback implements TrackInfoCallback {



	final Audio314941 audio;
	final AudioItem item;

	Audio314941_TrackInfoLoadedCallback(Audio314941 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Called when the track info has been retrieved, successfully or not.
	 * 
	 * @param trackInfo the track info, or null if none could be retrieved
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {


		// TRACK_INFO_PROGRESS is removed before TRACK_INFO is shown below.
		audio.removeDialog(Audio314941.Dialogs.TRACK_INFO_PROGRESS);
		// Clearing first resets every field, including any this method does not assign.
		Audio314941.clearTrackInfo(audio);

		audio.trackInfoTitle = item.title;

		// When no track info was retrieved, the fields are set to empty strings, so values from a
		// previously shown item do not remain.
		if(trackInfo!=null){

			// Values are copied as given, so a null field in trackInfo stays null here.
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// The views are refreshed only after all six fields are written.
		Audio314941.refreshTrackInfoFields(audio);

		audio.showingTrackInfo = true;
		// Here the reset follows the flag, while the no-info runnable resets right after clearing.
		Audio314941.resetTrackInfoView(audio);
		audio.showDialog(Audio314941.Dialogs.TRACK_INFO);

	}
}
