/*
 * Runs playlist work on a queued background worker: loading a playlist from a file, expanding the
 * current playlist with track arrays read from resources, saving it, or cancelling. Each step
 * writes a PlaylistStatus both to a field and to a private preferences file, so other components
 * can poll progress through readStatus and the isLoading, isExpanding and isSaving helpers. Each
 * step reports its outcome by broadcast. The loaded or expanded playlist is kept in a static
 * field, so expand and save act on whatever the last successful load or expand produced. Cancel
 * requests are caught in onStartCommand on the caller's thread, which sets flags that the worker
 * checks after each long step.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio314941_PlaylistManager extends IntentService
{
    /**
     * Actions accepted by the service; the BROADCAST_ constants below are the actions of the
     * result intents it sends, all in the default category.
     */
    static final String ACTION_LOAD = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314941.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314941.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314941.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314941.PlaylistManager.action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314941.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314941.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314941.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314941.PlaylistManager.broadcast.ERROR";

    /**
     * Keys shared by request intents and result broadcasts; EXTRA_STATUS always carries a
     * PlaylistStatus name.
     */
    public static final String EXTRA_STATUS = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives the service instance, which the system destroys once its
     * intent queue is empty.
     */
    private static Playlist currentPlaylist=null;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    /**
     * Never reset within an instance, so once set, every later load or expand intent in this
     * instance's queue reports cancellation.
     */
    private volatile boolean cancelled=false;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    public Audio314941_PlaylistManager()
    {
        super("Audio314941_PlaylistManager");
    }

    private static final String STATUS_PREF_FILE="com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314941.PlaylistManager";
    private static final String STATUS_PREF_STATUS="STATUS";

    /**
     * commit() writes synchronously, so a readStatus call made after this returns already sees the
     * new value.
     */
    private void updateStatus(final PlaylistStatus s)
    {
        this.status=s;
        SharedPreferences settings=getSharedPreferences(STATUS_PREF_FILE, MODE_PRIVATE);
        if (settings!=null)
        {
            SharedPreferences.Editor editor=settings.edit();
            if (editor!=null)
            {
                editor.putString(STATUS_PREF_STATUS, s.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string must match a
     * PlaylistStatus constant, because valueOf throws on any other name.
     */
    static PlaylistStatus readStatus(final ContextWrapper base)
    {
        PlaylistStatus status=PlaylistStatus.UNKNOWN;
        SharedPreferences settings=base.getSharedPreferences(STATUS_PREF_FILE, MODE_PRIVATE);
        if (settings!=null)
            if (settings.contains(STATUS_PREF_STATUS))
                status=PlaylistStatus.valueOf(settings.getString(STATUS_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * EXPANDING counts as loading, since an expand continues the work of a load.
     */
    static boolean isLoading(final ContextWrapper base)
    {
        PlaylistStatus status=readStatus(base);
        return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper base)
    {
        PlaylistStatus status=readStatus(base);
        return (status==PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, because an expand can end in a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(final ContextWrapper base)
    {
        PlaylistStatus status=readStatus(base);
        return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist p)
    {
        currentPlaylist=p;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left running while the service shuts down; a loader that is
        // still loading, or an expander that is running or pending, is cancelled.
        if (status!=PlaylistStatus.SAVING)
        {
            if (loader!=null)
            {
                if (loader.isLoading() || loader.isSaving())
                    loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander!=null)
        {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on a single worker thread, one intent at a time, so at most one
     * load, expand or save runs at once.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent!=null)
        {
            final String action=intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                updateStatus(PlaylistStatus.LOADING);
                final String filename=intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms, one day; a value of zero or less turns the age check
                // off in loadPlaylist.
                final long maxAge=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename!=null && !"".equals(filename))
                {
                    final Playlist p=loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns, so a playlist read
                    // before the cancel request arrived is discarded rather than published.
                    if (!cancelled && (loader==null || !loader.isCancelled()) && (expander==null || !expander.isCancelled()))
                    {
                        if (p!=null)
                        {
                            if (p!=null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist=p;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            // loadPlaylist has already set the status: STALE, NOT_FOUND or
                            // ERROR_LOADING. Receivers tell these cases apart by EXTRA_STATUS.
                            Intent broadcast=new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // A cancelled load ends up here even when loadPlaylist left the status at
                        // LOADING.
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // A missing or empty filename fails at once, without creating a loader.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist p=currentPlaylist;
                if (p!=null)
                {
                    final String playlistID=p.id;
                    // Each id defaults to 0, so callers must supply all four; getStringArray
                    // throws Resources.NotFoundException for an id that names no resource.
                    final int filesID=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesID=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsID=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesID=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename=intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding=false;
                    // A null filename passes this test, because "".equals(null) is false; the flag
                    // is then read, and savePlaylist rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding=intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist=null;
                    if (cancelled)
                    {
                        // Reported below, where cancellation wins.
                        p=null;
                    }
                    else if (p!=null)
                    {
                        final Resources resources=getResources();
                        if (resources!=null)
                        {
                            // The expander starts from the current playlist's id and name; the
                            // other metadata is copied over so the expanded playlist keeps it.
                            expander=new Playlist.PlaylistExpander(p.id, p.name);
                            if (expander!=null)
                            {
                                final String files[]=resources.getStringArray(filesID);
                                final String titles[]=resources.getStringArray(titlesID);
                                final String descriptions[]=resources.getStringArray(descriptionsID);
                                final String trackTypes[]=resources.getStringArray(trackTypesID);
                                expander.author=p.author;
                                expander.copyright=p.copyright;
                                expander.description=p.description;
                                expander.website=p.website;
                                expandedPlaylist=expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins over a result: even a completed expansion is dropped and
                    // reported as CANCELLED_EXPANDING.
                    if (cancelled || (expander!=null && expander.isCancelled()))
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else
                    {
                        if (expandedPlaylist!=null)
                        {
                            updateStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist!=null)
                            {
                                Intent broadcast=new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist=expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(broadcast);
                            }

                            // Saving happens after the EXPANDED broadcast, so receivers first get
                            // the expanded id and then a separate SAVED or ERROR broadcast.
                            if (saveAfterExpanding)
                                savePlaylist(expandedPlaylist, filename);
                        }
                        else
                        {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else
            if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                final String filename=intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent!=null)
        {
            final String action=intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled=true;
                if (loader!=null)
                    loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander!=null)
                    expander.cancel();
                // Stops the service; onDestroy then also cancels any loader or expander still
                // marked as running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on a stale, missing, failed or cancelled load and sets the matching status. A
     * cancelled load that has not failed leaves the status unchanged, and the caller reports it
     * instead.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist p=null;

        loader=new Playlist.PlaylistLoader();
        if (loader!=null)
        {
            try
            {
                // The time is taken before the load, so a slow load does not add to the computed
                // age.
                final long now=System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long age=now-loader.lastModified;
                    // Example: with maxAge 86400000 and a file last modified 90000000 ms before
                    // now, age exceeds maxAge, so the status is STALE and null is returned. A
                    // negative age, from a modification time in the future, is treated as stale
                    // too.
                    if (maxAgeMillisecs>0L)
                    {
                        if (age<0L || age>maxAgeMillisecs)
                        {
                            updateStatus(PlaylistStatus.STALE);
                            return p;
                        }
                    }

                    p=loader.readPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                }
                else if (loader.hasFailed())
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException e)
            {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Uses a new loader built from the playlist, which replaces the field that onDestroy and
     * cancel act on. A null playlist, a null or empty filename, or an IOException ends in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist p, final String filename)
    {
        if (p!=null && filename !=null && !"".equals(filename))
        {
            updateStatus(PlaylistStatus.SAVING);
            loader=new Playlist.PlaylistLoader(p);
            if (loader==null)
                return;
            try
            {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);

                Intent broadcast=new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
                // Returns here so that the error path after the if block runs only on failure.
                return;
            }
            catch (final IOException e)
            {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the status already stored by updateStatus, so callers must update the status before
     * calling; null arguments are left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent broadcast=new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId!=null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);
    }
}
