/*
 * Shows the track info dialog for an item without loaded info, using only its title and
 * description. It matches TrackInfoLoadedCallback's null case, except that resetTrackInfoView runs
 * before the fields are set.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

final class TrackWithoutInfoRunnable implements Runnable {
	
	final Audio314920 activity;
	final AudioItem item;
	
	TrackWithoutInfoRunnable(Audio314920 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void run() {
		activity.removeDialog(Audio314920.DIALOG_GETTINGTRACKINFO);
		// Clears values left from a previous track before the new ones are assigned.
		Audio314920.clearTrackInfo(activity);
		Audio314920.resetTrackInfoView(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio314920.refreshTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio314920.DIALOG_TRACKINFO);
	}
	
}
