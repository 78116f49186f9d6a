/*
 * Runs playlist work in the background, one queued intent at a time, and reports each outcome by
 * broadcast. onHandleIntent dispatches LOAD, EXPAND and SAVE actions. LOAD goes through
 * loadPlaylist. EXPAND builds a new playlist from four string-array resources with a
 * PlaylistExpander. SAVE, and EXPAND with saving, go through savePlaylist. Every step records its
 * status through setStatus, both in a field and in private SharedPreferences, which the static
 * readStatus, isLoading and isSaving read for other components. Results go into the static
 * currentPlaylist, so EXPAND and SAVE act on whatever the last LOAD, EXPAND or setCurrentPlaylist
 * left there. CANCEL is caught in onStartCommand, before queueing, so it can flag work that is
 * already running.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio314948_PlaylistManager extends IntentService
{
    /**
     * Static, so it is shared by every instance of the service and outlives one run of it. It is
     * null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * It is only ever set to true, so once cancelled, this instance reports every later load or
     * expand as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Loader and expander hold the work in progress so that onStartCommand and onDestroy can
     * cancel it from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last setStatus call. broadcastError and the PLAYLIST_NOT_LOADED extra read it,
     * so callers must set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio314948_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio314948_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Load the playlist from the given file. Returns null when the file is
     * missing, could not be read or is older than maxAge; a maxAge of zero
     * or less accepts a file of any age.
     * @param filename The file to load from.
     * @param maxAge The maximum accepted age in milliseconds.
     * @return The loaded playlist, or null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist output = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The time is taken before the load, so the age is measured from the start of the
                // load. For example, with the default maxAge of 86,400,000 and a file modified 25
                // hours earlier, the age is 90,000,000, which exceeds maxAge, so the result is
                // STALE and null. A negative age, from a timestamp in the future, is also STALE
                // unless maxAge is zero or less.
                final long nowTime = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled load returns null and leaves the status as it was; one that reports
                // an error returns null with ERROR_LOADING.
                if ((!loader.isCancelled()) &&
                    (!loader.hasFailed()))
                {
                    final long age = (nowTime - loader.lastModified);

                    if ((maxAge <= 0) ||
                        ((age >= 0) &&
                         (age <= maxAge)))
                    {
                        // FRESH is set only after readPlaylist returns. If readPlaylist throws an
                        // IOException, the catch below sets ERROR_LOADING instead.
                        output = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else setStatus(PlaylistStatus.STALE);
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnf)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one or NOT_FOUND would never be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return output;
    }

    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name and the "STATUS" key have to match the ones in setStatus.
        SharedPreferences statusStorage = context.getSharedPreferences("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314948.PlaylistManager",
                                                                MODE_PRIVATE);

        if ((statusStorage != null) &&
            (statusStorage.contains("STATUS")))
        {
            // valueOf throws IllegalArgumentException for a string that is not a constant name.
            // setStatus only ever writes name(), so the two stay in step.
            status = PlaylistStatus.valueOf(statusStorage.getString("STATUS",
                                                                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Save the given playlist into the given file and broadcast the result.
     * @param playlist The playlist to save.
     * @param filename The file to save into.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
    	// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
    	// broadcast.
    	if ((playlist != null) &&
    		(filename != null) &&
    		(!"".equals(filename)))
    	{
	        // SAVING is stored before the write so isSaving reports true while it runs. onDestroy
	        // also checks this value and does not mark the loader cancelled while it holds.
	        setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

	        if (loader == null)
	        {
	            return;
	        }

	        try
	        {
	            loader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);

	            final Intent savedIntent = new Intent();
	            savedIntent.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314948.PlaylistManager.broadcast.PLAYLIST_SAVED");
	            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            savedIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", filename);
	            sendBroadcast(savedIntent);

	            // Returning here skips the error tail. Only invalid input or an IOException from
	            // save reach it.
	            return;
	        }
	        catch (IOException ioe)
	        {
	            ioe.printStackTrace();
	        }
    	}

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the stored value are updated together. commit writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences statusStorage = getSharedPreferences("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314948.PlaylistManager", MODE_PRIVATE);

        if (statusStorage != null)
        {
            SharedPreferences.Editor editor = statusStorage.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String id)
    {
    	// The STATUS extra comes from the status field, not from a parameter, so it reflects the
    	// last setStatus call.
    	final Intent errorIntent = new Intent();
        errorIntent.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314948.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.STATUS", status.name());

        // Either extra is simply left out when its value is null. For example, an expand error
        // carries an id but no filename.
        if (filename != null) errorIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", filename);
        if (id != null) errorIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.PLAYLIST_ID", id);

        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, and as saving in isSaving below.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * @param context The context to use.
     * @return Whether the stored status is saving or expanding.
     */
    static boolean isSaving(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Outside SAVING, a loader that is still loading or saving is marked cancelled by setting
        // its state directly. This is the same step onStartCommand takes for CANCEL.
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            ((loader.isLoading()) || (loader.isSaving())))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) &&
            ((expander.isRunning()) || (expander.isPending())))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314948.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME");
                // When the extra is missing, the maximum age is 24 * 60 * 60 * 1000 = 86,400,000
                // ms, one day.
                final long maxAge = intent.getLongExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if ((filename != null) &&
                    (!"".equals(filename)))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // The three cancel flags are checked after the load returns. If any is set,
                    // the result is CANCELLED_LOADING even when a playlist was read, and
                    // currentPlaylist keeps its old value.
                    if ((!cancelled) &&
                        ((loader == null) || (!loader.isCancelled())) &&
                        ((expander == null) || (!expander.isCancelled())))
                    {
                        if (playlist != null)
                        {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314948.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            if (playlist != null)
                            {
                                // currentPlaylist is assigned before the broadcast, so a receiver
                                // calling getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(loadedIntent);
                            }
                        }
                        else
                        {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This carries the status that loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            notLoadedIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // A missing or empty filename never reaches loadPlaylist. The error broadcast
                    // then carries no filename extra when it was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314948.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is read once, so the expansion works on this snapshot even
                // if setCurrentPlaylist runs meanwhile.
                final Playlist playlist = currentPlaylist;
                String id = null;

                if (playlist != null)
                {
                    id = playlist.id;
                    // Each id defaults to 0 when absent. The caller must supply all four as
                    // string-array resources, because getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    final int filesRes = intent.getIntExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesRes = intent.getIntExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsRes = intent.getIntExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesRes = intent.getIntExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, because "".equals(null) is
                    // false. withSaving can therefore be true with no filename, and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean withSaving = (((!"".equals(filename)) &&

                                                 (intent.getBooleanExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                                         false))));

                    Playlist newPlaylist = null;

                    if (cancelled)
                    {
                        // Reported below, where cancellation wins.
                    }
                    else if (playlist != null)
                    {
                        final Resources resources = getResources();

                        if (resources != null)
                        {
                            // The expander starts from the old playlist's id and name. The four
                            // URL and subtitle fields are copied below, so the expanded playlist
                            // keeps that metadata.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                                                     playlist.name);

                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(filesRes);
                                final String[] titles = resources.getStringArray(titlesRes);
                                final String[] descriptions = resources.getStringArray(descriptionsRes);
                                final String[] trackTypes = resources.getStringArray(trackTypesRes);

                                expander.artworkUrl = playlist.artworkUrl;
                                expander.iconUrl = playlist.iconUrl;
                                expander.subtitle = playlist.subtitle;
                                expander.thumbnailUrl = playlist.thumbnailUrl;

                                // The arrays are passed in the order files, titles, descriptions,
                                // track types. build produces the playlist that replaces the
                                // current one on success.
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                                      .build();
                            }
                        }
                    }

                    // && binds tighter than ||, so this reads cancelled || (expander != null &&
                    // expander.isCancelled()). Cancellation wins even when newPlaylist was built,
                    // and that playlist is then dropped.
                    if (cancelled || (expander != null) &&
                        (expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null)
                        {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, for the same reason as in LOAD.
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }

                        // Saving runs only after the EXPANDED broadcast. The status then moves
                        // from EXPANDED to SAVING, and on to SAVED or ERROR_SAVING.
                        if (withSaving) savePlaylist(newPlaylist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // has neither id nor filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314948.PlaylistManager.action.SAVE".equals(action))
            {
                // For valid input, savePlaylist sets SAVING again. For invalid input it moves
                // straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                             intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314948.PlaylistManager.action.CANCEL".equals(action))
            {
                //The cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued. A CANCEL can
        // therefore reach the loader and expander while the worker thread is still busy with an
        // earlier intent. stopSelf then stops the service, which leads to onDestroy.
        if ((intent != null) &&
            ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314948.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            stopSelf();
        }

        // The super call queues the intent for onHandleIntent, where CANCEL does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }
}
