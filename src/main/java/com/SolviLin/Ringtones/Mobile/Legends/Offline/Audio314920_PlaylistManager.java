package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio314920_PlaylistManager extends IntentService {

    /** An action for the intent, similar to a method call */
    private static final String ACTION_LOAD = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314920.PlaylistManager.action.LOAD";

    /** An action for the intent, similar to a method call */
    private static final String ACTION_EXPAND = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314920.PlaylistManager.action.EXPAND";

    /** An action for the intent, similar to a method call */
    private static final String ACTION_SAVE = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314920.PlaylistManager.action.SAVE";

    /** An action for the intent, similar to a method call */
    private static final String ACTION_CANCEL = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314920.PlaylistManager.action.CANCEL";

    /** Which SharedPreferences mode to use -- MODE_PRIVATE, MODE_WORLD_READABLE, etc.  */
    private static final int PREFS_MODE = MODE_PRIVATE;

    /** The name of a SharedPreferences file */
    private static final String PREFS_NAME = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314920.PlaylistManager";

    /** The name of a SharedPreferences item */
    private static final String PREFS_ITEM_STATUS = "STATUS";

    /** An action for a broadcast, similar to an onActivityResult handler */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314920.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** An action for a broadcast, similar to an onActivityResult handler */
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** An action for a broadcast, similar to an onActivityResult handler */
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314920.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** An action for a broadcast, similar to an onActivityResult handler */
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314920.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** An action for a broadcast, similar to an onActivityResult handler */
    private static final String ACTION_BROADCAST_ERROR = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314920.PlaylistManager.broadcast.ERROR";

    /** A parameter for the intent */
    private static final String EXTRA_FILENAME = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME";

    /** A parameter for the intent */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** A parameter for the intent */
    private static final String EXTRA_STATUS = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.STATUS";

    /** A parameter for the intent */
    private static final String EXTRA_FILES_RES_ID = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILES_RES_ID";

    /** A parameter for the intent */
    private static final String EXTRA_TITLES_RES_ID = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TITLES_RES_ID";

    /** A parameter for the intent */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** A parameter for the intent */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** A parameter for the intent */
    private static final String EXTRA_PLAYLIST_ID = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.PLAYLIST_ID";

    /** A parameter for the intent */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** One day, in milliseconds */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /** The playlist most recently loaded or expanded, or null */
    private static Playlist currentPlaylist;

    /** Playlist file being loaded or saved currently, or null */
    private volatile Playlist.PlaylistLoader loader;

    /** Playlist expansion running currently, or null */
    private volatile Playlist.PlaylistExpander expander;

    /** Set once ACTION_CANCEL has been received */
    private volatile boolean cancelled;

    /** The status of the playlist service */
    private volatile PlaylistStatus status;
    {
        /** Make sure the status ALWAYS gets initialized, even when multiple constructors exist  */
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates the service; the name is used for its worker thread.
     */
    public Audio314920_PlaylistManager() {
        super("Audio314920_PlaylistManager");
    }

    /**
     * Returns the current playlist
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist lives as long as the process does, across service instances.
        return Audio314920_PlaylistManager.currentPlaylist;
    }

    /**
     * Sets the current playlist
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio314920_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A cancel request stops the running work at once, before it reaches the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because onHandleIntent runs queued intents one at a
        // time. A cancel queued behind a running load or expansion would only be seen after that
        // work had finished.
        if (
                (intent != null) &&
                        ACTION_CANCEL.equals(intent.getAction())
                ) {
            // Prevent any further work
            cancelled = true;

            // If we were loading an open file, or saving a new file, close it.
            if (loader != null) {
                // The loader is stopped by setting its state field. loadPlaylist checks
                // isCancelled() right after load() returns.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Cancel the expansion
            if (expander != null) {
                expander.cancel();
            }

            // Terminate the service
            this.stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent does nothing with it. The
        // cancelled flag is never cleared for this instance.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stops a running load or expansion before the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Release the loader.
        if (
                (this.status != PlaylistStatus.SAVING) &&
                        (this.loader != null) &&
                        (
                                (this.loader.isLoading()) ||
                                        (this.loader.isSaving())
                        )
                ) {
            // A loader is left alone while the status is SAVING, so a save in progress is not cut
            // short here. savePlaylist stores SAVING before it creates its loader, so this check
            // already covers that save.
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Release the expander.
        if (
                (this.expander != null) &&
                        (
                                (this.expander.isPending()) ||
                                        (this.expander.isRunning())
                        )
                ) {
            // Only an expander that has started or is running is cancelled. A finished one is left
            // as it is.
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Loads a playlist from disk.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Init
        Playlist playlist = null;

        // Allocate a playlist loader
        loader = new Playlist.PlaylistLoader();

        // Load the playlist, if we allocated the loader successfully
        if (loader != null) {
            // now is taken before load(), so the age is measured from when loading began rather
            // than from after the read.
            try {
                // Get the time
                long now = System.currentTimeMillis();

                // Load the playlist file
                loader.load(this, filename);

                // Make sure the loader was not cancelled or interrupted.
                if (
                        (loader.isCancelled()) ||
                                (loader.hasFailed())
                        ) {
                    // A failure sets ERROR_LOADING; a cancel sets no status. The caller then
                    // chooses between CANCELLED_LOADING and the not-loaded broadcast.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Get the age of the file
                long ageInMillisecs = now - loader.lastModified;

                // Make sure the file is not older than maxAgeMillisecs.
                if (
                        (maxAgeMillisecs > 0) &&
                                (
                                        (ageInMillisecs < 0) ||
                                                (ageInMillisecs > maxAgeMillisecs)
                                )
                        ){
                    // A maxAgeMillisecs of zero or less turns the age check off. A negative age,
                    // meaning a modification time in the future, counts as stale. Example: with
                    // the default 86,400,000 ms, a file modified 90,000,000 ms ago is stale.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                else {
                    // Parse the playlist file
                    playlist = loader.readPlaylist(this);

                    // Set the status
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException exception) {
                // Set the status
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exception) {
                // FileNotFoundException must be caught before IOException because it is a subclass
                // of it. Swapping the two catch blocks would not compile.
                exception.printStackTrace();

                // Set the status
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Returns null when the load was cancelled, or the file was stale, missing or unreadable.
        // The stored status tells which, except after a cancel.
        return playlist;
    }

    /**
     * Saves a playlist to disk.  <strong>WARNING:</strong> this method can be
     * called directly from the IntentService.onHandleIntent() workflow, or
     * indirectly after a playlist expansion.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Make sure the filename is valid
        if (
                (playlist == null) ||
                        (filename == null) ||
                        ("".equals(filename))
                ) {
            // The status is set before broadcastError, which reads it for the STATUS extra.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Report the status
        setStatus(PlaylistStatus.SAVING);

        // Allocate a playlist loader
        loader = new Playlist.PlaylistLoader(playlist);

        // Save the playlist, if we allocated the loader successfully
        if (loader != null) {
            // SAVING was written before this loader was created, so onDestroy sees it and leaves
            // the save running.
            try {
                // Save the playlist file
                loader.save(this, filename);
            }
            catch (IOException exception) {
                exception.printStackTrace();

                // Report the error
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                // Returns before SAVED is stored, so a failed save sends only the error broadcast.
                return;
            }
        }

        // Report the status
        setStatus(PlaylistStatus.SAVED);

        // Broadcast an intent to say we're done
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }

    /**
     * Reads the stored status of the playlist manager.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Init
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Read the status value
        SharedPreferences prefs = contextWrapper
                .getSharedPreferences(PREFS_NAME, PREFS_MODE);
        // Static, so other components can read the status without a service instance. It comes
        // from the same preferences file that setStatus writes.
        if (prefs != null) {
            if (prefs.contains(PREFS_ITEM_STATUS)) {
                String statusString = prefs
                        .getString(PREFS_ITEM_STATUS, PlaylistStatus.UNKNOWN.name());
                // A stored name that matches no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        // Done
        return status;
    }

    /**
     * Sets the status of the playlist manager.
     */
    private void setStatus(PlaylistStatus status) {
        // Preserve the status
        this.status = status;

        // Write the status to preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, PREFS_MODE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored by name, so renaming a PlaylistStatus constant leaves old stored values
                // unreadable by readStatus.
                prefsEditor.putString(PREFS_ITEM_STATUS, status.name());
                // commit() writes synchronously, so the new status is on disk before the caller
                // sends any broadcast.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast an intent to say there as an error
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current status, so every caller sets the status before calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // The filename and playlist ID are added only when they are non-null. Receivers must allow
        // for either extra being absent.
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Returns true if we're expanding a playlist from an Android resource
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the stored status, so it reports the last status written, even after the service
        // has stopped.
        return (
                readStatus(contextWrapper) == PlaylistStatus.EXPANDING
        );
    }

    /**
     * Returns true if we're loading a playlist from disk.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading as well.
        return (
                (status == PlaylistStatus.LOADING) ||
                        (status == PlaylistStatus.EXPANDING)
        );
    }

    /**
     * Returns true if we're saving a playlist to disk.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving, since an expansion can end in a save.
        return (
                (status == PlaylistStatus.SAVING) ||
                        (status == PlaylistStatus.EXPANDING)
        );
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Was the intent valid?
        if (intent == null) {
            // Runs on the worker thread, one intent at a time. A null intent does nothing.
            return;
        }

        // Which action?
        final String action = intent.getAction();

        // PLAYLIST LOAD

        if (ACTION_LOAD.equals(action)) {
            // Report the status
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing max age falls back to one day. Pass 0 or less to accept a file of any age.
            final long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS
            );

            // Perform the load
            if (
                    (filename == null) ||
                            ("".equals(filename))
                    ) {
                // LOADING was already stored, so readers briefly see it even when the filename is
                // missing.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Notify the user, unless we were cancelled
                if (
                        cancelled ||
                                (
                                        (loader != null) &&
                                                (loader.isCancelled())
                                ) ||
                                (
                                        (expander != null) &&
                                                (expander.isCancelled())
                                )
                        ){
                    // A cancel reported by the flag, the loader or the expander takes precedence
                    // over whatever loadPlaylist returned.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null) {
                    // Broadcast an intent to say we do not have the playlist yet
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The STATUS extra says why no playlist came back: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } else {
                    // Broadcast an intent to say we're done
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so receivers that call
                    // getCurrentPlaylist() see the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                }
            }
        }

        // PLAYLIST EXPANSION

        else if (ACTION_EXPAND.equals(action)) {
            // Report the status
            setStatus(PlaylistStatus.EXPANDING);

            // Make sure we have a current playlist
            Playlist sourcePlaylist = currentPlaylist;
            // Expansion needs a playlist from an earlier load or expansion. It is read once into a
            // local, so this expansion uses a single source throughout.
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Get the playlist-ID
            String playlistId = sourcePlaylist.id;

            // All four resource IDs are required. A missing extra gives 0, which is never a valid
            // resource ID, so getStringArray would throw Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(
                    EXTRA_FILES_RES_ID,
                    0
            );
            final int titlesResId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID,
                    0
            );
            final int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID,
                    0
            );
            final int trackTypeResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID,
                    0
            );
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check. savePlaylist then reports ERROR_SAVING after the
            // expansion has succeeded.
            final boolean saveAfterExpanding = (
                    (
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                    )
            );

            // Init
            Playlist playlist = null;

            // Make sure we were not cancelled along the way
            if (cancelled) {
                // Only the cancelled flag is checked before starting. It is reported below,
                // together with a cancel during the expansion.
            }
            else {
                // Get the resources
                Resources resources = getResources();

                // Expand the playlist
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(
                            sourcePlaylist.id,
                            sourcePlaylist.name
                    );
                    if (expander != null) {
                        // Get the track arrays from resources
                        String[] fileElements = resources.getStringArray(filesResId);
                        String[] titleElements = resources.getStringArray(titlesResId);
                        String[] descriptionElements = resources.getStringArray(descriptionsResId);
                        String[] trackTypeElements = resources.getStringArray(trackTypeResId);

                        // Carry the settings of the current playlist over
                        expander.format = sourcePlaylist.format;
                        expander.defaultPlayLength = sourcePlaylist.defaultPlayLength;
                        expander.source = sourcePlaylist.source;
                        expander.settings = sourcePlaylist.settings;

                        // Expand the playlist
                        playlist = expander
                                .expand(
                                        fileElements,
                                        titleElements,
                                        descriptionElements,
                                        trackTypeElements
                                )
                                .build();
                    }
                }
            }

            // Notify the user, unless we were cancelled
            if (cancelled ||
                    (expander != null) &&
                            (expander.isCancelled())
                    ){
                // Report the status
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // Checked before the null test, so a cancelled expansion is reported as
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                broadcastError(null, playlistId);
                return;
            }
            else if (playlist == null) {
                // Report the status
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Report the status
            setStatus(PlaylistStatus.EXPANDED);

            // Broadcast an intent to say we're done
            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast so receivers see the expanded playlist. A later
                // SAVE action saves this one.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                sendBroadcast(broadcast);
            }

            // Save the playlist
            if (saveAfterExpanding) {
                // Saving comes after the EXPANDED broadcast, so receivers get EXPANDED first and
                // then SAVED or ERROR.
                savePlaylist(playlist, filename);
            }
        }

        // PLAYLIST SAVE

        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds. With no playlist loaded, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }

        // PLAYLIST CANCEL

        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand()
        }
    }

} // class Audio314920_PlaylistManager
