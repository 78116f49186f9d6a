/*
 * On receiving track info, closes the progress dialog and clears the old fields. It takes the
 * title and description from the AudioItem and the artist, album and year from trackInfo, blanks
 * the shoutcast field, then refreshes the views and opens the track info dialog.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Audio314920 activity;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio314920 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		
		activity.removeDialog(Audio314920.DIALOG_GETTINGTRACKINFO);
		
		Audio314920.clearTrackInfo(activity);
		
		activity.trackTitle = item.title;
		// A null trackInfo still opens the dialog, showing only the item's title and description
		// with empty artist, album and year.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
				
		// Fields are assigned before the refresh so the views show the new values, and
		// showingTrackInfo is set before the dialog opens.
		Audio314920.refreshTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		Audio314920.resetTrackInfoView(activity);
		activity.showDialog(Audio314920.DIALOG_TRACKINFO);
		
	}
	
}
