/*
 * Closes the getting-track-info dialog and shows a long toast saying track info is unavailable. It
 * touches a dialog and a Toast, so it runs on the UI thread.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio314920 activity;
	
	TrackInfoErrorRunnable(Audio314920 activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.removeDialog(Audio314920.DIALOG_GETTINGTRACKINFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
}
