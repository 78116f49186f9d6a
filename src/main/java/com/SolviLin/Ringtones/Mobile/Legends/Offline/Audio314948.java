/*
 * Runs an audio playlist screen that builds or loads a playlist, shows it in a RecyclerView and
 * drives playback by sending intents to a bound AudioService, while a bound AudioCacheService
 * tracks downloaded copies of tracks. onStart binds both services and registers three broadcast
 * receivers. The receivers and the two service connections then keep the playlist field, seek bar,
 * play and pause buttons and track title in step with the service. onStop saves an expandable
 * playlist and releases the bindings and receivers. Expandable playlists are loaded, expanded and
 * saved by a separate playlist manager service, which hands results back through a static
 * current-playlist slot and broadcasts. Ringtone, notification and alarm choices from a track's
 * context menu go through a system-settings write check and a storage permission request, with the
 * pending choice held in permissionRequestCode and pendingTrackIndex until a result arrives.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as both track callbacks of
 * PlaylistAdapter; refreshTrackList passes this activity into the adapter for those roles.
 */
public class Audio314948 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. getSharedPreferences with a
     * fixed name reaches the same file from any context, unlike getPreferences, which
     * saveListPosition and refreshTrackList use for per-activity list position.
     */
    private static final String APP_PREFS = "com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioActivity";

    // permission request codes
    private static final int REQUEST_RINGTONE = 1;
    /**
     * Codes 1 to 3 also become the value of permissionRequestCode, so the same number selects the
     * ringtone kind in onRequestPermissionsResult, in the already-granted branch and after the
     * return from the write-settings screen.
     */
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for startActivityForResult on the system write-settings screen;
     * onActivityResult switches on it, while the ringtone kind waiting behind it stays in
     * permissionRequestCode.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog; the
     * preparing dialog's prepare step is what starts the metadata fetch.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PREPARING_TRACK_INFO = 3;

    // context menu groups
    private static final int CM_GROUP_RINGTONE = 1;
    /**
     * Used as menu group ids, with the track index as the item id, so onContextItemSelected reads
     * the action from the group and the track from the id.
     */
    private static final int CM_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CM_GROUP_ALARM_SOUND = 3;
    private static final int CM_GROUP_SHARE = 4;
    private static final int CM_GROUP_TRACK_INFO = 6;
    private static final int CM_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CM_GROUP_DOWNLOAD = 12;
    private static final int CM_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CM_GROUP_PLAY = 14;
    private static final int CM_GROUP_RESUME = 15;
    private static final int CM_GROUP_PAUSE = 16;
    private static final int CM_GROUP_STOP = 17;
    private static final int CM_GROUP_RESET = 18;
    private static final int CM_GROUP_DELETE = 19;

    /**
     * Keys for the Bundle written in onSaveInstanceState and read back in onCreate; a key that was
     * never written reads back as null, false or the given default.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_ERROR_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";

    static private boolean autoPlayEnabled = true;

    // Class members
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // UI elements
    private View trackInfoView;

    /**
     * -1 means no theme has been chosen yet; onCreate then takes the default from ThemeHelper, and
     * the id is later used to name the theme in share text.
     */
    int themeId = -1;

    /**
     * Text for the track info dialog, filled by showTrackInfoDialog, saved and restored with the
     * instance state and read by onPrepareDialog, where a null or empty value hides that section's
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog; a newly opened dialog resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Primary color from the toolbar swatch, also painted on the music control bar.
     */
    private int toolbarColor;
    /**
     * True from showTrackInfoDialog until the dialog's OK button or cancel; onPrepareDialog fills
     * the views only while it is set, and onCreate loads the playlist with a zero max age when it
     * was restored as true.
     */
    boolean showingTrackInfo;
    /**
     * Track whose metadata is being fetched; non-null only between the context-menu choice and
     * showTrackInfoDialog or a failure, and saved as a Parcelable so a fetch in progress survives
     * recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so cancelling the progress dialog can cancel it; cleared
     * when results arrive or on failure.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a track's uri by differsFromLastHtml before a live-stream fetch; volatile,
     * so a write from one thread is seen by reads on another.
     */
    volatile String lastErrorHtml;
    /**
     * Whether the resource track list needs the playlist manager; when it does, loading, saving,
     * restarting and the refresh action all go through that service.
     */
    private boolean playlistIsExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * restored across recreation.
     */
    private boolean needRefreshAction;
    protected RecyclerView trackList; // the List view that shows the list of tracks
    protected LinearLayoutManager layoutManager; // the layout manager being used for the list
    private boolean progressStartPending; // true if the refresh animation was requested before the menu item existed
    private MenuItem refreshMenuItem; // the refresh menu item that shows the refresh animation
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and shown again after recreation; the Stopped handling compares it with the no_track
     * string.
     */
    private String statusText;

    // local members
    private boolean autoStartPending; // we should start playing next time we have a connection to AudioService
    /**
     * Playlist shown in the list. Replaced when the manager broadcasts a loaded or expanded
     * playlist, and by the service's own object when both are the same playlist, so it may be the
     * very instance AudioService plays.
     */
    private Playlist playlist;
    /**
     * These views are looked up lazily by findViewById when null; onStop clears seekBar and
     * trackTitleView so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no permission request is pending. Cleared together with pendingTrackIndex.
     */
    private int permissionRequestCode = -1; // the code of the pending permission request
    /**
     * Track index waiting on a permission or settings result; reset to -1 together with
     * permissionRequestCode on every result, cancel and decline path.
     */
    private int pendingTrackIndex = -1;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one showing instead
     * of queueing another.
     */
    private Toast toast = null;

    /**
     * Initial colors until applyThemeColors resolves them from the toolbar theme or the swatch;
     * both are read when the shuffle and repeat indicators are redrawn.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    private CacheSession activeCache;

    /**
     * serviceBound is true only while connected; serviceBindRequested is true from bindService
     * until onStop, and together they stop onStart and playTrackAt from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Each flag gates both adding the matching context-menu entry and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blink runnable applies on its next tick, flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Cache status pass started once the cache service connects; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from task callbacks touch views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;

    private AudioService audioService;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is non-null only while registered; onStart creates and registers it when null
     * and onStop unregisters it and clears the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Links the activity to AudioService: on connect it adopts or hands over a playlist, refreshes
     * the controls and starts any pending playback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder carries a reference to the service object, so the activity calls
            // AudioService methods directly as well as sending it intents.
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioService = (AudioService) binder.serviceReference.get();

            // Set before refreshPlaybackControls so later code, such as playTrackAt, sees the
            // connection as live.
            serviceBound = true;

            refreshPlaybackControls();

            // A service that is already paused makes the current time blink.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service already plays another non-empty playlist, neither branch below runs
            // and the service keeps it; this screen then shows its own list without taking over
            // playback.
            if (playlist != null && audioService != null) {
                // check to see if AudioService is already playing a different playlist, such as when the user is playing
                // one playlist but navigates to a different playlist, yet the player continues to play
                Playlist servicePlaylist = audioService.getPlaylist();

                // Startup case: an empty service gets this playlist with start index 0 and
                // autoplay off, so connecting alone does not start sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // if there is no playlist in the service or if there are no items in the playlist then set the service playlist to this playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // if AudioService is already playing this playlist then use its playlist
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // After swapping in the service's object, the adapter must show it too, so the
                    // highlighted current track is the one being played.
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Cleared after starting so a later reconnect does not restart the first track.
                if (autoStartPending) {
                    // We can only do this when a connection to AudioService has been established
                    playTrackAt(0);
                    autoStartPending = false;
                }
            }

            // The shuffle and repeat indicators are redrawn from the saved preferences once the
            // service is known.
            updateShuffleButton(loadShuffleMode());
            updateRepeatButton(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceBindRequested stays true here, so onStart does not bind again until onStop
            // has reset both flags.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is reached through the same binder type as AudioService.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;
            // Asks the cache service for this screen's cache file before the sync task starts
            // reading item status from it.
            audioCacheService.requestCache("Audio314948_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads every field through this reference from its background thread, so it
            // has to be set before execute.
            cacheSyncTask.activity = Audio314948.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache session is dropped with the connection; CacheSyncTask checks
            // audioCacheService before touching it.
            cacheServiceBound = false;
            activeCache = null;
        }

    };

    /**
     * Receives AudioService broadcasts but acts only while the service holds a playlist equal to
     * this one, so playback of another playlist never changes this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.STATE");
                    intent.getIntExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or names no PlaybackState
                    // constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing is shown like playing: the pause button appears, blinking
                        // stops and the time and seek bar restart at zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    // The blink may have left the time hidden mid-cycle, so it is
                                    // made visible once the timer stops.
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // Re-reads duration and position from the service and, while playing,
                            // starts the one-second progress updates.
                            refreshPlaybackControls();
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        case Paused:
                            // Paused shows the play button and starts the blink, which toggles the
                            // current-time view on each timer tick.
                            updatePlayPauseVisibility(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        case Stopped:
                            // The seek bar may have been cleared by onStop, so it is looked up
                            // again before being reset.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseVisibility(false);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // Clears the title unless it already shows the no_track text; for
                            // example, a title of a song name becomes empty, while the no-track
                            // message stays as it is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Redraws every row so per-track state shown by the adapter follows the new
                    // playback state.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position uses the same units as the seek bar's maximum, which
                        // refreshPlaybackControls sets to the service's duration.
                        int position = intent.getIntExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes the no_track string. A real text is blanked
                    // when the service is stopped and the title is not already showing no_track,
                    // so a stopped player does not show the old track name.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do when the track changes
                } else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.ERROR".equals(action)) {
                    // an error has occurred and playback has been stopped
                    String message = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies results from the playlist manager service, which returns the playlist itself through
     * Audio314948_PlaylistManager.getCurrentPlaylist rather than inside the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The takeover test just below runs before the playlist field is replaced, so it
            // compares the service's playlist with the previous local one.
            if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314948.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // note: we can only call audioService.setPlaylist() to
                //  update AudioService's playlist if AudioService has no
                //  playlist, or if AudioService is playing this playlist
                //  (i.e. the playlists are the same).
                boolean replacePlaylistIfServicePlaying =
                        (audioService != null
                                && (audioService.getPlaylist() == null
                                    || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio314948_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The saved user preferences override whatever shuffle and repeat modes were
                    // stored with the loaded playlist.
                    playlist = loadedPlaylist;
                    // set the user preferences
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Aligns the loaded playlist's current index and playback state with what the
                    // service is playing, then gives the loaded playlist to the service.
                    syncPlaylistWithService(playlist);

                    refreshTrackList();

                    updateShuffleButton(loadShuffleMode());
                    updateRepeatButton(loadRepeatMode());

                    // save any changes
                    savePlaylistState();

                    // When the service had no playlist or the previous local one, it is pointed at
                    // the new object, so it follows this screen from here on.
                    if (replacePlaylistIfServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackControls();

                    // A paused track blinks, so the blink is started here as on a fresh
                    // connection.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist could be loaded, so build it again
                expandPlaylist();
            } else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314948.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, without savePlaylistState; expandPlaylist already
                // sends the manager the SAVE_AFTER_EXPANDING extra.
                boolean replacePlaylistIfServicePlaying =
                        (audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();
                Playlist expandedPlaylist = Audio314948_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    // set the user preferences
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshTrackList();

                    updateShuffleButton(loadShuffleMode());
                    updateRepeatButton(loadRepeatMode());

                    if (replacePlaylistIfServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation(); // we can only do this here since we are in the UI thread
            } else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314948.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314948.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant, and valueOf throws on any
                // other text. Only ERROR_EXPANDING stops the refresh animation; other statuses
                // leave it running.
                String statusCode = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.STATUS");

                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // results of setting a ringtone need no handling here
            if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Polls the service position and reposts itself every 1000 ms through the seek bar while the
     * service is playing; once playback stops, it stops reposting until refreshPlaybackControls
     * posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newPosition = audioService.getPosition();
                    // -1 means the service has no position, shown as 0:00.
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    } else {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible; with blinkVisible
     * starting false, the first tick hides the text and the second shows it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // flip visibility for next time
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the names of possible parent activities from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static ParentChecker shared by all instances, with "material" as its argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as the layout; onCreate expects its music_controls stub, recycler
        // and ad layout to exist once super.onCreate returns.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio314948_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Inflates the player controls, wires the buttons, restores saved state and then gets the
     * playlist in one of three ways: wait for a manager already loading, ask the manager to load a
     * stored copy, or build it at once from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio314948_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // setInflatedId(View.NO_ID) lets the inflated layout keep its own root id instead of
            // taking the stub's.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                // error
                stub.setVisibility(View.GONE);
            }
        }

        // The play, pause, prev, next, shuffle and repeat views all use this activity's onClick,
        // which switches on the view id; missing views are skipped.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        View v = findViewById(R.id.prev);
        if (v != null) {
            v.setOnClickListener(this);
        }

        v = findViewById(R.id.next);
        if (v != null) {
            v.setOnClickListener(this);
        }

        v = findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setOnClickListener(this);
        }

        v = findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setOnClickListener(this);
        }

        // The recycler is required here; there is no null check before its size and layout manager
        // are set.
        trackList = findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeHelper.getDefaultThemeId(this);
        }

        // True when a track info dialog was open or its metadata was being fetched when the old
        // instance was destroyed.
        boolean restoringTrackInfo = false;

        // try to restore the state of the Activity from the previous instance
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastErrorHtml = savedInstanceState.getString(LAST_ERROR_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // Either an open dialog or a fetch in progress counts as restoring, which later forces
            // a zero max age when the playlist is loaded.
            restoringTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);

            // setTrackTitle also stores the text back into statusText, so the value stays the
            // same.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        autoStartPending = false;

        // A manager already busy is not asked again; the result arrives later through the playlist
        // manager receiver.
        if (Audio314948_PlaylistManager.isLoading(this)) {
            // the playlist manager is already loading the playlist
            if (savedInstanceState == null) {
                // On a fresh start, expandability is computed from the resource arrays; after
                // recreation the restored values are kept.
                playlistIsExpandable = Playlist.isExpandable(Audio314948.this, R.array.Audio314948_track_types, R.array.Audio314948_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio314948_PlaylistManager.isExpanding(this)) {
                // The options menu usually does not exist yet at this point, so this only sets
                // progressStartPending and onCreateOptionsMenu starts the animation later.
                startRefreshAnimation();
            }
        } else {
            playlistIsExpandable = Playlist.isExpandable(Audio314948.this, R.array.Audio314948_track_types, R.array.Audio314948_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Max age is 0 when track info is being restored and 86,400,000 ms, one day,
                // otherwise; the value is handed to the manager with the load request.
                long maxAge = ((showingTrackInfo || restoringTrackInfo) ? 0 : 86400000L);
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, without the playlist manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Audio314948.this);
                playlistExpander.path = "Audio314948/playlist_795394_647135_314948";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(Audio314948.this,
                        R.array.Audio314948_track_files, R.array.Audio314948_track_titles,
                        R.array.Audio314948_track_descriptions, R.array.Audio314948_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                // store the class name in the playlist
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation stays -1 if no default display is returned.
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the accent from the toolbar theme; the swatch
        // callback may later repaint with a real color.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Carries out the ringtone action picked before the permission dialog, using the stored track
     * index. A denial or an empty result array does nothing, and the pending values are cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request code and track first, because the rationale dialog and the later
     * permission result read them from the fields rather than from these arguments. Without the
     * storage permission it asks, with a rationale dialog if the system says one is due; with it,
     * the action runs at once.
     */
    private void requestPermissionForRingtone(final int requestCode, final int selectedItem) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = selectedItem;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads permissionRequestCode when OK is pressed, which
                                        // still holds the code stored above unless a result
                                        // cleared it in the meantime.
                                        ActivityCompat.requestPermissions(Audio314948.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // permission has been granted
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setTrackAsRingtone(selectedItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setTrackAsRingtone(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setTrackAsRingtone(selectedItem, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream and that a ringtone is only set on a telephony
     * device, showing a toast for each failure. On success, SetRingtoneService receives the item,
     * the playlist folder and the type.
     */
    private void setTrackAsRingtone(int selectedItem, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // We can read and write the media
            int trackIndex = selectedItem;
            if (playlist != null) {
                // An index of -1, as after the pending state was cleared, gives a null item and
                // the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String typeLabel = getRingtoneTypeLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
                    } else {
                        // a ringtone can't be set on a device without telephony
                        boolean phoneEnabled = isPhoneDevice();
                        // Notification and alarm sounds pass on any device; for example, a device
                        // without telephony asking for TYPE_RINGTONE gets the toast below instead.
                        if (phoneEnabled || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio314948.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio314948.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio314948.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeLabel = getRingtoneTypeLabel(type);
            Toast.makeText(Audio314948.this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager is treated as a phone; only an explicit PHONE_TYPE_NONE counts as
     * no telephony.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Pause shows only when the caller says playing and the service holds this playlist; for
        // example, a service playing another playlist leaves the play button visible here.
        boolean displayingPause = isPlaying && isPlayingThisPlaylist();

        // Exactly one of the two buttons ends up visible whenever both views exist.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displayingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displayingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean differsFromLastHtml(String url) {
        // A null url counts as not different, so onPrepareDialog then shows the dialog with empty
        // metadata instead of fetching.
        return url != null && !url.equals(lastErrorHtml);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private String getRingtoneTypeLabel(int type) {
        // Maps the three RingtoneManager types to display labels and throws
        // IllegalArgumentException for any other type.
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Explains the need and, on OK, opens the system screen for this app's write-settings
     * permission. The pending code and track stay set through that trip and are read again in
     * onActivityResult; cancel or decline clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int selectedItem) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = selectedItem;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.SolviLin.Ringtones.Mobile.Legends.Offline"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * On Android 6.0 (Marshmallow) and later, checks whether the app may write system settings.
     *
     * @return true if system settings can be written
     */
    private boolean canWriteSystemSettings() {
        boolean result = true;
        // Before Android 6.0 this permission was granted at install time, so the result stays
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, the check is made again; if it now passes, the
        // stored ringtone choice continues to the storage permission step, otherwise it is
        // dropped.
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSystemSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        requestPermissionForRingtone(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only expandable playlists refresh on restart. The manager's recorded status decides the
     * action: EXPANDED expands again, SAVED reloads a stored copy no older than one day, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio314948_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Load the playlist from disk unless it is older than the refresh period
                long maxAge = 86400000L;
                loadPlaylistWithMaxAge(maxAge);
            }
        }
    }

    /**
     * Fills the two managed dialogs before each showing: the info dialog from the trackInfo
     * fields, and the progress dialog by starting the metadata fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // The views are filled only while the dialog is meant to be open and its view was
                // inflated in onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title shows the track_has_no_title placeholder instead
                        // of a blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            String message = getString(R.string.track_has_no_title);
                            tv.setText(message);
                        }
                    }

                    // Each optional section (artist, album, year, stream status, description)
                    // shows or hides its heading, divider and text together. showTrackInfoDialog
                    // sets artist, album and year to empty, so those three sections are hidden in
                    // the dialogs it opens.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // scrollTo() does not work unless we wait for the UI to finish rendering
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
            // Picks the fetch by track kind: live streams use a Downloader on the uri, assets use
            // an AssetInfoTask on an opened file descriptor, and other tracks use a
            // StreamMetadataTask on the uri. Every callback ends in showTrackInfoDialog.
            case DIALOG_PREPARING_TRACK_INFO:
                {
                    // Captured in a final local so the callbacks keep the item even after the
                    // field is cleared.
                    final AudioItem currentTrackInfoItem = pendingTrackInfoItem;

                    if (currentTrackInfoItem != null) {
                        if (currentTrackInfoItem.source.isLiveStream()) {
                            if (differsFromLastHtml(currentTrackInfoItem.uri)) {
                                pendingTrackInfoItem = currentTrackInfoItem;
                                TrackInfoTask.TrackInfoListener streamMetadataCallback = new TrackInfoTask.TrackInfoListener() {
                                    @Override
                                    public void onTrackInfoReceived(StreamMetadata streamMetadata) {
                                        showTrackInfoDialog(currentTrackInfoItem, streamMetadata);
                                    }
                                };
                                // Stored as the TrackInfoTask so cancelling the progress dialog
                                // can stop it.
                                Downloader streamMetadataTask = new Downloader(streamMetadataCallback);
                                trackInfoTask = streamMetadataTask;
                                streamMetadataTask.execute(new String[]{currentTrackInfoItem.uri});
                            } else {
                                // A null uri or one equal to lastErrorHtml skips the network and
                                // opens the dialog with empty metadata.
                                showTrackInfoDialog(currentTrackInfoItem, StreamMetadata.empty());
                            }
                        } else {
                            pendingTrackInfoItem = currentTrackInfoItem;
                            final TrackInfoTask.TrackInfoListener rawTrackMetadataCallback = new TrackInfoTask.TrackInfoListener() {
                                @Override
                                public void onTrackInfoReceived(StreamMetadata streamMetadata) {
                                    showTrackInfoDialog(currentTrackInfoItem, streamMetadata);
                                }
                            };

                            if (currentTrackInfoItem.isAsset()) {
                                // Read asset files instead
                                final AssetInfoTask assetInfoTask = new AssetInfoTask(rawTrackMetadataCallback);
                                trackInfoTask = assetInfoTask;
                                try {
                                    // Asset path: with folder "tones" and uri "a.mp3" the path is
                                    // "tones/a.mp3"; a null or empty folder uses the uri alone.
                                    String shortUri = currentTrackInfoItem.uri;
                                    String folder = playlist != null ? playlist.folder : null;
                                    String assetPath;
                                    if (folder != null && !"".equals(folder)) {
                                        assetPath = folder + "/" + shortUri;
                                    } else {
                                        assetPath = shortUri;
                                    }
                                    // openFd throws an IOException for a missing asset or one
                                    // stored compressed, which leads to the error toast below.
                                    AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                                    assetInfoTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    // Posted to the handler, so removing the progress dialog runs
                                    // after the current showDialog call has finished.
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_PREPARING_TRACK_INFO);
                                                showToast(getString(R.string.error_could_not_get_selected_item));
                                            }
                                        });
                                    }
                                }
                            } else {
                                // Get file from remote server
                                final StreamMetadataTask streamMetadataTask = new StreamMetadataTask(rawTrackMetadataCallback);
                                trackInfoTask = streamMetadataTask;
                                streamMetadataTask.execute(new String[]{currentTrackInfoItem.uri});
                            }
                        }
                    } else {
                        // No pending item, as when the state was lost, closes the progress dialog
                        // with an error toast.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PREPARING_TRACK_INFO);
                                    Toast.makeText(Audio314948.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
                break;
        }
    }


    /**
     * Called from the task callbacks; it clears the fetch fields at once and posts all dialog and
     * view work to the handler. The title joins the track title and the stream title with two line
     * separators, and the stream status text lists online state, listeners, peak, maximum and
     * bitrate on separate lines.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamMetadata streamMetadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PREPARING_TRACK_INFO);

                    // Compares by reference with StreamMetadata.empty(), so only that exact
                    // object, or null, counts as no metadata.
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        String blankLine = System.getProperty("line.separator");
                        // For example, title "Radio" with stream title "Song" becomes "Radio", an
                        // empty line, then "Song"; an empty stream title leaves just "Radio".
                        if (streamMetadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + blankLine + blankLine + streamMetadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Create a sub-heading message that will also be displayed in the view
                        StringBuilder shoutcastMessage = new StringBuilder();
                        // Any non-zero status reads as online, zero as offline.
                        if (streamMetadata.status != 0) {
                            shoutcastMessage.append(getString(R.string.metadata_status_online));
                        } else {
                            shoutcastMessage.append(getString(R.string.metadata_status_offline));
                        }
                        shoutcastMessage.append(blankLine);
                        shoutcastMessage.append(getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners));
                        shoutcastMessage.append(blankLine);
                        shoutcastMessage.append(getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners));
                        shoutcastMessage.append(blankLine);
                        shoutcastMessage.append(getString(R.string.metadata_max_listeners, streamMetadata.maxListeners));
                        shoutcastMessage.append(blankLine);
                        shoutcastMessage.append(getString(R.string.metadata_bitrate, streamMetadata.bitrate));

                        trackInfoShoutcast = shoutcastMessage.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // A newly opened dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    // Set before showDialog, since onPrepareDialog fills the views only while this
                    // flag is true.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    // The steps showTrackInfoDialog takes around the fields, for
    // Audio314948_TrackInfoLoadedCallback and Audio314948_TrackWithoutInfoRunnable: drop the fetch,
    // open at the top.
    static void clearTrackInfo(Audio314948 activity) {
        // Static forms of steps from showTrackInfoDialog, taking the activity as an argument so
        // code outside an instance method can call them.
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    static void refreshTrackInfoFields(Audio314948 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void resetTrackInfoView(Audio314948 activity) {
        // Scrolls the dialog's root view, not the inner scroll view that onPrepareDialog
        // positions.
        if (activity.trackInfoView != null) {
            activity.trackInfoView.scrollTo(0, 0);
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio314948.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds the info dialog around a newly inflated audio_track_info view, kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState, and an indeterminate progress dialog whose
     * cancel stops a running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    dialog = new android.support.v7.app.AlertDialog.Builder(Audio314948.this)
                            .setCancelable(true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // OK and cancel both clear the flag, so the next save and
                                    // recreation do not reopen the dialog.
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                }
                break;
            case DIALOG_PREPARING_TRACK_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // With no task running, cancelling only dismisses the dialog.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_PREPARING_TRACK_INFO);
                            }
                        }
                    });
                }
                break;
        }
        if (dialog == null) {
            // Ids this class does not build go to the base class.
            dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item matching the saved modes each time the menu opens; shuffle
        // defaults to the on item and repeat to the off item before the switch.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                int menuId = R.id.shuffle_mode_on;
                switch(loadShuffleMode()) {
                    case SEQUENTIAL:
                        menuId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        menuId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem shuffleState = shuffleSubmenu.findItem(menuId);
                if (shuffleState != null) {
                    shuffleState.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                int menuId = R.id.repeat_mode_off;
                switch(loadRepeatMode()) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatState = repeatSubmenu.findItem(menuId);
                if (repeatState != null) {
                    repeatState.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Pins share as a toolbar action or removes it, and keeps refresh only when the playlist needs
     * it. A refresh animation requested before the menu existed is started once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            // since refresh is not needed, clear the refresh item field
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;
        switch (itemId) {
            // Asks the service to stop through its stop action intent; without a service
            // connection nothing happens.
            case R.id.stop:
                {
                    // stop the service
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case R.id.goto_current_track:
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
                {
                    // Saves the scroll position first, so refreshTrackList can return there once
                    // the expanded playlist arrives.
                    saveListPosition();

                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.share:
                {
                    // Share text comes from the service's now-playing text plus the uri of a
                    // remote track; without a service track, it comes from the local current item
                    // through buildTrackLabel; if still empty, the theme name is used.
                    String nowPlayingMessage;
                    nowPlayingMessage = "";

                    if (audioService != null && audioService.hasTrack()) {
                        // Audio service has a track, get the details from that
                        String trackTitle = audioService.getNowPlayingText();

                        // The no_track placeholder is never shared as a title.
                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                            nowPlayingMessage = getString(R.string.listening_to, trackTitle);
                        }

                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null && currentTrack.isRemote()) {
                            if (nowPlayingMessage.length() > 0) {
                                nowPlayingMessage += " ";
                            }
                            nowPlayingMessage += currentTrack.uri;
                        }
                    } else {
                        // get the details from the playlist
                        if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                            nowPlayingMessage = buildTrackLabel(playlist.getCurrentItem());
                        }
                    }

                    // If there is no message, fall back to the theme name
                    if (nowPlayingMessage.length() == 0) {
                        nowPlayingMessage = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingMessage);

                    startActivity(intent);
                }
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one, the item goes to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                // After the mode change, handled stays false, so the item is also passed to the
                // base class below.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Every entry uses the track index as its item id. The info entry and track title header
     * appear only when the item exists, and nothing is added for an invalid index.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int selectedTrackId) {
        if (playlist != null && playlist.isValidIndex(selectedTrackId)) {
            AudioItem item = playlist.getItem(selectedTrackId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CM_GROUP_TRACK_INFO, selectedTrackId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // ringtones can only be offered on devices with telephony
            if (ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(CM_GROUP_RINGTONE, selectedTrackId, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(CM_GROUP_NOTIFICATION_SOUND, selectedTrackId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(CM_GROUP_ALARM_SOUND, selectedTrackId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CM_GROUP_SHARE, selectedTrackId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedTrackId = item.getItemId();
        // An item id of -1 is not a track entry and goes straight to the base class.
        if (selectedTrackId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Ringtone kinds first need permission to write system settings; if that is missing,
            // the settings screen opens first, and onActivityResult resumes with the storage
            // permission step.
            case CM_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        requestPermissionForRingtone(REQUEST_RINGTONE, selectedTrackId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, selectedTrackId);
                    }
                }
                break;
            case CM_GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        requestPermissionForRingtone(REQUEST_NOTIFICATION_SOUND, selectedTrackId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, selectedTrackId);
                    }
                }
                break;
            case CM_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        requestPermissionForRingtone(REQUEST_ALARM_SOUND, selectedTrackId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, selectedTrackId);
                    }
                }
                break;
            case CM_GROUP_SHARE:
                if (shareMenuEnabled) {
                    // Shares one track's label, falling back to the theme name; a missing item or
                    // playlist shows a toast and starts nothing.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedTrackId);
                        if (selectedItem != null) {
                            String message = buildTrackLabel(selectedItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CM_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(selectedTrackId);
                    if (selectedItem != null) {
                        // Setting the pending item before showDialog is what lets onPrepareDialog
                        // start the fetch for it.
                        selectedItem.source.isLiveStream();
                        pendingTrackInfoItem = selectedItem;
                        showDialog(DIALOG_PREPARING_TRACK_INFO);
                    }
                }
                break;
            // Only cacheable, non-live tracks are downloaded. A bound cache service is called
            // directly; otherwise a DOWNLOAD intent starts it with the uri and AUTOPLAY set to
            // true.
            case CM_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(selectedTrackId);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Same as download-and-play, with autoplay off.
            case CM_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(selectedTrackId);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CM_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(selectedTrackId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case CM_GROUP_PLAY:
            case CM_GROUP_RESUME:
                playTrackAt(selectedTrackId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CM_GROUP_PAUSE:
                // Pause and stop act only when the service plays this playlist and the chosen
                // track is its current one.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrackId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CM_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrackId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track, the service seeks to 0 and the saved cache progress is
            // zeroed; for any other track, only the cache progress is zeroed, which requires the
            // cache service. The list is redrawn only when something changed.
            case CM_GROUP_RESET:
                if (audioService != null && playlist != null) {
                    boolean changed;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrackId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(selectedTrackId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(selectedTrackId), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CM_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(selectedTrackId);
                    if (selectedItem != null) {
                        // Deletion uses the bound cache service or, without one, a DELETE intent
                        // carrying the uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Dispatches the player control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View button) {
        if (button != null) {
            switch (button.getId()) {
                case R.id.play:
                    {
                        // play/resume
                        if (audioService != null) {
                            // Play hands this playlist to the service each time and passes the
                            // local current index, or 0 with no playlist, so play on this screen
                            // takes over from whatever the service held.
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                            startIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                            startIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.PLAYER_TYPE", 0);
                            startService(startIntent);

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case R.id.pause:
                    {
                        // pause
                        if (audioService != null) {
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case R.id.stop:
                    {
                        // stop
                        if (audioService != null) {
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case R.id.prev:
                    // skip to the previous track or stream
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio314948.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    // skip to the next track or stream
                    if (isPlayingThisPlaylist()) {
                        // AudioService is playing the track so it will do the work for us
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio314948.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    {
                        // Toggles between the two modes based on the saved preference rather than
                        // the playlist's field.
                        Playlist.ShuffleMode currentMode = loadShuffleMode();
                        if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                            String message = getString(R.string.audio_shuffle_is_on);
                            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                        } else {
                            String message = getString(R.string.audio_shuffle_is_off);
                            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                        }
                    }
                    break;

                case R.id.indicator_repeat:
                    {
                        Playlist.RepeatMode currentMode = loadRepeatMode();
                        String message;
                        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                        // each step.
                        switch (currentMode) {
                            case OFF:
                                message = getString(R.string.repeating_current_song);
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                                break;
                            case ONE_TRACK:
                                message = getString(R.string.repeating_all_songs);
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                                break;
                            case ALL_TRACKS:
                                message = getString(R.string.repeat_is_off);
                                setRepeatMode(Playlist.RepeatMode.OFF, message);
                                break;
                        }
                    }
                    break;
                }
        }
    }

    /**
     * Takes the accent from the toolbar theme's foreground when given -1 and uses the given color
     * otherwise. The shuffle and repeat indicators get an inactive variant of it, while the other
     * controls get the accent itself.
     */
    private void applyThemeColors(int color) {
        int colorNone = -1;
        if (color == colorNone) {
            int res = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (res != 0) {
                accentColor = ThemeAttributes.getForegroundColor(ThemeAttributes.resolveTheme(this, res));
            }
        } else {
            accentColor = color;
        }

        // Falls back to the accent when the toolbar theme attribute does not resolve.
        iconColor = accentColor;
        int iconTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (iconTheme != 0) {
            iconColor = ThemeAttributes.getInactiveColor(ThemeAttributes.resolveTheme(this, iconTheme), accentColor);
        }

        {
            ImageView playIcon = findViewById(R.id.play);
            if (playIcon != null) {
                playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView pauseIcon = findViewById(R.id.pause);
            if (pauseIcon != null) {
                pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            TextView trackTitle = findViewById(R.id.track_title);
            if (trackTitle != null) {
                trackTitle.setTextColor(accentColor);
            }
        }

        {
            TextView currentTime = findViewById(R.id.time_current);
            if (currentTime != null) {
                currentTime.setTextColor(accentColor);
            }
        }

        {
            ImageView prevIcon = findViewById(R.id.prev);
            if (prevIcon != null) {
                prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView nextIcon = findViewById(R.id.next);
            if (nextIcon != null) {
                nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
            if (shuffleIndicator != null) {
                shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
            if (repeatIndicator != null) {
                repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            TextView trackDuration = findViewById(R.id.time_total);
            if (trackDuration != null) {
                trackDuration.setTextColor(accentColor);
            }
        }

    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means no primary color, which leaves the control bar's background as it is.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlBar = findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position on every pause, so a new instance or a refresh can scroll back
        // to it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track info, refresh and status state for onCreate. The dialog's scroll offset is read
     * from the live view only while the dialog is showing; otherwise no offset is written and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(LAST_ERROR_HTML, lastErrorHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressStartPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start, since preferences may have changed while
        // the screen was away.
        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to Service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The cache service is bound whenever no connection has been reported yet.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.STATE_CHANGED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Receivers are registered in onStart and removed in onStop, so broadcasts reach
                // the screen only while it is visible.
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314948.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314948.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314948.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Redraws the controls at once in case the service is already connected from an earlier
        // start.
        refreshPlaybackControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistIsExpandable) {
            boolean isSaving = Audio314948_PlaylistManager.isSaving(this);
            if (!isSaving) {
                savePlaylistState();
            }
        }

        if (cacheSyncTask != null) {
            // Cancelled before the cache service is unbound, since the task calls into it.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }


        // Unbinds even when only a bind request was made, then resets both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // make sure that we don't create a memory leak
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blink timer posts to the main looper, so it would keep the activity alive.
        blinkTimer.stop();
    }

    static private String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the first fully visible row, or 0 when none is, along with the playlist's playback
     * state name and current index. commit writes synchronously before returning.
     */
    private void saveListPosition() {
        // save the list position so it can be restored later
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" with empty parts left out, adding a space and the uri
     * for remote tracks. For example, title "Song" with artist "A" and album "B" gives "Song (A,
     * B)", and with only year "Y" gives "Song (Y)". A missing title uses the uri alone, and the
     * result is always wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    trackLabel = item.uri;
                }
            } else {
                trackLabel = trackTitle;
                // load the attributes for formatting
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    trackLabel += " (";
                    if (hasArtist) {
                        trackLabel += artist;
                        if (hasAlbum) {
                            trackLabel += ", " + album;
                        }
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            trackLabel += album;
                            if (hasYear) {
                                trackLabel += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackLabel += year;
                            }
                        }
                    }
                    trackLabel += ")";
                }
                if (item.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Selects the track locally, then, if the adapter has an item there and the service is known,
     * gives the playlist to the service and sends a play intent with that index. Without a service
     * reference, only the local selection changes.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // pass the new playlist to the service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Clearing the title view makes refreshPlaybackControls look it up again and set it
            // from the service's now-playing text.
            trackTitleView = null;
            // Binds again if the connection has dropped, so onServiceConnected refreshes the
            // controls once it returns.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackControls();
            }
        }
    }

    /**
     * Without the menu item yet, this only records the request, and onCreateOptionsMenu replays
     * it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also cancels a recorded request, so a later menu creation does not start an animation
        // that is no longer wanted.
        progressStartPending = false;
    }

    /**
     * Asks the manager for the stored playlist file with a max age in milliseconds; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        // load the playlist on a background service which will raise the PLAYLIST_LOADED event when done
        Intent intent = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314948.PlaylistManager.action.LOAD",
                null, // data
                this, // context
                Audio314948_PlaylistManager.class); // target
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", "Audio314948_playlist.json");
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter once, with this activity as the context and both listeners, and
     * afterwards only swaps the playlist in. It then scrolls to the saved row and starts the first
     * track if autostart is pending.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio314948);

                trackList.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // now that the adapter has values we can put the list position to where it was before
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (autoStartPending && playlist != null && audioService != null) {
                // determine if a currently playing item is the same as the track that we are starting
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylistAsService = playlist.isSameAs(servicePlaylist);

                // Starts only when the service is stopped, or paused on another playlist; for
                // example, a pause on this same playlist is left alone.
                boolean notPlaying = audioService.isStopped() || (audioService.isPaused() && !samePlaylistAsService);

                if (notPlaying) {
                    playTrackAt(0);
                }
                autoStartPending = false;
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist goes to the manager through the
     * static current-playlist slot, set before the service starts.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314948.PlaylistManager.action.SAVE", null, this, Audio314948_PlaylistManager.class);
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", "Audio314948_playlist.json");
        Audio314948_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Matches the current track of a newly loaded playlist to the one AudioService is playing, then hands the
     * playlist to the service.
     */
    private void syncPlaylistWithService(Playlist loadedPlaylist) {
        // With no service playlist, the loaded one is handed over unchanged. With one that is a
        // different playlist, nothing changes. Otherwise the service's current track is found in
        // the loaded list and its playback state is copied, and the loaded playlist is given to
        // the service.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        // AudioService is playing a different playlist, leave it alone
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // recover the current track
                    if (servicePlaylistIndex == -1 || !AudioItem.sameTrack(loadedPlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            servicePlaylistIndex = loadedPlaylist.indexOf(currentTrack);
                            if (servicePlaylistIndex == -1) {
                                // try again matching just the uri
                                servicePlaylistIndex = loadedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the loaded playlist's own
                    // current index.
                    if (loadedPlaylist.isValidIndex(servicePlaylistIndex)) {
                        loadedPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Views are looked up on first use and cached, and nothing is written when a view is missing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even without a view, so the text is still saved and restored.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Re-reads all player state from the service. The seek bar is enabled only when the service
     * holds this playlist; its maximum is the service duration, and the progress updater starts
     * while playing. Only touches by the user seek, and the buttons follow isPlaying.
     */
    private void refreshPlaybackControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the title view reference is
                    // null, as after playTrackAt or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // -1 means the duration is unknown, shown as 0:00.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic progress changes are ignored; a drag on a seek bar showing
                        // another playlist moves the text but does not seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            // SHUFFLE tints the indicator with the accent color; SEQUENTIAL and any other mode use
            // the inactive icon color.
            switch(mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the mode from the shared preferences, defaulting to SEQUENTIAL; valueOf throws if the
     * stored name is not a ShuffleMode constant. The playlist and service fallbacks apply only
     * when the preferences are null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * The local playlist is reshuffled whenever shuffle is turned on. The service's playlist is
     * reshuffled only when hasSameOrder says it differs from this activity's playlist. The mode
     * is then saved for the whole app.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local playlist takes the new mode first and reshuffles on SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean shuffle = true;
                    if (playlist != null) {
                        // For example, if both playlists share one instance, after the local
                        // shuffle they have the same order and the service's copy is not shuffled
                        // a second time.
                        shuffle = !servicePlaylist.hasSameOrder(playlist);
                    }
                    if (shuffle) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleButton(mode);

        // make the shuffle mode persistent throughout the app
        SharedPreferences prefs = getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                // commit writes synchronously, so loadShuffleMode right after returns the new
                // value.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK uses the repeat-one icon, ONE_TRACK and ALL_TRACKS use the accent tint,
            // and OFF uses the inactive icon color.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the mode from the shared preferences, defaulting to OFF; valueOf throws if the stored
     * name is not a RepeatMode constant. The playlist and service fallbacks apply only when the
     * preferences are null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Sets the mode on the service, the local playlist, the indicator and the stored preference in
     * that order; a missing service or playlist is skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // update the UI
        updateRepeatButton(repeatMode);

        // make the repeat mode persistent throughout the app
        SharedPreferences prefs = getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * Compares playlist identity only, not playback state, so it is also true while the service is
     * stopped or paused on this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Seeds the manager's static slot with an expander-built playlist that has the path, modes and
     * class name but no tracks, and sends the resource array ids so the manager adds the tracks
     * itself. The result returns as PLAYLIST_EXPANDED, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314948.PlaylistManager.action.EXPAND",
                null, // data
                getApplicationContext(), // context
                Audio314948_PlaylistManager.class); // target

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio314948/playlist_795394_647135_314948";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.className = getClass().getName();

        Audio314948_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio314948_track_files);
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio314948_track_titles);
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio314948_track_descriptions);
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio314948_track_types);
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", "Audio314948_playlist.json");
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Brings the cache status of the playlist's items in line with what AudioService is playing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the background pass reads the playlist,
         * services and list through it.
         */
        Audio314948 activity;

        @Override
        protected Object doInBackground(Object[] param) {
            boolean changed;

            // Without a playlist or cache service, the pass reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Network state is read once per pass, so every item is judged against the same
                // values.
                boolean wifi = NetworkState.isWifi();
                boolean connected = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean samePlaylistAsService = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current track instead of the service's item.
                    AudioItem currentTrack = samePlaylistAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    changed = false;
                    // Checks for cancellation on each iteration so onStop can end the pass between
                    // items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isTrackPlaying = item.matches(currentTrack);

                            // check the status
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem itemStatus = activity.audioCacheService.getItem(url);

                                // unpin the file unless we are on wifi and the cached file exists
                                if (itemStatus.flagged) {
                                    boolean fileCached = (activity.audioCacheService != null && url != null && url.length() > 0 && new File(activity.audioCacheService.getPath(url)).exists());
                                    if (!(wifi && fileCached)) {
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState status = itemStatus.state;

                                // Queued downloads restart when downloading is allowed, for
                                // cacheable non-live tracks only.
                                if (connected && status == CacheItem.CacheState.QUEUED) {
                                    // resume queued downloads now that we are connected
                                    if (item.isCacheable()) {
                                        if (!item.source.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // Any item still marked as playing or streaming is set to
                                    // STOPPED unless it is the current track of a service playing
                                    // this playlist.
                                    if (!samePlaylistAsService || !isTrackPlaying) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's cache status follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged when
                            // stopped.
                            if (samePlaylistAsService) {
                                if (isTrackPlaying) {
                                    // update the information for the currently playing file.
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Audio Service is not available, so only fix up pinned files
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.hasItem(url) && activity.audioCacheService.getItem(url).flagged) {
                                boolean fileCached = (activity.audioCacheService != null && url != null && url.length() > 0 && new File(activity.audioCacheService.getPath(url)).exists());
                                if (!(wifi && fileCached)) {
                                    activity.audioCacheService.setFlag(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }

            // The flag travels to onPostExecute as the task's result.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object value) {
            boolean changed = ((Boolean) value).booleanValue();
            // The list is redrawn only for a finished pass that changed something.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
