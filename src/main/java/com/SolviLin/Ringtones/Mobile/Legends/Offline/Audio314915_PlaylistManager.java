/*
 * Runs a background service that loads, expands and saves a playlist on one worker thread,
 * choosing the step from each queued intent's action and reporting each outcome by broadcast. The
 * static current playlist links the steps: a successful load or expansion replaces it, and expand
 * and save read it, so one of those must come first. Each step records its progress through
 * setStatus, both in a field and in private shared preferences, which the static query methods
 * read from any context. A CANCEL intent is acted on in onStartCommand, on the calling thread,
 * where it sets a flag and cancels the live loader or expander.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 */
public class Audio314915_PlaylistManager extends IntentService {
	/**
	 * Holds the last value given to setStatus; onDestroy reads it on the main thread while the
	 * worker thread writes it, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander of the job in progress, kept in fields so onStartCommand and onDestroy
	 * can cancel them while onHandleIntent is still working.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; checked after a load and both before and after an expansion.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives the service instance and other classes reach it through the getter
	 * and setter.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancel sets
	 * no status here, so the caller reports it; a silent failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// A fresh loader per call replaces the previous one, so a later cancel reaches this load.
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null) {
			try {
				// Taken before loading, so the age is measured from when the load began.
				long currentMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long playlistAge = currentMillis - playlistFile.lastModified;
					
					// A maxAgeMillis of zero or less turns the check off; a negative age (modified
					// time ahead of the clock) counts as stale. Example: max age 86400000 and a
					// file modified 90000000 ms earlier gives STALE and a null result.
					if ((maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing was ever stored; a stored string that is not an enum name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name and the STATUS key must match those in setStatus.
		SharedPreferences sharedPrefs = cw.getSharedPreferences("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314915.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist or a null or empty name fails at once with ERROR_SAVING, and the error
		// broadcast may carry no filename.
		if ((p == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set before writing, so onDestroy leaves this loader running.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(p);
		
		if (playlistFile != null) {
			try {
				playlistFile.save(this, filename);
				// SAVED is recorded before the PLAYLIST_SAVED broadcast, so receivers that call
				// getStatus already see it.
				setStatus(PlaylistStatus.SAVED);
				Intent msgIntent = new Intent();
				msgIntent.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314915.PlaylistManager.broadcast.PLAYLIST_SAVED");
				msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
				msgIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(msgIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314915.PlaylistManager", Context.MODE_PRIVATE);
				
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit();
			
			if (sharedPrefsEdit != null) {
				sharedPrefsEdit.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the new status is stored before the next step or
				// broadcast; it blocks only the worker thread.
				sharedPrefsEdit.commit();
			}
		}
	}

	public Audio314915_PlaylistManager() {
		// The name is passed to IntentService for its worker thread.
		super("Audio314915_PlaylistManager");
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent msgIntent = new Intent();
		msgIntent.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314915.PlaylistManager.broadcast.ERROR");
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra lets receivers tell which step failed; filename and playlist id are
		// added only when present.
		msgIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) msgIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) msgIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(msgIntent);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		// EXPANDING counts as loading too.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}		
	
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		// EXPANDING counts as saving as well, since an expand request may end in a save.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}		

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A running save is left to finish; a pending or running load is marked cancelled by
		// setting its state directly.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314915.PlaylistManager.action.LOAD".equals(action)) {
				// Set first, so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME"); 
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist p = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation is checked before the result, so a cancelled load always reports
				// CANCELLED_LOADING; the expander check also catches one left cancelled by an
				// earlier expand.
				if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if (p != null) {
						if (p != null) {
							Intent msgIntent = new Intent();
							msgIntent.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314915.PlaylistManager.broadcast.PLAYLIST_LOADED");
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so a receiver calling
							// getCurrentPlaylist gets the new playlist.
							currentPlaylist = p;
							msgIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(msgIntent);
						}
					}
					else {
						Intent msgIntent = new Intent();
						msgIntent.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						msgIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.STATUS", status.name());
						msgIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(msgIntent);
					}
				}
			}
			else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314915.PlaylistManager.action.EXPAND".equals(action)) {
				// Works on the current playlist; with none, the outer else reports ERROR_EXPANDING
				// with neither filename nor id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = currentPlaylist;
				
				if (p != null) {
					String plId = p.id;
					// Each id names a string array resource; an absent extra leaves 0, for which
					// getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveAs = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a name other than the empty string; a null name
					// still passes here and then fails in savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveAs) && intent.getBooleanExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						expandedPlaylist = null;
						// Reported below, where cancellation wins.
					}
					else if (p != null) {
						Resources r = getResources();
						
						if (r != null) {
							// The expander starts from the source id and name, and the metadata
							// fields are copied across before expand and build produce the new
							// playlist.
							expander = new Playlist.PlaylistExpander(p.id, p.name);
							
							if (expander != null) {
								String[] fileLines = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(typesResId);
								expander.description = p.description;
								expander.author = p.author;
								expander.category = p.category;
								expander.version = p.version;
								expandedPlaylist = expander.expand(fileLines, titles, descriptions, trackTypes).build();					
							}
						}
					}
					
					// Cancellation wins over any result, so an expansion that finished but was
					// cancelled is still reported as CANCELLED_EXPANDING.
					if (cancelled || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					}
					else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							Intent msgIntent = new Intent();
							msgIntent.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so a following SAVE writes it.
							currentPlaylist = expandedPlaylist;
							msgIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(msgIntent);
						}
						
						// Runs after the EXPANDED broadcast, moving status on to SAVING and then
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(expandedPlaylist, saveAs);					
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314915.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no name, savePlaylist records ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
		// worker is still busy.
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314915.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				// Asks the service to stop, which leads to onDestroy and its own cancel checks.
				stopSelf();
			}
		}
		
		// The intent is still passed to super and queued; onHandleIntent has no branch for CANCEL,
		// so nothing more happens for it there.
		return super.onStartCommand(intent, flags, startId);
	}
}
