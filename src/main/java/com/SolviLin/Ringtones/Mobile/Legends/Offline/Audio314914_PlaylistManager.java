/*
 * Loads, expands and saves a single shared Playlist in the background, reporting every outcome by
 * broadcast. LOAD, EXPAND and SAVE intents run one at a time in onHandleIntent on the worker
 * thread. CANCEL is caught in onStartCommand on the main thread, where it sets a flag and cancels
 * the active loader or expander. Progress is stored as a PlaylistStatus in SharedPreferences, so
 * other components can read it through the static getStatus and is helpers. The static
 * currentPlaylist links the steps: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it,
 * so EXPAND and SAVE need a prior load or setCurrentPlaylist.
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

public class Audio314914_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives the service instance; it stays null until a successful load, an
	 * expansion or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by CANCEL in onStartCommand and never cleared in this class, so it stays true for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file loads fresh without cancel or failure. A cancelled load that
	 * throws nothing leaves the status unchanged; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long ifNotOlderThanMillis) {
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the
				// request.
				final long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long ageMillis = (currentTime - playlistLoader.lastModified);
				
					// A limit of 0 or less disables the age check. Otherwise a future-dated file
					// (negative age) or one older than the limit is STALE. For example, with a
					// limit of 86400000, an age of 90000000 is stale.
					if (ifNotOlderThanMillis > 0 && (ageMillis < 0 || ageMillis > ifNotOlderThanMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = playlistLoader.readPlaylist(this);					
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	public Audio314914_PlaylistManager() {
		super(Audio314914_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Static so activities can poll the status without binding. A missing key gives UNKNOWN, and
	 * valueOf throws IllegalArgumentException for a stored name that is not a constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sp = contextWrapper.getSharedPreferences(
				"com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sp != null && sp.contains("STATUS")) {
			final String statusString = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or an empty filename ends in ERROR_SAVING plus an error broadcast. Success
	 * sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null) {
				return;
			} else {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					final Intent i = new Intent();
					i.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", filename);	
					sendBroadcast(i);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call right after this sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences sp = this.getSharedPreferences(
				"com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sp != null) {
			final SharedPreferences.Editor e = sp.edit();
			
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is taken from the current field, so callers set the failure status before
	 * broadcasting.
	 */
	private void broadcastError(final String filename, final String playlistKey) {
		final Intent i = new Intent();
		i.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			i.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistKey != null) {
			i.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.PLAYLIST_ID", playlistKey);
		}
				
		sendBroadcast(i);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus plStatus = getStatus(contextWrapper);
		return (plStatus == PlaylistStatus.LOADING || plStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus plStatus = getStatus(contextWrapper);
		return (plStatus == PlaylistStatus.SAVING || plStatus == PlaylistStatus.EXPANDING);
	}

	@Override 
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load or expansion is
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null
				&& (playlistExpander.isPending()|| playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
						"com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long ifNotOlderThanMillis = intent.getLongExtra(
						"com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename,
							ifNotOlderThanMillis);

					// Cancellation is checked before the result, so a cancelled load is reported
					// as CANCELLED_LOADING even though the playlist is null.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						final Intent notLoaded = new Intent();
						notLoaded.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.STATUS", status.name());
						notLoaded.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoaded);
					} else if (playlist != null) {
						final Intent loaded = new Intent();
						loaded.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is published before the broadcast so receivers can fetch it
						// through getCurrentPlaylist.
						setCurrentPlaylist(playlist);
						loaded.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(loaded);
					}
				}
			} else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
			
				final Playlist playlist = getCurrentPlaylist();
				String playlistKey = null;
				
				if (playlist != null) {
					playlistKey = playlist.id;
					// Each of these ids must name a string-array resource, because all four are
					// passed to getStringArray below.
					final int filesResId = intent.getIntExtra(
							"com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackInfoTypesResId = intent.getIntExtra(
							"com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFilename = intent.getStringExtra(
							"com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME");
					// Saving happens only when the flag is true and the filename is not empty; a
					// null filename passes this test but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(saveFilename) && intent
							.getBooleanExtra(
									"com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));
					
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						// Reported below, where cancellation wins.
					} else if (playlist != null) {
						final Resources resources = this.getResources();
						
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	
							if (playlistExpander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackInfoTypes = resources
										.getStringArray(trackInfoTypesResId);
								
								// Copies the metadata that expand does not rebuild from the
								// resource arrays.
								playlistExpander.description = playlist.description;
								playlistExpander.subtitle = playlist.subtitle;
								playlistExpander.artwork = playlist.artwork;
								playlistExpander.attribution = playlist.attribution;
								
								expandedPlaylist = playlistExpander.expand(files, titles,
										descriptions, trackInfoTypes).build();
							}
						}
					}
					
					// Cancellation wins over any expansion result.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistKey);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistKey);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
						final Intent expanded = new Intent();

							expanded.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						
						// This replaces the shared playlist, so a later SAVE writes the expanded
						// version.
						setCurrentPlaylist(expandedPlaylist);
						expanded.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
						
						sendBroadcast(expanded);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries a null playlist key.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistKey);
				}
			} else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist overwrites this with SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(
						"com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME"));
			} else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// CANCEL is handled here on the main thread, because in the worker queue it would only
			// be reached after the running job ends.
			if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// stopSelf leads to onDestroy, which cancels any pending or running work again.
				this.stopSelf();
			}
		}
		
		// super still queues every intent, CANCEL included, and that intent then does nothing in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
