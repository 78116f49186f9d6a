package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that loads, expands and saves playlists on its worker thread.
 * Results are reported with broadcasts, and the current status is also kept in shared preferences
 * so that it can be queried with {@link #getStatus(ContextWrapper)}.
 */
public class Audio314932_PlaylistManager extends IntentService {

    /** Current status of this Service; every change is also stored in shared preferences. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Set when a CANCEL Intent arrives in {@link #onStartCommand(Intent, int, int)} */
	private volatile boolean cancelled;
	
    /** Object used to save an in-memory Playlist to a file as well as to load a Playlist previously stored as a file. */
	private volatile Playlist.PlaylistLoader storage;
    
	/** Object used to expand a Playlist with the track data from the resources */
	private volatile Playlist.PlaylistExpander expander;

    /** 
     * Stores the current playlist that this Service loads, saves or expands.
     */
	private static Playlist currentPlaylist;
	
    /**
     * Constructs a new PlaylistManager.
     */
    public Audio314932_PlaylistManager() 
    {
        // The name is given to the worker thread that IntentService creates for this Service.
        super("Audio314932_PlaylistManager");
    }

	/**
	 * Returns the current {@link Playlist} loaded or expanded by this Service.
	 * @return the {@link Playlist} object currently held by this Service, or null
	 */
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	
	/**
	 * Makes the specified {@link Playlist} the current one of this Service.
	 * @param playlist the Playlist to store
	 */
	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}
	
    /**
     * Returns the {@link PlaylistStatus} that this Service last stored in shared preferences.
     * This method returns {@link PlaylistStatus#UNKNOWN} if no status has been stored.
     * @param ctxt any ContextWrapper, usually an Activity
     * @return the last stored {@link PlaylistStatus} or {@link PlaylistStatus#UNKNOWN}
     */
	static PlaylistStatus getStatus(ContextWrapper ctxt) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must match the preferences file name used in setStatus, or this method always returns
		// UNKNOWN.
		SharedPreferences prefs = ctxt.getSharedPreferences("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314932.PlaylistManager", MODE_PRIVATE);
		if (prefs!=null && prefs.contains("STATUS"))
		{
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// The stored string must be the name of a PlaylistStatus constant. Renaming a constant
			// makes valueOf throw IllegalArgumentException for values stored earlier.
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}
    
	/**
	 * Returns true if the last stored {@linkplain #getStatus(ContextWrapper) status} of this Service was {@link PlaylistStatus#EXPANDING}.
	 * @param ctxt any ContextWrapper, usually an Activity
	 * @return true if the last stored status is {@link PlaylistStatus#EXPANDING}, otherwise false
	 */
	static boolean isExpanding(ContextWrapper ctxt) 
	{ 
		PlaylistStatus status = getStatus(ctxt);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the last stored {@linkplain #getStatus(ContextWrapper) status} of this Service was {@link PlaylistStatus#LOADING} or
	 * {@link PlaylistStatus#EXPANDING}.
	 * @param ctxt any ContextWrapper, usually an Activity
	 * @return true if the last stored status is either {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}, otherwise false
	 */
	static boolean isLoading(ContextWrapper ctxt) 
	{
		PlaylistStatus status = getStatus(ctxt);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the last stored {@linkplain #getStatus(ContextWrapper) status} of this Service was {@link PlaylistStatus#SAVING} or
	 * {@link PlaylistStatus#EXPANDING}.
	 * @param ctxt any ContextWrapper, usually an Activity
	 * @return true if the last stored status is either {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}, otherwise false
	 */
	static boolean isSaving(ContextWrapper ctxt) 
	{
		PlaylistStatus status = getStatus(ctxt);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; //a playlist can also be saved after expanding
	}
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    /**
     * Performs the following additional tasks:
     * <ul>
     * <li>cancels the {@link #storage} loader if it is still working and no save is in progress</li>
     * <li>cancels the {@link #expander} if it is still working</li>
     * </ul>
     */
    @Override
    public void onDestroy()
    {
		// A save that is in progress is left running. Only a load is cancelled here, so a playlist
		// file is not left half written by this step.
		if (status != PlaylistStatus.SAVING)
		{
			if (storage!=null && (storage.isRunning() || storage.isPending()))
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
        
    	if (expander!=null && (expander.isRunning() || expander.isPending()))
    		expander.cancel();
    	
        super.onDestroy();
    }
    
    /**
     * Stores the current {@link PlaylistStatus} of this Service in shared preferences.
     * @param newStatus the current {@link PlaylistStatus} to store for this Service.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
		// The field is set before the preferences are written, because broadcastError reads this
		// field to report the status.
		status = newStatus;

		//stored so that getStatus() can read it later
		SharedPreferences prefs = getSharedPreferences("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314932.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null)
			{
				prefEditor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				prefEditor.commit();
			}
	    }
    }
    
	/**
	 * Broadcasts a generic error Intent that carries the current {@link PlaylistStatus}.
	 * @param filename filename related to the broadcasted error, it is added in an extra to the Intent if not null
	 * @param playlistId playlistId related to the broadcasted error, it is added in an extra to the Intent if not null
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314932.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Taken from the field, so callers must call setStatus before this method to report the
		// intended status.
		errorIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", filename);
		
		if (playlistId != null)
			errorIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(errorIntent);
	}
    
    /**
     * Handles the LOAD, EXPAND and SAVE actions on the worker thread.
     * Only one Intent is processed at a time.
     * @param intent the request to process; <code>null</code> is ignored
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
        	String action = intent.getAction();
            if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314932.PlaylistManager.action.LOAD".equals(action)) 
            {
            	setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours. A zero or negative value turns off the
                // age check in loadPlaylist.
                final long maxPlaylistAgeMillis = intent.getLongExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                Playlist playlist = null;
                // A null or empty filename ends as ERROR_LOADING without creating a loader.
                if (filename!=null && !"".equals(filename))
                {
                	playlist = loadPlaylist(filename, maxPlaylistAgeMillis); //this method is also modifying the Service's status
                
	                // Checked after loading, because a CANCEL Intent is handled in onStartCommand
	                // on the main thread while this worker thread is still inside loadPlaylist.
	                if (cancelled || (storage!=null && storage.isCancelled()) || (expander!=null && expander.isCancelled()))
                	{
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
                	}
	                else if (playlist != null)
	    			{
	    				if (playlist != null)
	    				{
	    					Intent loadedIntent = new Intent();
	    					loadedIntent.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314932.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				
		    				// The current playlist is replaced only after a load that succeeded
		    				// and was not cancelled.
		    				currentPlaylist = playlist;
		    				loadedIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", filename);
			    			sendBroadcast(loadedIntent);
	    				}
	    			}
                    else
	                {
	                    Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    
	                    // This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
	                    // It is FRESH if readPlaylist() returned null.
	                    notLoadedIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", filename);
                        
	                    sendBroadcast(notLoadedIntent);
	                }
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            }
            
            else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314932.PlaylistManager.action.EXPAND".equals(action))
			{
                setStatus(PlaylistStatus.EXPANDING);

				Playlist p = currentPlaylist;
				if (p != null)
				{
					// The id is kept because p is later replaced by the expanded playlist or by
					// null, and the error broadcasts still need the original id.
					String playlistIdCurrent = p.id;

					final int filesResId = intent.getIntExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILES_RES_ID", 0);

					final int titlesResId = intent.getIntExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME");
					// Only an empty filename is excluded here. A null filename with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if (cancelled)
					{
						// Reported below, where cancellation wins.
						p = null;
					}
					else if (p != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// A new expander is created for each EXPAND, so onStartCommand and
							// onDestroy cancel the one that belongs to this request.
							expander = new Playlist.PlaylistExpander(p.id, p.name);
							if (expander != null)
							{
				                final String[] files = res.getStringArray(filesResId); 
				
				                final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								//copy the playlist's metadata to the expander before expanding
								expander.author = p.author;
								expander.category = p.category;
								expander.description = p.description;
								expander.source = p.source;
								
								p = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								p = null;
							}
						}
						else
						{
							p = null;
						}
					}
					// Checked after expand() returns, because cancel() may be called from the main
					// thread while the expansion runs.
					if (cancelled || (expander!=null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdCurrent);
					}
					else if (p != null)
					{
	                    // EXPANDED is stored and PLAYLIST_EXPANDED is broadcast before any save
	                    // starts. savePlaylist then moves the status to SAVING.
	                    setStatus(PlaylistStatus.EXPANDED);
						if (p != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
							currentPlaylist = p;
							expandedIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(expandedIntent);
						}
						
						// The save runs on the same worker thread, so queued Intents wait until it
						// finishes.
						if (saveAfterExpand)
						{
							savePlaylist(p, filename);
						}
					}
	                else
	                {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistIdCurrent);
	                }
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// There is no current playlist, so no playlist id can be reported.
					broadcastError(null, null);
				}
			}
            else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314932.PlaylistManager.action.SAVE".equals(action)) 
            {
                setStatus(PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME");
                // Saves whatever was last loaded or expanded. If nothing was, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314932.PlaylistManager.action.CANCEL".equals(action)) 
            {
            	//handled in onStartCommand
            }
        }
    }
    
    /**
     * Handles a CANCEL Intent right away: marks this Service as {@link #cancelled}, cancels the running
     * loader and expander and stops the Service. Every Intent is then passed on to the superclass.
     * @param intent the Intent passed to startService()
     * @param flags additional data about this request
     * @param startId unique integer representing this specific request to start
     * @return the value returned by the superclass
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// onStartCommand runs on the main thread, so a CANCEL takes effect at once instead of
		// waiting in the IntentService queue behind the running request.
		if (intent != null && "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314932.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// The flag is never reset in this instance. After a CANCEL, a LOAD or EXPAND handled
			// by the same instance ends as cancelled.
			cancelled = true;
			
			if (storage != null)
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			
			stopSelf(); //the current thread still has to finish because there is only one worker thread
		}
		
		// The CANCEL Intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
//////////////////////////////////////////////////////////// Helper Methods /////////////////////////////////////////////////////////////    
    
    /**
     * Creates a new {@link #storage} and loads the {@link Playlist} previously saved under the specified filename.
     * The status is set to {@link PlaylistStatus#FRESH}, {@link PlaylistStatus#STALE}, {@link PlaylistStatus#NOT_FOUND}
     * or {@link PlaylistStatus#ERROR_LOADING}.
     * @param filename the filename where the Playlist file was saved
     * @param maxAgeMillis if it is positive and the file is older than this value, the loaded Playlist will be <code>null</code>
     * @return the loaded Playlist object, or <code>null</code> if the file doesn't exist, loading was cancelled or failed,
     * an exception was thrown during processing or the file is older than the value specified in <code>maxAgeMillis</code>
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        
		storage = new Playlist.PlaylistLoader();
        if (storage != null)
        {
	        try
			{
	        	// The time is taken before load(), so the time spent opening the file is not
	        	// counted toward its age.
	        	long dateTimeCurrent = System.currentTimeMillis();
				storage.load(this, filename);
	
				// load() can mark the loader cancelled or failed without throwing. In that case
				// the playlist stays null; a failure sets ERROR_LOADING and the caller reports a
				// cancel.
				if (!storage.isCancelled() && !storage.hasFailed())
				{
					// Example: a file modified 90000000 ms ago with the default maximum of
					// 86400000 ms is STALE. A negative difference, meaning a file dated in the
					// future, is also STALE.
					long msecsSinceLastModified = dateTimeCurrent - storage.lastModified;
	                if (maxAgeMillis <= 0L || (msecsSinceLastModified >= 0L && msecsSinceLastModified <= maxAgeMillis))
	                {
	                	playlist = storage.readPlaylist(this);
	                    // FRESH is stored even if readPlaylist() returns null.
	                    setStatus(PlaylistStatus.FRESH);
	                }
	                else
	                {
	                	//playlist file found, but it's too old or dated in the future relative to the device time
	                    setStatus(PlaylistStatus.STALE);
	                }
				}
				else if (storage.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay before IOException, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
                
        return playlist;
    }

    /**
     * Saves the specified {@link Playlist} to a file using a new {@link #storage}.
     * On success the PLAYLIST_SAVED broadcast is sent, otherwise the status is set to {@link PlaylistStatus#ERROR_SAVING}
     * and an error is broadcast.
     * @param playlist the Playlist to store
     * @param filename the filename to save the Playlist file under; null or empty results in an error
     */
    private void savePlaylist(Playlist playlist, String filename)
	{
		// Reached from both SAVE and EXPAND with saving. A null playlist or a null or empty
		// filename skips straight to the error below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Set again because the EXPAND path arrives here with the status EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			
			//create a storage for each playlist
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null)
				return;
			
			try
			{
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				//notify that the current Playlist was saved
				Intent savedIntent = new Intent();
                savedIntent.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314932.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(savedIntent);
                // Returning here skips the error status and broadcast below.
                return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				//we let the code fall through if the IOException is thrown
			}
		}
		
		// Reached for a null playlist, a null or empty filename, or an IOException thrown by
		// save().
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
