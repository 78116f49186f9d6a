/*
 * Runs playlist load, expand, save and cancel requests as a background service, one queued intent
 * at a time, and reports each outcome through broadcasts that carry the filename, status or
 * playlist id. The current Playlist lives in a static field that the rest of the package shares
 * through getPlaylist and setPlaylist; LOAD and EXPAND replace it on success, and SAVE writes it
 * out. setStatus keeps progress as a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding checks can query it from
 * any context. A CANCEL intent is handled in onStartCommand, before queuing, by setting a flag and
 * cancelling the loader or expander that the worker is using.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio314951_PlaylistManager extends IntentService {

    /**
     * The action strings select the branch in onHandleIntent; only CANCEL is also inspected in
     * onStartCommand.
     */
    private static final String ACTION_LOAD =
            "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314951.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND =
            "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314951.PlaylistManager.action.EXPAND";


    private static final String ACTION_SAVE =
            "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314951.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
            "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314951.PlaylistManager.action.CANCEL";


    /**
     * FILENAME travels both ways, read from requests and put on broadcasts; STATUS and PLAYLIST_ID
     * are only put on outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_STATUS =
            "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID =
            "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID =
            "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Private preferences file that holds the last status name under PREF_KEY_STATUS, so the value
     * outlives this service instance, unlike the status field.
     */
    private static final String PREF_MANAGER_FILE =
            "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314951.PlaylistManager";

    private static final String PREF_KEY_STATUS = "STATUS";


    /**
     * Every broadcast below is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314951.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314951.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314951.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
            "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314951.PlaylistManager.broadcast.ERROR";


    /**
     * Set only by onStartCommand on the main thread and read by the worker thread; nothing here
     * clears it, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Mirror of the persisted status; broadcastError and the NOT_LOADED broadcast read it, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * expander and loader are volatile because the main thread cancels them while the worker
     * thread is using them.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;

    /**
     * Shared by every instance and by package callers, so a new service instance still sees the
     * playlist left by an earlier one.
     */
    private static Playlist playlist;


    public Audio314951_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio314951_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Returns a playlist only when the loader neither cancels nor fails and the stored copy passes
     * the age check; every other path returns null, with status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left at the caller's LOADING on a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();

        try {
            if (loader != null) {
                // now is taken before load, so time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the header read is cancelled or fails without throwing, null is returned; a
                // failure sets ERROR_LOADING and the caller reports a cancel.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A stored playlist older than maxAgeMillis (or dated in the future) is not used
                    long playlistAge = (now - loader.lastModified);
                    // A maxAgeMillis of 0 or less turns the check off. With the default 86,400,000
                    // ms and a file last modified 25 hours ago, playlistAge is 90,000,000, which
                    // is over the limit, so STALE is set and null is returned.
                    if ((maxAgeMillis > 0) &&
                            (playlistAge < 0L || playlistAge > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        pl = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // be reported as NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return pl;
    }

    /**
     * Returns UNKNOWN until a status has been stored. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(Audio314951_PlaylistManager.PREF_MANAGER_FILE, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Replaces the shared playlist that SAVE writes and EXPAND starts from.
     */
    static void setPlaylist(Playlist playlist) {
        Audio314951_PlaylistManager.playlist = playlist;
    }

    /**
     * The labeled block gives invalid input and an IOException one shared exit, which sets
     * ERROR_SAVING and broadcasts an error; success returns before reaching it. A null playlist or
     * a null or empty filename reaches that exit without creating a loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        BailOut:
        {
            if (playlist == null || filename == null || "".equals(filename))
                break BailOut;

            setStatus(PlaylistStatus.SAVING);

            // Putting the saving loader in the field lets onStartCommand mark it CANCELLED;
            // onDestroy leaves it alone because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field first and then commits synchronously, so the stored value is written before
     * the method returns and before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs =
                getSharedPreferences(PREF_MANAGER_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_KEY_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers set the failure status first; the filename and
     * playlistId extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(errorIntent);
    }


    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as both loading and saving, so an expand reads as busy to either check.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled here only when status is not SAVING; during a save its state is
        // left as it is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE never
     * overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            Playlist pl;

            if (ACTION_LOAD.equals(action)) {
                pl = null;
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
                // day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                // A missing or empty filename fails at once with ERROR_LOADING and an error
                // broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                pl = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING even if loadPlaylist returned a playlist, and the shared
                // playlist is not replaced.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (pl == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } else {
                    if (pl != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is set before the broadcast, so receivers that call
                        // getPlaylist see the new one.
                        playlist = pl;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }  else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND builds on the playlist already loaded or set; with none, it fails with
                // ERROR_EXPANDING.
                pl = playlist;
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured here because pl may become null below, and the error
                // broadcasts still need it.
                String plId = pl.id;

                // All four array ids must be supplied. A missing one defaults to 0, and
                // Resources.getStringArray throws Resources.NotFoundException for an id with no
                // resource.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename blocks saving here. A null filename with the flag set
                // still reaches savePlaylist, which then reports ERROR_SAVING.
                boolean doSave = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    // Reported below, where cancellation wins.
                    pl = null;
                } else {
                    Playlist expanded = null;
                    BailOut:
                    {
                        if (pl == null)
                            break BailOut;

                        Resources res = getResources();
                        if (res == null)
                            break BailOut;

                        // The expander goes into the field before expanding, so a CANCEL arriving
                        // during the expand can reach it.
                        expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                        if (expander == null)
                            break BailOut;

                        String[] fileNames = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypeNames = res.getStringArray(trackTypesResId);

                        // The source playlist's metadata is handed to the expander before expand
                        // and build run.
                        expander.description = pl.description;
                        expander.coverImage = pl.coverImage;
                        expander.author = pl.author;
                        expander.category = pl.category;
                        expanded = expander.expand(fileNames, titles, descriptions, trackTypeNames).build();
                    }
                    pl = expanded;
                }

                // Cancellation wins over a built result, so a cancelled expand does not replace
                // the shared playlist.
                if (cancelled || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plId);
                } else if (pl != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (pl != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlist = pl;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        sendBroadcast(broadcastIntent);
                    }

                    // Saving follows the EXPANDED broadcast, and savePlaylist then moves status on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    if (doSave)
                        savePlaylist(pl, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared playlist; if none is set, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action))
                ;
        }
    }

    /**
     * Runs on the main thread when the intent is delivered, before it is queued, which lets CANCEL
     * reach a worker busy with an earlier intent. The intent still goes to super and is queued,
     * and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
