/*
 * Opens the Audio314941 info dialog for an item when there are no fetched tags, using the
 * AudioItem alone.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

final class Audio314941_TrackWithoutInfoRunnable implements Runnable {


	final Audio314941 audio;
	final AudioItem item;
	Audio314941_TrackWithoutInfoRunnable(Audio314941 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void run() {

		// This shows the same dialog as the track info callback but with no track info. The
		// artist, album, year and Shoutcast fields are all cleared.
		audio.removeDialog(Audio314941.Dialogs.TRACK_INFO_PROGRESS);
		Audio314941.clearTrackInfo(audio);
		// The view reset runs right after clearing, before any of this item's fields exist.
		Audio314941.resetTrackInfoView(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// The refresh comes after all six assignments, so the views show this item; the flag and
		// showDialog follow.
		Audio314941.refreshTrackInfoFields(audio);

		audio.showingTrackInfo = true;
		audio.showDialog(Audio314941.Dialogs.TRACK_INFO);
	}
}
