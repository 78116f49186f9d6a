/*
 * Loads, expands and saves a Playlist on IntentService's single worker thread. Results reach
 * callers through the static playlist field and default-category broadcasts. LOAD reads a file
 * with PlaylistLoader and applies an age limit. EXPAND builds a new playlist from four
 * string-array resources, using the current static playlist as a template, and can save it
 * afterwards. SAVE writes the static playlist to a file. Every step records a PlaylistStatus both
 * in the status field and in a private SharedPreferences entry, which getStatus reads back. CANCEL
 * intents are caught on the main thread in onStartCommand, which sets volatile flags that the
 * worker checks after each step.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio314919_PlaylistManager extends IntentService {

	/**
	 * Hand-off between the worker and callers: successful LOAD and EXPAND set it, EXPAND reads it
	 * as its template, and SAVE writes it out. It is null until one of these succeeds or
	 * setPlaylist is called.
	 */
	private static Playlist playlist;
	
	public Audio314919_PlaylistManager() {
		super("Audio314919_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return playlist;
	}
	
	static void setPlaylist(Playlist p) {
		playlist = p;
	}
	
	/**
	 * Reads the status last persisted by setStatus from the same preferences file, so any context
	 * can query it without a service instance. It returns UNKNOWN when nothing has been stored
	 * yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper con) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = con.getSharedPreferences(
				"com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314919.PlaylistManager",
				ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", status.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
		
	}
	
	static boolean isExpanding(ContextWrapper con) {
		return getStatus(con) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper con) {
		PlaylistStatus status = getStatus(con);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper con) {
		PlaylistStatus status = getStatus(con);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the parsed playlist only when loading finished, was not cancelled and the file is
	 * young enough. Otherwise it returns null, with the status saying why (STALE, NOT_FOUND or
	 * ERROR_LOADING). A cancelled load leaves the status at LOADING for onHandleIntent to resolve.
	 */
	private Playlist loadPlaylist(String filename, long maxFileAge) {

		Playlist playlist = null;
		
		// Kept in the field rather than a local so that onStartCommand and onDestroy can mark it
		// cancelled from the main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so that time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistFileAge = now - loader.lastModified;
					// A maxFileAge of 0 or less turns the check off. With the default of
					// 86,400,000 ms, a file modified 25 hours earlier gives an age of 90,000,000
					// and is STALE. A negative age, where the modification time is after now, is
					// also STALE.
					if ((maxFileAge > 0L) && (playlistFileAge < 0L || playlistFileAge > maxFileAge)) {
						// playlist exists but is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
		
	}
	
	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
	 * or empty filename, or an IOException instead sets ERROR_SAVING and broadcasts ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		boolean error = false;
		
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED);
					intent.addCategory(CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					error = true;
					e.printStackTrace();
				}
			}
		} else {
			error = true;
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}
	
	/**
	 * The status extra comes from the status field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Updates the in-memory status and persists it with a synchronous commit, so a getStatus call
	 * that follows sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314919.PlaylistManager",
				ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is marked CANCELLED only when no save is in progress; the expander is cancelled
		// whenever it is still running or pending.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// cancel requests are handled here, before the intent is queued for onHandleIntent()
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service, and onDestroy then cancels whatever work remains.
				stopSelf();
			}
		}
		
		// Passing the intent on queues it, CANCEL included, and onHandleIntent then ignores
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
		
	}
	
	/**
	 * Handles one queued intent at a time on the worker thread, dispatching on its action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		Playlist returnPlaylist;
		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					returnPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even when loadPlaylist returned something.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// PLAYLIST_NOT_LOADED carries the status set by loadPlaylist, such as
						// STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell these cases
						// apart.
						if (returnPlaylist == null) {
							Intent notLoaded = new Intent();
							notLoaded.setAction(PLAYLIST_NOT_LOADED);
							notLoaded.addCategory(CATEGORY_DEFAULT);
							notLoaded.putExtra(EXTRA_STATUS, status.name());
							notLoaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notLoaded);
						} else {
							Intent loaded = new Intent();
							loaded.setAction(PLAYLIST_LOADED);
							loaded.addCategory(CATEGORY_DEFAULT);
							// return the playlist
							playlist = returnPlaylist;
							loaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loaded);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// retrieve playlist from static field and expand it with the resource arrays
				returnPlaylist = null;
				// Read once into a local so the whole expansion works from one snapshot, even if
				// setPlaylist changes the field meanwhile.
				Playlist source = playlist;
				if (source != null) {
					String playlistId = source.id;
					// All four resource ids must be supplied; a missing extra stays 0, which is
					// not a valid resource id.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only when it was requested and the filename is not empty;
					// savePlaylist rejects a null filename with ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						// Reported below, where cancellation wins.
					} else {
						if (source != null) {
							Resources res = getResources();
							if (res != null) {
								// The new playlist keeps the source's id, name and default type,
								// rate, format and bits; only its tracks come from the resource
								// arrays.
								expander = new Playlist.PlaylistExpander(source.id, source.name);
								if (expander != null) {
									expander.defaultType = source.defaultType;
									expander.defaultRate = source.defaultRate;
									expander.defaultFormat = source.defaultFormat;
									expander.defaultBits = source.defaultBits;
									returnPlaylist = expander.expand(
											res.getStringArray(filesResId),
											res.getStringArray(titlesResId),
											res.getStringArray(descriptionsResId),
											res.getStringArray(typesResId))
											.build();
								}
							}
						}
					}
					// As with loading, cancellation overrides any result, and the ERROR broadcast
					// then carries the source playlist's id.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (returnPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (returnPlaylist != null) {
								Intent expanded = new Intent();
								expanded.setAction(PLAYLIST_EXPANDED);
								expanded.addCategory(CATEGORY_DEFAULT);
								// return the playlist
								playlist = returnPlaylist;
								expanded.putExtra(EXTRA_PLAYLIST_ID, returnPlaylist.id);
								sendBroadcast(expanded);
							}
							// The save runs after PLAYLIST_EXPANDED is sent, so receivers see
							// EXPANDED first and then PLAYLIST_SAVED or ERROR.
							if (save) {
								savePlaylist(returnPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the static field holds at this moment.
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing. This has already been covered in .onStartCommand()
			}
		}
		
	}

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while the
	 * worker reads and writes them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	static final String ACTION_CANCEL = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314919.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314919.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314919.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314919.PlaylistManager.action.SAVE";
	static final String PLAYLIST_LOADED = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314919.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_SAVED = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314919.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_EXPANDED = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314919.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ERROR = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314919.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_STATUS = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILENAME = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final private long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L; // 24 hours * 60 mins * 60 secs * 1000 millisecs per second
	static final private String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
	
}
