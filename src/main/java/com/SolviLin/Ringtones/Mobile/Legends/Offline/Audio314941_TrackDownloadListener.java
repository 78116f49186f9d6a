/*
 * Per-item download listener for Audio314941. Metadata goes to the screen with the captured item,
 * and the error path records that item in the screen.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

//Listener that passes the downloaded stream metadata of an item on to the enclosing class.
final class Audio314941_TrackDownloadListener implements Downloader.DownloadListener {


	/**
	 * Both fields are set once in the constructor and never changed afterwards.
	 */
	final Audio314941 audio;
	final AudioItem item;
	Audio314941_TrackDownloadListener(Audio314941 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Called when a download fails, with its message and result code.
	 * 
	 * @param message the message that comes with the error
	 * @param error the result code; for -3 and -1 the item's uri is kept in the enclosing class
	 */
	@Override
	public final void onError(String message, int error) {

		// Only result codes -3 and -1 keep the item's uri in lastBadHtml. Every other code leaves
		// the field unchanged.
		switch (error){
		
		case -3:
		case -1:
			// The message argument is not stored here. The field takes the item's uri, so it names
			// the item this listener was built for.
			audio.lastBadHtml = item.uri;
			break;
		default:
			break;
		}
	}

	/**
	 * Called with the downloaded stream metadata.
	 * 
	 * @param metadata the downloaded metadata
	 */
	@Override
	public final void onMetadata(StreamMetadata metadata) {

		// The metadata is handed to the enclosing class together with the item this listener was
		// created for.
		audio.showTrackInfo(item, metadata);

	}

}
