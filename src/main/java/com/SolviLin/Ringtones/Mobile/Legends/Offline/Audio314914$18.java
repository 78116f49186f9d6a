package com.SolviLin.Ringtones.Mobile.Legends.Offline;

final class Audio314914$18 implements Runnable {
	final Audio314914 audio;
	final AudioItem item;
	
	Audio314914$18(final Audio314914 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same as the no-data track-info path, except refreshTrackInfo runs before the fields are
		// filled and before showingTrackInfo is set.
		audio.removeDialog(3);
		audio.resetTrackInfoState();
		audio.refreshTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
