/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, seek, shuffle and
 * repeat controls, and lets a track be set as ringtone, notification or alarm sound, shared, or
 * shown in a track info dialog. Playback runs in AudioService and cache state in
 * AudioCacheService; both are bound in onStart and unbound in onStop, and the inner receivers
 * registered in the same pair of callbacks take their broadcasts and those of the playlist manager
 * service. The playlist manager loads, expands and saves the list, and its result is read from the
 * manager's static current-playlist slot, then passed on to the playback service. When the
 * activity's `playlist` field and the service's playlist are the same list, one object is adopted
 * or handed over so both stay in step. Shuffle and repeat modes persist in shared preferences, and
 * setting a ringtone passes through write-settings and storage-permission steps that carry their
 * target in the pending fields across asynchronous callbacks.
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
import android.support.v4.content.ContextCompat;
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

import com.SolviLin.Ringtones.Mobile.Legends.Offline.Playlist.AdvanceReason;
import com.SolviLin.Ringtones.Mobile.Legends.Offline.Playlist.ExpandMode;
import com.SolviLin.Ringtones.Mobile.Legends.Offline.Playlist.RepeatMode;
import com.SolviLin.Ringtones.Mobile.Legends.Offline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio314920 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Ids for the legacy managed dialogs: showDialog creates each one through onCreateDialog,
     * onPrepareDialog fills it on every show, and removeDialog discards it so the next request
     * builds it again.
     */
    static final int DIALOG_TRACKINFO = 2;
    static final int DIALOG_GETTINGTRACKINFO = 3;
    /**
     * ensureStoragePermission switches on these three codes, and its dialog path reuses the
     * stored value as the request code that onRequestPermissionsResult switches on.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen that requestSettingsPermission opens;
     * onActivityResult looks for it and then continues with the storage permission step using the
     * pending fields.
     */
    private static final int REQUEST_PERMISSION_SETTINGS = 50;

    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of the activity shares one checker; isParentReachable asks it with
     * the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private MenuItem refreshMenuItem;
    /**
     * Holds -1 until onCreate resolves the default theme id; both share actions use that theme's
     * name as the fallback label when no track text is available.
     */
    int defaultThemeId = -1;
    /**
     * -1 means no ringtone request is pending; otherwise it holds one of the codes 1 to 3, set by
     * ensureStoragePermission or requestSettingsPermission and reset to -1 when the request
     * finishes, is declined or is cancelled.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds a playlist position (the context menu's track index), which is
     * later passed to setRingtone as pos.
     */
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both tints are replaced by applyToolbarTheme, which onCreate and onToolbarSwatchReady call;
     * the transport buttons take activeTint, and the shuffle and repeat indicators switch between
     * the two tints to show whether their mode is on.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * Set when a bind to the playback service has been issued but onServiceConnected may not have
     * run yet. onStart binds only when this and serviceBound are both false, and onStop unbinds
     * when either is true, so a bind that never connected is still released.
     */
    private boolean bindRequested = false;
    private int toolbarColor;
    /**
     * Flipped on each blink tick after visibility is set from its old value, so the time label
     * alternates between shown and hidden.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on its main thread; the track info task listeners post through it
     * so dialog and view changes run on that thread.
     */
    private final Handler handler = new Handler();
    private boolean cacheBound;
    /**
     * The four menu flags gate both the entries onCreateTrackContextMenu adds and the actions
     * onContextItemSelected performs, so turning one off hides the entry and also ignores a
     * selection that still carries its group.
     */
    private boolean alarmMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    protected LinearLayoutManager layoutManager;
    private boolean serviceBound = false;
    private boolean shareActionVisible = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Filled from the default display's rotation in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Whether the track resource arrays form a playlist that the playlist manager service must
     * load or expand; when false, onCreate builds the list itself. It is saved across recreation,
     * and onStop and onRestart act on it.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; onCreate sets it
     * to follow playlistExpandable.
     */
    private boolean refreshNeeded;
    /**
     * When true, whichever of onServiceConnected or refreshList runs first with a playlist and a
     * bound service plays track 0 and clears the flag, so playback starts once; refreshList plays
     * only when the service is stopped, or paused on another list.
     */
    private boolean refreshOnConnect;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
     * it once refreshMenuItem is known. It is saved in instance state so a rotation mid-refresh
     * keeps the spinner.
     */
    private boolean progressPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;
    /**
     * The blink runnable toggles the current-time label while playback is paused. Every path that
     * stops the timer also forces the label visible, because a stop between ticks could otherwise
     * leave it hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {
        @Override public final void run() {
            if ( currentTimeView != null ) {
                if ( blinkOn ) {
                    currentTimeView.setVisibility( View.VISIBLE );
                } else {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }
                blinkOn = !blinkOn;
            }
        }
    } );
    /**
     * Both service references come from the binders in the connection callbacks. audioService is
     * cleared only in onDestroy and audioCacheService is kept after a disconnect, so callers check
     * for null or the bound flags as they need.
     */
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Track info dialog state. These fields are saved in onSaveInstanceState and read back in
     * onCreate so the dialog, or a lookup still running, can be shown again after the activity is
     * recreated; showTrackInfo fills them and onPrepareDialog copies them into the views.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored; the service receiver compares it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;

    /**
     * True only for a non-null filename that differs from mLastErrorHtml; a null filename gives
     * false. onPrepareDialog uses it to choose between looking up live-stream metadata and showing
     * the dialog without it.
     */
    private boolean differsFromLastHtml( String filename ) {
        return ( filename != null && ! filename.equals( mLastErrorHtml ) );
    }

    /**
     * Read from and written to instance state under the key used there.
     */
    volatile String mLastErrorHtml;

    private CacheSession cacheSession;


    /**
     * Reads the field once into a local, then needs a bound service, a playlist and isSameAs
     * between them. Most UI updates driven by the service, and the prev and next buttons, act on
     * the service only when this is true.
     */
    private boolean isServicePlayingThisPlaylist() {
        AudioService audioService = this.audioService;
        return ( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) );
    }

    /**
     * Asks the cache service for the on-disk path of filename and checks that the file exists. It
     * is false when the cache service is not connected or filename is null or empty.
     */
    private boolean isCachedFile( String filename ) {
        return ( audioCacheService != null
            && filename != null
            && filename.length() > 0
            && new File( audioCacheService.getPath( filename ) ).exists() );
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "Band", no album and year
     * "1999" give "Song (Band, 1999)"; a remote item then gets a space and its URI appended. An
     * item with no title but a URI gives the bare URI, and the label is finally passed through the
     * listening_to format string.
     */
    private String formatTrackLabel( AudioItem audioItem ) {
        String label = "";
        if ( audioItem != null && audioItem.title != null && audioItem.title.length() > 0 ) {
            label = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean
                artistPresent = ( artist != null && artist.length() > 0 ),
                albumPresent = ( album != null && album.length() > 0 ),
                yearPresent = ( year != null && year.length() > 0 );
            // The parenthesised part joins whichever of artist, album and year are non-empty with
            // ", " in that order, so album alone gives "(Album)" and album with year gives
            // "(Album, Year)".
            if ( artistPresent || albumPresent || yearPresent ) {
                label += " (";
                if ( artistPresent ) {
                    label += artist;
                    if ( albumPresent ) {
                        label += ", " + album;
                    }
                    if ( yearPresent ) {
                        label += ", " + year;
                    }
                } else if ( albumPresent ) {
                    label += album;
                    if ( yearPresent ) {
                        label += ", " + year;
                    }
                } else if ( yearPresent ) {
                    label += year;
                }
                label += ")";
            }

            // Remote items carry their URI in the label as well, even when they have a title.
            if ( audioItem.isRemote() ) {
                if ( label.length() > 0 ) {
                    label += " ";
                }
                label += audioItem.uri;
            }
        } else if ( audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0 ) {
            label = audioItem.uri;
        }
        return getString( R.string.listening_to, label );
    }

    /**
     * Sets the track at trackIndex as the ringtone, notification or alarm sound, asking for
     * storage write permission first when needed. permissionType must be 1, 2 or 3. The pending
     * fields let the asynchronous dialog and the permission result finish the job later.
     */
    private void ensureStoragePermission( int permissionType, int trackIndex ) {
        // Stored before any branch so the rationale dialog and onRequestPermissionsResult, which
        // run later, can read back the request and the track.
        pendingPermissionRequest = permissionType;
        pendingTrackIndex = trackIndex;
        // Checks WRITE_EXTERNAL_STORAGE; when it is already granted, the else branch sets the
        // sound at once.
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            // The system reports that an explanation should be shown, so the permission request
            // waits until the user accepts the dialog.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                showPermissionDialog( getString( R.string.file_save_permission_request ),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick( DialogInterface dialog, int which ) {
                            switch ( which ) {
                                case Dialog.BUTTON_POSITIVE:
                                    // Uses the stored pending value as the request code, so
                                    // onRequestPermissionsResult sees 1, 2 or 3 and finds the
                                    // track still in pendingTrackIndex.
                                    ActivityCompat.requestPermissions( Audio314920.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest );
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    // Declining clears both pending fields, so onActivityResult's
                                    // check later sees no request in flight.
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override public void onCancel( DialogInterface dialog ) {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                // No explanation needed: the request goes out directly with permissionType as its
                // code, which onRequestPermissionsResult matches.
                ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType );
            }
        } else {
            // Permission already held: the request code is mapped to the RingtoneManager type. A
            // code other than 1, 2 or 3 matches no case and sets nothing.
            switch ( permissionType ) {
                case REQUEST_PERMISSION_SET_RINGTONE:
                    setRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
                    break;
                case REQUEST_PERMISSION_SET_NOTIFICATION:
                    setRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case REQUEST_PERMISSION_SET_ALARM:
                    setRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
                    break;
            }
            // The request is finished, so the pending pair is reset on this path as well.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Background pass started on each cache-service connection. It walks the playlist, brings each
     * cache entry's flag and state into line with Wi-Fi, download permission and what the playback
     * service is doing, and returns whether anything changed; onPostExecute then redraws the list.
     * The activity field must be set before execute, and the pass reads the activity's fields from
     * the worker thread.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio314920 activity;

        @Override protected final Object doInBackground( Object... params ) {
            boolean itemsUpdated = false;
            if ( activity.playlist != null && activity.audioCacheService != null ) {
                // Wi-Fi state and download permission are read once for the whole pass, not per
                // item.
                boolean cacheAvailable = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                // With a playback service the pass also starts queued downloads and corrects play
                // states; without one it only clears flags.
                if ( activity.audioService != null ) {
                    boolean serviceIsPlayingPodcast = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    // When the service is playing another playlist, items are compared against
                    // AudioItem.empty() instead of the service's track.
                    AudioItem item = ( serviceIsPlayingPodcast )
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int itemIndex, playlistSize = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // pass at the next item boundary.
                    for ( itemIndex = 0; ( itemIndex < playlistSize && !isCancelled() ); ++itemIndex ) {
                        AudioItem audioItem = activity.playlist.getItem( itemIndex );
                        if ( audioItem != null ) {
                            String filename = audioItem.uri;
                            // itemIsPlaying is computed once per item and used both to reset stale
                            // play states and to set the current one.
                            boolean itemIsPlaying = audioItem.matches( item );
                            if ( activity.audioCacheService.hasItem( filename ) ) {
                                CacheItem cacheItem = activity.audioCacheService.getItem( filename );
                                // An entry's flag is kept only when Wi-Fi is available and its
                                // file exists on disk; otherwise the flag is cleared and the list
                                // marked changed.
                                boolean cacheIsAllowed = ( cacheAvailable && activity.isCachedFile( filename ) );
                                if ( cacheItem.flagged && ! cacheIsAllowed ) {
                                    activity.audioCacheService.setFlag( filename, false );
                                    itemsUpdated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry is downloaded when downloads are allowed, except
                                // for items that are not cacheable or are live streams; starting a
                                // download does not mark the list changed.
                                if ( downloadAllowed && cacheState == CacheItem.CacheState.QUEUED ) {
                                    if ( audioItem.isCacheable() && ! audioItem.source.isLiveStream() ) {
                                        activity.audioCacheService.download( audioItem.uri, false, false );
                                    }
                                } else if ( cacheState == CacheItem.CacheState.PLAYING
                                     || cacheState == CacheItem.CacheState.STREAMING
                                ) {
                                    // A PLAYING or STREAMING entry is reset to STOPPED unless it
                                    // is the item the service is playing from this list.
                                    if ( ! serviceIsPlayingPodcast || ! itemIsPlaying ) {
                                        activity.audioCacheService.setStatus( filename, CacheItem.CacheState.STOPPED );
                                        itemsUpdated = true;
                                    }
                                }
                            }
                            // The service's current item from this list then gets STREAMING or
                            // PLAYING while playing, or PAUSED while paused; in other service
                            // states it keeps what the steps above left. Example: the service
                            // streams item 3, so item 3 ends as STREAMING even if its entry said
                            // STOPPED.
                            if ( serviceIsPlayingPodcast && itemIsPlaying ) {
                                if ( activity.audioService.isPlaying() ) {
                                    if ( activity.audioService.isStreaming() ) {
                                        activity.audioCacheService.setStatus( filename, CacheItem.CacheState.STREAMING );
                                        itemsUpdated = true;
                                    } else {
                                        activity.audioCacheService.setStatus( filename, CacheItem.CacheState.PLAYING );
                                        itemsUpdated = true;
                                    }
                                } else if ( activity.audioService.isPaused() ) {
                                    activity.audioCacheService.setStatus( filename, CacheItem.CacheState.PAUSED );
                                    itemsUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // No playback service: only the flag check runs, with the same rule as in the
                    // branch above.
                    int itemIndex, playlistSize = activity.playlist.size();
                    for ( itemIndex = 0; ( itemIndex < playlistSize && !isCancelled() ); ++itemIndex ) {
                        AudioItem audioItem = activity.playlist.getItem( itemIndex );
                        if ( audioItem != null ) {
                            String filename = audioItem.uri;
                            if ( activity.audioCacheService.hasItem( filename ) ) {
                                CacheItem cacheItem = activity.audioCacheService.getItem( filename );
                                boolean cacheIsAllowed = ( cacheAvailable && activity.isCachedFile( filename ) );
                                if ( cacheItem.flagged && ! cacheIsAllowed ) {
                                    activity.audioCacheService.setFlag( filename, false );
                                    itemsUpdated = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf( itemsUpdated );
        }

        @Override protected final void onCancelled() {}

        /**
         * Runs on the main thread; a cancelled pass, or one that changed nothing, leaves the list
         * as it is, otherwise every row is rebound.
         */
        @Override protected final void onPostExecute( Object result ) {
            Boolean itemsUpdated = (Boolean) result;
            if ( ! isCancelled() ) {
                if ( itemsUpdated ) {
                    if ( activity.recyclerView != null ) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    /**
     * Kept so onStop can cancel the pass; each cache connection replaces it with a new one.
     */
    private CacheCheckTask cacheCheckTask;

    /**
     * Receives the playback service broadcasts registered in onStart. Each one is ignored unless
     * the service is playing this activity's playlist, so a service busy with another list does
     * not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            boolean serviceIsPlayingPodcast = isServicePlayingThisPlaylist();
            if ( serviceIsPlayingPodcast ) {
                // The state extra is parsed with Enum.valueOf, so a missing or unknown state name
                // throws instead of reaching the default case.
                if ( "com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.STATE_CHANGED".equals( action ) ) {
                    String state = intent.getStringExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.STATE" );
                    intent.getIntExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.PLAYER_TYPE", 0 );
                    switch ( AudioService.PlaybackState.valueOf( state ) ) {
                        // A new track is preparing: show its text, show the pause button, stop
                        // blinking and reset the bar and time label to zero.
                        case Preparing:
                            if ( audioService != null ) {
                                setTrackTitle( audioService.getNowPlayingText() );
                            }
                            updatePlayPauseButtons( true );
                            if ( blinkTimer != null && currentTimeView != null ) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                            if ( seekBar != null ) {
                                seekBar.setProgress( 0 );
                            }
                            setCurrentTime( "0:00" );
                            break;
                        // updateSeekBar reloads duration and position and schedules the
                        // once-a-second updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons( true );
                            if ( blinkTimer != null && currentTimeView != null ) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                            break;
                        // Paused shows the play button and starts blinking the time label.
                        case Paused:
                            updatePlayPauseButtons( false );
                            if ( blinkTimer != null ) {
                                blinkTimer.start();
                            }
                            break;
                        // seekBar may be null here because onStop clears it, so it is looked up
                        // again before being reset. The title is blanked unless it already shows
                        // the no_track text.
                        case Stopped:
                            if ( seekBar == null ) {
                                seekBar = findViewById( R.id.seekbar );
                            }
                            if ( seekBar != null ) {
                                seekBar.setProgress( 0 );
                            }
                            setCurrentTime( "0:00" );
                            updatePlayPauseButtons( false );
                            if ( blinkTimer != null && currentTimeView != null ) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                            if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                                setTrackTitle( "" );
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change rebinds all rows so the row of the playing track can show
                    // its new state; recyclerView is set in onCreate.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ( "com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.POSITION_CHANGED".equals( action ) ) {
                    // Position updates move the bar and the time label, and are skipped while no
                    // seek bar is resolved, as after onStop.
                    if ( seekBar != null ) {
                        int position = intent.getIntExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.SEEK_POSITION", 0 );
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormatter.format( position ) );
                    }
                } else if ( "com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                    // An empty or missing text becomes the no_track string. A non-empty text
                    // arriving while the service is stopped becomes "" unless the title already
                    // shows no_track, which keeps a stopped player's title blank.
                    String nowPlayingText = intent.getStringExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.NOW_PLAYING_TEXT" );
                    if ( nowPlayingText != null && nowPlayingText.length() != 0 ) {
                        if ( audioService != null
                             && audioService.getState() == AudioService.PlaybackState.Stopped
                             && statusText != null
                             && ! statusText.equals( getString( R.string.no_track ) )
                        ) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString( R.string.no_track );
                    }
                    setTrackTitle( nowPlayingText );
                } else if ( ! "com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.TRACK_CHANGED".equals( action )
                    && "com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.ERROR".equals( action ) ) {
                    // TRACK_CHANGED gets no handling here; an ERROR broadcast puts its message,
                    // when present, in the title line.
                    String message = intent.getStringExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.ERROR_MESSAGE" );
                    if ( message != null ) {
                        setTrackTitle( message );
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive( Context context, Intent intent ) {
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the two SetRingtoneService actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ( ! "com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                "com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.ERROR".equals( action );
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Handles the playlist manager's broadcasts. The loaded or expanded playlist does not travel
     * in the intent; it is read from Audio314920_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ( "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314920.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Computed before `playlist` is replaced, so it compares the service's list with
                // the previous one; a service with no playlist also counts as playing it.
                boolean playlistPlaying = ( audioService != null
                     && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) ) );
                // The saved shuffle and repeat modes override whatever modes the loaded list
                // carries.
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio314920_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist runs before refreshList, so the service already holds the new
                    // list, with its current index carried over, when the adapter receives it.
                    applyPlaylist( playlist );
                    refreshList();
                    updateShuffleIndicator( getSavedShuffleMode() );
                    updateRepeatIndicator( getSavedRepeatMode() );

                    // Puts the loaded list back into the manager's slot and asks the manager to
                    // save its file.
                    savePlaylist();

                    // When the service was on the old list or had none, it is given the new list
                    // again and its startIndex reset to 0.
                    if ( playlistPlaying ) {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // Paused playback on this list restarts the blinking time label after the
                    // swap.
                    if ( audioService != null
                        && isServicePlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused
                    ) {
                        if ( blinkTimer != null ) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ( "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                // No stored playlist could be loaded, so the list is rebuilt from the resource
                // arrays through an EXPAND request.
                expandPlaylist();
            } else if ( "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314920.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                // The same handover as PLAYLIST_LOADED but without a save request, since
                // expandPlaylist already asks the manager to save after expanding; the spinner is
                // hidden even when no playlist came back.
                boolean playlistPlaying = ( audioService != null
                     && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) ) );
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio314920_PlaylistManager.getCurrentPlaylist();
                if ( expandedPlaylist != null ) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist( playlist );
                    refreshList();
                    updateShuffleIndicator( getSavedShuffleMode() );
                    updateRepeatIndicator( getSavedRepeatMode() );
                    if ( playlistPlaying ) {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ( ! "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314920.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
                && "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314920.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                // PLAYLIST_SAVED gets no action. For ERROR the status extra is parsed with
                // valueOf, so an unknown status name throws; of the statuses, only ERROR_EXPANDING
                // hides the spinner that expandPlaylist showed.
                String statusStr = intent.getStringExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.STATUS" );
                if ( statusStr != null ) {
                    PlaylistStatus status = PlaylistStatus.valueOf( statusStr );
                    switch ( status ) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Hands p to the service while keeping the track the service is on. If the service's list
         * neither is this activity's playlist nor is the same list as p, p is not handed over
         * at all.
         */
        private void applyPlaylist( Playlist p ) {
            if ( audioService != null && p != null ) {
                Playlist playlist = audioService.getPlaylist();
                if ( playlist != null ) {
                    Playlist.prepare();
                    if ( ! playlist.sameAs( Audio314920.this.playlist ) ) {
                        if ( ! playlist.isSameAs( p ) ) {
                            return;
                        }
                        int currentIndex = playlist.getCurrentIndex();
                        // The stored index is trusted only while it points at the service's
                        // current item in p too. Otherwise the item is searched for in p, first as an item
                        // and then by URI. An index that is not valid in p leaves p's own index in
                        // place.
                        if ( currentIndex == -1
                            || ! AudioItem.sameTrack( p.getItem( currentIndex ), audioService.getCurrentItem() )
                        ) {
                            AudioItem item = audioService.getCurrentItem();
                            currentIndex = -1;
                            if ( item != null ) {
                                currentIndex = p.indexOf( item );
                                if ( currentIndex == -1 ) {
                                    currentIndex = p.indexOfUri( item.uri );
                                }
                            }
                        }
                        // Example: the service's list is on index 4. If p's item 4 is the same
                        // track as the service's current item, 4 is kept; if the reload moved that
                        // track to index 7, indexOf finds 7; if neither search finds it, -1 fails
                        // isValidIndex and p keeps its own index.
                        if ( p.isValidIndex( currentIndex ) ) {
                            p.setCurrentIndex( currentIndex );
                        }
                    }
                    // The service's playback state is copied onto p whenever the service had a
                    // list, whichever branch ran.
                    p.playbackState = audioService.getState();
                }
                // Also reached when the service had no playlist, in which case p is handed over as
                // it is.
                audioService.setPlaylist( p );
                audioService.startIndex = 0;
            }
        }
    }

    /**
     * Connection to the playback service. On connect it takes the service object, refreshes the
     * seek bar and indicators, and reconciles playlists: the service's non-empty list is adopted
     * when it is the same list, an empty or missing one is replaced with this activity's list, and
     * a different non-empty list is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override public final void onServiceConnected( ComponentName className, IBinder service ) {
            // The binder carries a reference to the service; get() on it yields the instance that
            // every other method uses.
            audioService = (AudioService) ( (ServiceBinder) service ).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
                if ( blinkTimer != null ) {
                    blinkTimer.start();
                }
            }
            if ( playlist != null && audioService != null ) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ( currentPlaylist != null && currentPlaylist.size() != 0 ) {
                    // Adopting the service's instance makes both sides hold one Playlist object,
                    // so an index change made through either side is seen by the other and by the
                    // adapter.
                    if ( playlist.isSameAs( currentPlaylist ) ) {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay( false );
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist( currentPlaylist );
                        }
                    }
                } else {
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                }
                // refreshOnConnect plays track 0 now that the service is known, then is cleared.
                if ( refreshOnConnect ) {
                    playTrack( 0 );
                    refreshOnConnect = false;
                }
            }
            updateShuffleIndicator( getSavedShuffleMode() );
            updateRepeatIndicator( getSavedRepeatMode() );
        }
        // Only the flag is cleared; audioService still points at the old instance until onDestroy.
        @Override public final void onServiceDisconnected( ComponentName className ) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Each connect asks the service for this activity's cache
     * file and starts a fresh CacheCheckTask over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public final void onServiceConnected( ComponentName className,
                IBinder service
        ) {
            audioCacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestCache( "Audio314920_cache.dat" );
            cacheCheckTask = new CacheCheckTask();
            cacheCheckTask.activity = Audio314920.this;
            cacheCheckTask.execute();
        }
        // Clears the bound flag and the session; audioCacheService keeps its old value.
        @Override public final void onServiceDisconnected( ComponentName className ) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Asks the playlist manager service to load the stored playlist file, passing how old the
     * stored copy may be. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver. onCreate and onRestart pass 1000 * 60 * 60 * 24 =
     * 86,400,000 ms, one day, and onCreate passes 0 when a track info dialog or lookup is being
     * restored.
     */
    private void startPlaylistLoad( long maxAgeMillis ) {
        Intent intent = new Intent(
            "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314920.PlaylistManager.action.LOAD", null, this, Audio314920_PlaylistManager.class
        );
        intent.putExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", "Audio314920_playlist.json" );
        intent.putExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( intent );
    }

    /**
     * Called from the track info task listeners, which may run off the main thread, so the work is
     * posted to handler. It drops the finished task and pending item, removes the progress dialog,
     * fills the track info fields and shows the info dialog, which onPrepareDialog fills from
     * them.
     */
    void showTrackInfo( final AudioItem trackItem, final StreamMetadata shoutcastInfo ) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if ( handler != null ) {
            handler.post( new Runnable() {
                @Override public void run() {
                    removeDialog( DIALOG_GETTINGTRACKINFO );
                    String newline = System.getProperty( "line.separator" );
                    // With metadata, the title gets two line separators and the stream title
                    // appended when one is present, so "Radio" and "Song" give "Radio", a blank
                    // line, then "Song". The status line reads online when status is non-zero and
                    // offline otherwise, followed by listener counts and bitrate, one per line.
                    if ( shoutcastInfo != null && shoutcastInfo != StreamMetadata.empty() ) {
                        if ( shoutcastInfo.getStreamTitle().length() > 0 ) {
                            trackTitle = ( trackItem.title
                                + newline + newline + shoutcastInfo.getStreamTitle() );
                        } else {
                            trackTitle = trackItem.title;
                        }
                        trackShoutcast = ( ( ( shoutcastInfo.status != 0 )
                                ? getString( R.string.metadata_status_online )
                                : getString( R.string.metadata_status_offline ) )
                            + newline
                            + getString( R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners ) + newline
                            + getString( R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners ) + newline
                            + getString( R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners ) + newline
                            + getString( R.string.metadata_bitrate,
                                shoutcastInfo.bitrate ) );
                    } else {
                        trackTitle = trackItem.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those three
                    // sections for every track shown through this method.
                    trackArtist = "";
                    trackAlbum  = "";
                    trackYear   = "";
                    trackDescription = trackItem.description;
                    // A new dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( DIALOG_TRACKINFO );
                    differsFromLastHtml( trackItem.uri );
                }
            } );
        }
    }

    // The steps showTrackInfo takes around the fields, for the Track* classes: drop the lookup,
    // open at the top.
    static void clearTrackInfo( Audio314920 activity ) { activity.trackInfoTask = null; activity.pendingTrackItem = null; }
    static void refreshTrackInfoFields( Audio314920 activity ) { activity.trackInfoScrollY = 0; }
    /**
     * refreshTrackInfoFields only resets the stored offset that onPrepareDialog applies, while
     * resetTrackInfoView scrolls the inflated dialog view itself and does nothing before that view
     * exists.
     */
    static void resetTrackInfoView( Audio314920 activity ) { if ( activity.trackInfoView != null ) activity.trackInfoView.scrollTo( 0, 0 ); }

    /**
     * Applies a shuffle mode to this activity's list and to the service's list, updates the
     * indicator, saves the mode under PLAYLIST_MODE and toasts any message. For SHUFFLE the
     * service's list is shuffled only when this activity has no list or the two orders differ, so
     * when both fields hold one object the first shuffle already gives it the same order and it is
     * not shuffled twice.
     */
    private void setShuffleMode( ShuffleMode mode, String message ) {
        if ( playlist != null ) {
            playlist.shuffleMode = mode;
            if ( mode == ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if ( audioService != null ) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if ( audioServicePlaylist != null ) {
            audioServicePlaylist.shuffleMode = mode;
            if ( mode == ShuffleMode.SHUFFLE
                 && ( playlist == null
                      || ! audioServicePlaylist.hasSameOrder( playlist )
                 )
            ) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator( mode );
        // commit writes synchronously, so getSavedShuffleMode reads the new mode straight after
        // this call.
        SharedPreferences prefs = getSharedPreferences( "com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioActivity",
            Context.MODE_PRIVATE
        );
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast( message );
        }
    }

    /**
     * SHUFFLE only retints the current icon with activeTint; any other mode restores the plain
     * shuffle icon with inactiveTint.
     */
    private void updateShuffleIndicator( ShuffleMode mode ) {
        ImageButton imageIndicator = findViewById( R.id.indicator_shuffle );
        if ( imageIndicator != null ) {
            switch ( mode ) {
                case SHUFFLE:
                    imageIndicator.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
                    break;
                case SEQUENTIAL:
                    imageIndicator.setImageDrawable(
                        getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    imageIndicator.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    imageIndicator.setImageDrawable(
                        getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    imageIndicator.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service first, then to this list, then to the indicator, saves
     * it under REPEAT_MODE with a synchronous commit and toasts any message.
     */
    private void setRepeatMode( RepeatMode mode, String message ) {
        if ( audioService != null ) {
            audioService.setRepeatMode( mode );
        }
        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator( mode );
        SharedPreferences prefs = getSharedPreferences( "com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioActivity",
            Context.MODE_PRIVATE
        );
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast( message );
        }
    }

    /**
     * ONE_TRACK is the only mode with its own icon; OFF and ALL_TRACKS share the repeat icon and
     * differ by tint, inactive for OFF and active for ALL_TRACKS.
     */
    private void updateRepeatIndicator( RepeatMode mode ) {
        ImageView imageIndicator = findViewById( R.id.indicator_repeat );
        if ( imageIndicator != null ) {
            switch ( mode ) {
                case OFF:
                    imageIndicator.setImageDrawable(
                        getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    imageIndicator.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN );
                    break;
                case ONE_TRACK:
                    imageIndicator.setImageDrawable(
                        getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    imageIndicator.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
                    break;
                case ALL_TRACKS:
                    imageIndicator.setImageDrawable(
                        getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    imageIndicator.setColorFilter( ThemeAttributes.resolveColor( this,
                        R.attr.colorPrimary ) );
                    imageIndicator.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    imageIndicator.setImageDrawable(
                        getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    imageIndicator.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener covers
     * the back key or an outside tap, which produce no click.
     */
    private void showPermissionDialog(
        String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener
    ) {
        new android.support.v7.app.AlertDialog.Builder( this )
            .setMessage( text ).setPositiveButton( android.R.string.ok, clickListener ).setNegativeButton( android.R.string.cancel, clickListener ).setOnCancelListener( cancelListener ).create().show();
    }

    /**
     * Asks the user for permission to modify system settings. The request code and track are
     * stored first; a positive answer opens the system screen for this package and the outcome
     * returns to onActivityResult with REQUEST_PERMISSION_SETTINGS, while declining or cancelling
     * clears the pending pair.
     */
    private void requestSettingsPermission( final int permissionType, final int trackIndex ) {
        pendingPermissionRequest = permissionType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
            getString( R.string.write_settings_permission_request ),
            new DialogInterface.OnClickListener() {
                @Override public void onClick( DialogInterface dialog, int which ) {
                    switch ( which ) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS
                            );
                            intent.setData( Uri.parse( "package:"
                                + "com.SolviLin.Ringtones.Mobile.Legends.Offline" ) );
                            startActivityForResult( intent, REQUEST_PERMISSION_SETTINGS );
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override public void onCancel( DialogInterface dialog ) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Below Build.VERSION_CODES.M the check returns true without asking; from that level on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean status = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            status = Settings.System.canWrite( this );
        }
        return status;
    }

    /**
     * Only a reported phone type of PHONE_TYPE_NONE counts as no radio; a missing TelephonyManager
     * is treated as having one. Without a radio the ringtone entry is left out of the context menu
     * and setRingtone refuses TYPE_RINGTONE.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(
            Context.TELEPHONY_SERVICE );
        return ( manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }

    /**
     * Exactly one of play and pause ends up visible: pause when isPlaying is true and the service
     * is on this playlist, play otherwise. Either button is looked up when not yet cached.
     */
    private void updatePlayPauseButtons( boolean isPlaying ) {
        boolean serviceIsPlayingPodcast = ( isPlaying && isServicePlayingThisPlaylist() );
        if ( playButton == null ) {
            playButton = findViewById( R.id.play );
        }
        if ( playButton != null ) {
            if ( serviceIsPlayingPodcast ) {
                playButton.setVisibility( View.GONE );
            } else {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if ( pauseButton == null ) {
            pauseButton = findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            if ( serviceIsPlayingPodcast ) {
                pauseButton.setVisibility( View.VISIBLE );
            } else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * The refresh item's action view is expanded as the spinner. Before the options menu exists
     * the request is stored in progressPending, which onCreateOptionsMenu replays.
     */
    private void showRefreshSpinner() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending as well, so a later menu creation does not show a spinner for a
     * refresh that has ended.
     */
    private void hideRefreshSpinner() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        progressPending = false;
    }

    /**
     * Resolves the seek bar anew and enables it only while the service plays this playlist. It
     * sets the range to the track duration, moves to the current position (0 when the service
     * reports -1), updates both time labels, starts the once-a-second updater while playing,
     * installs the drag listener and syncs the play and pause buttons.
     */
    private void updateSeekBar() {
        seekBar = findViewById( R.id.seekbar );
        if ( seekBar != null ) {
            if ( audioService != null && isServicePlayingThisPlaylist() ) {
                seekBar.setEnabled( true );
                if ( audioService.hasTrack() ) {
                    seekBar.setMax( audioService.getDuration() );
                    // trackTitleView is null after onStop or playTrack, so the first update after
                    // either rewrites the title from the service.
                    if ( trackTitleView == null ) {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }
                    int progress = audioService.getPosition();
                    if ( progress != -1 ) {
                        seekBar.setProgress( progress );
                        setCurrentTime( TimeFormatter.format( progress ) );
                    } else {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }
                    int duration = audioService.getDuration();
                    if ( duration != -1 ) {
                        setTotalTime( TimeFormatter.format( duration ) );
                    } else {
                        setTotalTime( "0:00" );
                    }
                    if ( audioService.isPlaying() ) {
                        // Starts the updater loop, which reschedules itself while the service
                        // keeps playing.
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                } else {
                    seekBar.setProgress( 0 );
                }
                // Only user drags seek. The service is told only while it still plays this list,
                // but the time label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                        @Override public void onProgressChanged( SeekBar seekBar,
                                int progress, boolean fromUser
                        ) {
                            if ( fromUser && audioService != null ) {
                                if ( isServicePlayingThisPlaylist() ) {
                                    audioService.seekTo( progress );
                                }
                                setCurrentTime( TimeFormatter.format( progress ) );
                            }
                        }
                        @Override public void onStartTrackingTouch( SeekBar seekBar ) {}
                        @Override public void onStopTrackingTouch( SeekBar seekBar ) {}
                    } );
                updatePlayPauseButtons( audioService.isPlaying() );
            } else {
                seekBar.setEnabled( false );
            }
        }
    }

    /**
     * Places the playlist in the manager's static slot before starting the SAVE request, since the
     * intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent(
            "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314920.PlaylistManager.action.SAVE", null, this, Audio314920_PlaylistManager.class );
        msgIntent.putExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", "Audio314920_playlist.json" );
        Audio314920_PlaylistManager.setCurrentPlaylist( playlist );
        startService( msgIntent );
    }

    /**
     * Called by PlaylistAdapter when the user clicks a track in the list.
     */
    @Override public final void onTrackClick( int position ) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if ( position >= 0 ) {
            playTrack( position );
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Called by PlaylistAdapter to fill the context menu of a track.
     */
    @Override public final void onCreateTrackContextMenu( ContextMenu menu, int position ) {
        // An invalid position yields no entries. Each entry's group id names the action and its
        // item id carries the track position, which onContextItemSelected reads back: 6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share.
        if ( playlist != null && playlist.isValidIndex( position ) ) {
            AudioItem item = playlist.getItem( position );
            if ( item != null ) {
                menu.setHeaderTitle( item.title );
                // The info entry is offered only when the item exists; a null item gets the
                // generic header instead.
                menu.add( 6, position, 0,
                    R.string.audio_context_menu_track_info );
            } else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            if ( ringtoneMenuEnabled && hasPhoneRadio() ) {
                menu.add( 1, position, 0,
                    R.string.audio_context_menu_ringtone );
            }
            if ( notificationMenuEnabled ) {
                menu.add( 2, position, 0,
                    R.string.audio_context_menu_notification_sound );
            }
            if ( alarmMenuEnabled ) {
                menu.add( 3, position, 0,
                    R.string.audio_context_menu_alarm_sound );
            }
            if ( shareMenuEnabled ) {
                menu.add( 4, position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    /**
     * Title reported with analytics events.
     */
    @Override protected String getActivityTitleForAnalytics( ) {
        return getString( R.string.Audio314920_activity_title );
    }

    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override public String[] getParentClassNamesArray( ) {
        return getResources( ).getStringArray( R.array.activity_000_classes );
    }
    @Override protected boolean isDetailActivity() { return false; }

    /**
     * A swatchRgb of -1 leaves the controls bar colour unchanged; the title colour is passed to
     * applyToolbarTheme, where -1 means the tints come from the toolbar theme.
     */
    @Override protected void onToolbarSwatchReady(
            int swatchRgb,
            int swatchTitleColor ) {
        if ( swatchRgb != -1 ) {
            toolbarColor = swatchRgb;
            LinearLayout controlsContainer = findViewById( R.id.music_controls );
            if ( controlsContainer != null ) {
                controlsContainer.setBackgroundColor( toolbarColor );
            }
        }
        applyToolbarTheme( swatchTitleColor );
    }

    @Override protected boolean isParentReachable( ) {
        return parentChecker.isReachable( this, "material" );
    }

    @Override protected boolean isToolbarEnabled( ) {
        return true;
    }

    /**
     * Return from the write-settings screen. resultCode is not consulted; canWriteSettings is
     * asked again, and when writes are now allowed and a request is still pending, the storage
     * permission step runs with the stored code and track.
     */
    @Override protected void onActivityResult( int requestCode, int resultCode, Intent intent ) {
        if ( requestCode == REQUEST_PERMISSION_SETTINGS ) {
            if ( canWriteSettings() ) {
                if ( pendingPermissionRequest != -1 && pendingTrackIndex != -1 ) {
                    ensureStoragePermission( pendingPermissionRequest, pendingTrackIndex );
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every result, including other request codes, also reaches the base class.
        super.onActivityResult( requestCode, resultCode, intent );
    }

    @Override public void onBackPressed( ) {
        super.onBackPressed( );
    }

    /**
     * Handles the control bar buttons by view id.
     */
    @Override public void onClick( View v ) {
        if ( v != null ) {
            switch ( v.getId() ) {
                // Play hands this playlist to the service and sends the play action with the
                // current index, or 0 without a playlist; nothing happens until the service is
                // bound.
                case R.id.play:
                    if ( audioService != null ) {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;

                        Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass() );
                        intent.putExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.TRACK_INDEX",
                            ( playlist != null ) ? playlist.getCurrentIndex() : 0 );
                        intent.putExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.PLAYER_TYPE", 0 );
                        startService( intent );
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if ( audioService != null ) {
                        startService( new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass()
                        ) );
                    }
                    break;
                case R.id.stop:
                    if ( audioService != null ) {
                        startService( new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass()
                        ) );
                    }
                    break;
                // When the service plays this list the service moves; otherwise only this list's
                // cursor moves and the rows are redrawn, so the selection changes without playing.
                // With no playlist a toast says so.
                case R.id.prev:
                    if ( isServicePlayingThisPlaylist() ) {
                        startService( new Intent(
                            audioService.getPreviousAction(), null, this,
                            audioService.getClass()
                        ) );
                    } else if ( playlist != null ) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG
                        ).show();
                    }
                    break;
                // Mirrors the prev button, advancing with AdvanceReason.MANUAL when the service is
                // not on this list.
                case R.id.next:
                    if ( isServicePlayingThisPlaylist() ) {
                        startService( new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass()
                        ) );
                    } else if ( playlist != null ) {
                        playlist.advance( AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG
                        ).show();
                    }
                    break;
                // Toggles from the saved mode rather than the playlist's field: SEQUENTIAL goes to
                // SHUFFLE, any other value to SEQUENTIAL.
                case R.id.indicator_shuffle:
                    if ( getSavedShuffleMode() == ShuffleMode.SEQUENTIAL ) {
                        setShuffleMode( ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                    } else {
                        setShuffleMode( ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                    }
                    break;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with its own toast.
                case R.id.indicator_repeat:
                    RepeatMode repeatMode = getSavedRepeatMode();
                    switch ( repeatMode ) {
                        case OFF:
                            setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                            break;
                        case ONE_TRACK:
                            setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                            break;
                        case ALL_TRACKS:
                            setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Context menu entries carry the track position in the item id and the action in the group id.
     * Groups 1 to 4 and 6 match the entries onCreateTrackContextMenu adds; any group not listed,
     * and an item id of -1, go to the base class.
     */
    @Override public boolean onContextItemSelected( MenuItem item ) {
        boolean handled = true;
        int trackIndex = item.getItemId();
        if ( trackIndex != -1 ) {
            switch( item.getGroupId() ) {
                // Each sound-type entry needs its menu flag. Without system settings write access
                // the user is first sent to the settings screen; with it, the storage permission
                // step runs directly. Both paths carry the code and track along.
                case 1:
                    if ( ringtoneMenuEnabled ) {
                        if ( canWriteSettings() ) {
                            ensureStoragePermission( REQUEST_PERMISSION_SET_RINGTONE, trackIndex );
                        } else {
                            requestSettingsPermission( REQUEST_PERMISSION_SET_RINGTONE, trackIndex );
                        }
                    }
                    break;
                case 2:
                    if ( notificationMenuEnabled ) {
                        if ( canWriteSettings() ) {
                            ensureStoragePermission( REQUEST_PERMISSION_SET_NOTIFICATION, trackIndex );
                        } else {
                            requestSettingsPermission( REQUEST_PERMISSION_SET_NOTIFICATION, trackIndex );
                        }
                    }
                    break;
                case 3:
                    if ( alarmMenuEnabled ) {
                        if ( canWriteSettings() ) {
                            ensureStoragePermission( REQUEST_PERMISSION_SET_ALARM, trackIndex );
                        } else {
                            requestSettingsPermission( REQUEST_PERMISSION_SET_ALARM, trackIndex );
                        }
                    }
                    break;
                // Share sends the formatted track label as plain text through ACTION_SEND, with
                // the theme name as the fallback when the formatted label is empty; a missing item
                // or playlist shows a toast instead.
                case 4:
                    if ( shareMenuEnabled ) {
                        Intent intent = null;
                        if ( playlist != null ) {
                            AudioItem selectedItem = playlist.getItem( trackIndex );
                            if ( selectedItem != null ) {
                                String label = formatTrackLabel( selectedItem );
                                if ( label.length( ) == 0 ) {
                                    label = getString( R.string.listening_to, ThemeHelper.getThemeName( this, defaultThemeId ) );
                                }
                                intent = new Intent( Intent.ACTION_SEND );
                                intent.setType( "text/plain" );
                                intent.putExtra( Intent.EXTRA_TEXT, label );
                            } else {
                                Toast.makeText(
                                    this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                                ).show( );
                            }
                        } else {
                            Toast.makeText(
                                this, R.string.error_no_playlist, Toast.LENGTH_LONG
                            ).show( );
                        }
                        if ( intent != null ) {
                            startActivity( intent );
                        }
                    }
                    break;
                // Info stores the item and opens the progress dialog; onPrepareDialog for that
                // dialog starts the matching lookup.
                case 6:
                    if ( playlist != null ) {
                        AudioItem selectedItem = playlist.getItem( trackIndex );
                        if ( selectedItem != null ) {
                            selectedItem.source.isLiveStream();
                            pendingTrackItem = selectedItem;
                            showDialog( DIALOG_GETTINGTRACKINFO );
                        }
                    }
                    break;
                // Downloads a cacheable, non-live item. Through the bound cache service the third
                // download argument is true; without it the same request goes out as a DOWNLOAD
                // intent with AUTOPLAY true. Group 12 differs only in passing false for both.
                case 11:
                    if ( playlist != null ) {
                        AudioItem selectedItem = playlist.getItem( trackIndex );
                        if ( selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream() ) {
                            if ( audioCacheService != null ) {
                                audioCacheService.download( selectedItem.uri, false, true );
                            } else {
                                Intent intent = new Intent(
                                    "com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class );
                                intent.putExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI", selectedItem.uri );
                                intent.putExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.AUTOPLAY", true );
                                startService( intent );
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if ( playlist != null ) {
                        AudioItem selectedItem = playlist.getItem( trackIndex );
                        if ( selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream() ) {
                            if ( audioCacheService != null ) {
                                audioCacheService.download( selectedItem.uri, false, false );
                            } else {
                                Intent intent = new Intent(
                                    "com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class );
                                intent.putExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI", selectedItem.uri );
                                intent.putExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.AUTOPLAY", false );
                                startService( intent );
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if ( playlist != null && audioCacheService != null ) {
                        AudioItem selectedItem = playlist.getItem( trackIndex );
                        if ( selectedItem != null ) {
                            audioCacheService.cancelDownload( selectedItem.uri );
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrack( trackIndex );
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack( trackIndex );
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop, groups 16 and 17, act only when this list is the service's and
                // the chosen track is its current one, so the entry cannot stop a different track.
                case 16:
                    if ( audioService != null && playlist != null
                         && playlist.isSameAs( audioService.getPlaylist( ) )
                         && playlist.isCurrentIndex( trackIndex )
                    ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay( false );
                        startService( new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass( )
                        ) );
                    }
                    break;
                case 17:
                    if ( audioService != null && playlist != null
                         && playlist.isSameAs( audioService.getPlaylist( ) )
                         && playlist.isCurrentIndex( trackIndex )
                    ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay( false );
                        startService( new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass( )
                        ) );
                    }
                    break;
                // Rewind: for the service's current track in this list it seeks to 0 and resets
                // the cached progress; for another track only the cached progress is reset, which
                // needs the cache service. The rows are redrawn when either happened.
                case 18:
                    if ( audioService != null && playlist != null ) {
                        boolean itemsUpdated = false;
                        if ( playlist.isSameAs( audioService.getPlaylist() )
                             && playlist.isCurrentIndex( trackIndex )
                        ) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay( false );
                            audioService.seekTo( 0 );
                            if ( audioCacheService != null ) {
                                audioCacheService.setProgress(
                                    playlist.getUri( trackIndex ), 0
                                );
                            }
                            itemsUpdated = true;
                        } else if ( audioCacheService != null ) {
                            audioCacheService.setProgress(
                                playlist.getUri( trackIndex ), 0
                            );
                            itemsUpdated = true;
                        }
                        if ( itemsUpdated ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deleting goes through the bound cache service, or as a DELETE intent to
                // AudioCacheService when it is not bound.
                case 19:
                    if ( playlist != null ) {
                        AudioItem selectedItem = playlist.getItem( trackIndex );
                        if ( selectedItem != null ) {
                            if ( audioCacheService != null ) {
                                audioCacheService.deleteFile( selectedItem.uri );
                            } else {
                                Intent intent = new Intent(
                                    "com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI", selectedItem.uri );
                                startService( intent );
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected( item );
                    break;
            }
        } else {
            handled = super.onContextItemSelected( item );
        }
        return handled;
    }

    /**
     * Sets up the screen, restores saved state, then chooses where the playlist comes from: a
     * manager load already under way, a new load request for an expandable list, or a list built
     * here from resource arrays. Service binding happens later, in onStart.
     */
    @Override public void onCreate( Bundle state ) {
        super.onCreate( state );

        setToolbarTitle( R.string.Audio314920_activity_title );

        ViewStub musicControlsContainer = findViewById( R.id.music_controls );
        if ( musicControlsContainer != null) {
            musicControlsContainer.setLayoutResource( R.layout.music_controls );
            // music_control layout needs specific ID to work
            musicControlsContainer.setInflatedId( View.NO_ID );
            // Inflating replaces the stub in the view tree, so the button lookups that follow find
            // the inflated controls; a null result hides the stub.
            View musicControls = musicControlsContainer.inflate( );
            if ( musicControls == null ) {
                musicControlsContainer.setVisibility( View.GONE );
            }
        }

        // Play and pause are cached in fields for updatePlayPauseButtons; the other buttons only
        // need this activity as click listener.
        if ( playButton == null ) { playButton = findViewById( R.id.play ); }
        if ( playButton != null ) { playButton.setOnClickListener( this ); }
        if ( pauseButton == null ) { pauseButton = findViewById( R.id.pause ); }
        if ( pauseButton != null ) { pauseButton.setOnClickListener( this ); }
        ImageButton b = findViewById( R.id.prev );
        if ( b != null) { b.setOnClickListener( this ); }
        b = findViewById( R.id.next );
        if ( b != null) { b.setOnClickListener( this ); }
        b = findViewById( R.id.indicator_shuffle );
        if ( b != null) { b.setOnClickListener( this ); }
        b = findViewById( R.id.indicator_repeat );
        if ( b != null) { b.setOnClickListener( this ); }

        // recyclerView is expected in the layout; later code calls it without a null check.
        recyclerView = findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if ( defaultThemeId == -1 ) {
            defaultThemeId = ThemeHelper.getDefaultThemeId( this );
        }

        boolean trackInfoPending = false;
        // On recreation the track info fields, status text, spinner and refresh flags come back
        // from the bundle. trackInfoPending is set when a lookup was running or the info dialog
        // was open, so the load below passes a maximum age of 0.
        if ( state != null ) {
            showingTrackInfo = state.getBoolean( "ShowingTrackInfo" );
            mLastErrorHtml = state.getString( "LastBad7Html" );
            pendingTrackItem = state.getParcelable( "GettingTrackInfo" );
            trackInfoPending = ( pendingTrackItem != null || showingTrackInfo );
            trackTitle = state.getString( "TrackInfoTitle" );
            trackAlbum = state.getString( "TrackInfoAlbum" );
            trackArtist = state.getString( "TrackInfoArtist" );
            trackYear = state.getString( "TrackInfoYear" );
            trackShoutcast = state.getString( "TrackInfoShoutcast" );
            trackDescription = state.getString( "TrackInfoDescription" );
            trackInfoScrollY = state.getInt( "TrackInfoScrollY", 0 );
            statusText = state.getString( "StatusText" );
            if ( statusText != null ) {
                setTrackTitle( statusText );
            }
            progressPending = state.getBoolean( "StartProgressWhenActionReady" );
            refreshNeeded = state.getBoolean( "NeedRefreshAction" );
            playlistExpandable = state.getBoolean( "PlaylistIsExpandable" );
        }

        refreshOnConnect = false;
        // A load is already under way in the manager, so no new one starts; its broadcast will
        // deliver the list. On a fresh start the expandable and refresh flags are computed here,
        // and the spinner is shown when the manager is expanding.
        if ( Audio314920_PlaylistManager.isLoading( this ) ) {
            if ( state == null ) {
                playlistExpandable = Playlist.isExpandable( this,
                    R.array.Audio314920_track_types, R.array.Audio314920_track_files );
                refreshNeeded = playlistExpandable;
            }
            if ( Audio314920_PlaylistManager.isExpanding( this ) ) {
                showRefreshSpinner();
            }
        } else {
            // No load running: an expandable list is requested from the manager, while a fixed
            // list is built here and shown at once, with no broadcast round trip.
            playlistExpandable = Playlist.isExpandable( this,
                R.array.Audio314920_track_types, R.array.Audio314920_track_files );
            if ( playlistExpandable ) {
                refreshNeeded = true;
                long maxAgeMillis = 1000 * 60 * 60 * 24;
                if ( showingTrackInfo || trackInfoPending ) {
                    maxAgeMillis = 0;
                }
                startPlaylistLoad( maxAgeMillis );
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                // The path and resource arrays are the same ones expandPlaylist sends to the
                // manager.
                expander.path = "Audio314920/playlist_795394_647135_314920";
                Playlist.PlaylistExpander tracks = expander.addTracks( this, R.array.Audio314920_track_files,
                    R.array.Audio314920_track_titles, R.array.Audio314920_track_descriptions,
                    R.array.Audio314920_track_types );
                tracks.expandMode = ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getSavedShuffleMode();
                tracks.repeatMode = getSavedRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        // Remember the current display rotation.
        Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( display != null ) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its tints from the toolbar theme until a swatch arrives.
        applyToolbarTheme( -1 );
    }

    /**
     * Legacy managed dialogs. The info dialog keeps its inflated view in trackInfoView so
     * onPrepareDialog can fill it on each show, and OK or cancel clear showingTrackInfo so it is
     * not reopened after recreation. Cancelling the progress dialog stops a running lookup and
     * removes the dialog, so the next request builds it anew.
     */
    @Override protected Dialog onCreateDialog( int id ) {
        Dialog dialog = null;

        switch ( id ) {
            case DIALOG_TRACKINFO:
                 trackInfoView = LayoutInflater
                     .from( this )
                     .inflate( R.layout.audio_track_info, null );
                 android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this );
                 dialog = builder
                      .setCancelable( true )
                      .setView( trackInfoView )
                      .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener( ) {
                              @Override public void onClick( DialogInterface dialog, int which ) {
                                  showingTrackInfo = false;
                              }
                          } )
                      .setOnCancelListener( new DialogInterface.OnCancelListener( ) {
                              @Override public void onCancel( DialogInterface dialog ) {
                                  showingTrackInfo = false;
                              }
                          } )
                      .create();
                 break;

            case DIALOG_GETTINGTRACKINFO:
                 final ProgressDialog progress = new ProgressDialog( this );
                 dialog = progress;
                 progress.setMessage( getString( R.string.getting_track_info ) );
                 progress.setIndeterminate( true );
                 progress.setOnCancelListener(
                     new DialogInterface.OnCancelListener() {
                         @Override public void onCancel( DialogInterface dialog ) {
                            // With no task running yet, cancelling only dismisses the dialog and
                            // the pending item stays set.
                            if ( trackInfoTask != null ) {
                                trackInfoTask.cancel( true );
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog( DIALOG_GETTINGTRACKINFO );
                            }
                         }
                     }
                 );
                 break;

            default:
                 dialog = super.onCreateDialog( id );
                 break;
        }

        return dialog;
    }

    /**
     * Share is forced into the action bar with its icon when shareActionVisible; refresh is kept
     * and remembered only when refreshNeeded, and a spinner requested earlier starts now.
     */
    @Override public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if ( shareActionVisible ) {
            // share is visible
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null ) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( item != null ) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            // share is not visible
            menu.removeItem( R.id.share );
        }

        if ( refreshNeeded ) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( progressPending ) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    /**
     * Cancels a running lookup and stops the blink timer so its runnable no longer touches the
     * view; audioService is dropped here, not in onStop.
     */
    @Override protected void onDestroy( ) {
        super.onDestroy( );
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask  = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTimer.stop( );
    }

    /**
     * Options menu actions. The shuffle items, and the repeat items when there is no playlist,
     * leave handled false so the base class also receives them.
     */
    @Override public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled = true;
        switch ( item.getItemId( ) ) {

            case R.id.stop:
                if ( audioService != null ) {
                    startService( new Intent( audioService.getStopAction( ), null,
                        this, audioService.getClass( ) ) );
                }
                break;

            // Refresh saves the scroll position and playback snapshot before asking the manager to
            // expand again.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode( ShuffleMode.SHUFFLE, null );
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode( ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode( RepeatMode.ALL_TRACKS, null );
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode( RepeatMode.ONE_TRACK, null );
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode( RepeatMode.OFF, null );
                } else {
                    handled = false;
                }
                break;
            // Every press only shows the no_current_track message.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Share prefers the service's now-playing text when the service has a track, adding
            // the URI for remote items; otherwise it formats this list's current item. An empty
            // label falls back to the theme name. The service text is used whichever playlist the
            // service is on.
            case R.id.share:
                String label = "";
                if ( audioService != null && audioService.hasTrack( ) ) {
                    String trackTitle = audioService.getNowPlayingText( );
                    if ( trackTitle != null && trackTitle.length( ) > 0
                         && !trackTitle.equals(
                             getString( R.string.no_track )
                         )
                    ) {
                        label += getString( R.string.listening_to, trackTitle );
                    }
                    AudioItem currentItem = audioService.getCurrentItem( );
                    if ( currentItem != null ) {
                        if ( currentItem.isRemote( ) ) {
                            if ( label.length( ) > 0 ) {
                                label += " ";
                            }
                            label += currentItem.uri;
                        }
                    }
                } else if ( playlist != null
                             && playlist.getCurrentIndex( ) != -1
                ) {
                    label = formatTrackLabel( playlist.getCurrentItem( ) );
                }
                if ( label.length( ) == 0 ) {
                    label = getString( R.string.listening_to,
                        ThemeHelper.getThemeName( this, defaultThemeId ) );
                }
                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, label );
                startActivity( intent );
                break;
            default:
                handled = false;
                break;
        }

        if ( ! handled ) {
            handled = super.onOptionsItemSelected( item );
        }

        return handled;
    }

    /**
     * Saves the list scroll position, the current track and the playback state to this activity's
     * preferences on every pause.
     */
    @Override protected void onPause() {
        super.onPause();

        savePlaylistState();

        configRetained = false;
    }

    /**
     * Fills the info dialog from the stored fields. Each section's heading, divider and text are
     * shown together when its field is non-empty and hidden together otherwise; an empty title
     * shows the track_has_no_title text.
     */
    @Override protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );

        switch ( id ) {
            case DIALOG_TRACKINFO:
                if ( showingTrackInfo && trackInfoView != null ) {
                    TextView titleView = trackInfoView
                        .findViewById( R.id.title_text );
                    if ( titleView != null ) {
                        if ( trackTitle != null && trackTitle.length() > 0 ) {
                            titleView.setText( trackTitle );
                        } else {
                            titleView.setText( getString(
                                R.string.track_has_no_title ) );
                        }
                    }
                    View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                    View artistLine = trackInfoView.findViewById( R.id.artist_line );
                    TextView artistView = trackInfoView
                        .findViewById( R.id.artist_text );
                    if ( trackArtist != null && trackArtist.length() > 0 ) {
                        if ( artistHeading != null ) {
                            artistHeading.setVisibility( View.VISIBLE );
                        }
                        if ( artistLine != null ) {
                            artistLine.setVisibility( View.VISIBLE );
                        }
                        if ( artistView != null ) {
                            artistView.setText( trackArtist );
                            artistView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( artistHeading != null ) {
                            artistHeading.setVisibility( View.GONE );
                        }
                        if ( artistLine != null ) {
                            artistLine.setVisibility( View.GONE );
                        }
                        if ( artistView != null ) {
                            artistView.setVisibility( View.GONE );
                        }
                    }
                    View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                    View albumLine = trackInfoView.findViewById( R.id.album_line );
                    TextView albumView = trackInfoView
                        .findViewById( R.id.album_text );
                    if ( trackAlbum != null && trackAlbum.length() > 0 ) {
                        if ( albumHeading != null ) {
                            albumHeading.setVisibility( View.VISIBLE );
                        }
                        if ( albumLine != null ) {
                            albumLine.setVisibility( View.VISIBLE );
                        }
                        if ( albumView != null ) {
                            albumView.setText( trackAlbum );
                            albumView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( albumHeading != null ) {
                            albumHeading.setVisibility( View.GONE );
                        }
                        if ( albumLine != null ) {
                            albumLine.setVisibility( View.GONE );
                        }
                        if ( albumView != null ) {
                            albumView.setVisibility( View.GONE );
                        }
                    }
                    View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                    View yearLine = trackInfoView.findViewById( R.id.year_line );
                    TextView yearView = trackInfoView
                        .findViewById( R.id.year_text );
                    if ( trackYear != null && trackYear.length() > 0 ) {
                        if ( yearHeading != null ) {
                            yearHeading.setVisibility( View.VISIBLE );
                        }
                        if ( yearLine != null ) {
                            yearLine.setVisibility( View.VISIBLE );
                        }
                        if ( yearView != null ) {
                            yearView.setText( trackYear );
                            yearView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( yearHeading != null ) {
                            yearHeading.setVisibility( View.GONE );
                        }
                        if ( yearLine != null ) {
                            yearLine.setVisibility( View.GONE );
                        }
                        if ( yearView != null ) {
                            yearView.setVisibility( View.GONE );
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                    TextView shoutcastView = trackInfoView
                        .findViewById( R.id.shoutcast_text );
                    if ( trackShoutcast != null && trackShoutcast.length() > 0 ) {
                        if ( shoutcastHeading != null ) {
                            shoutcastHeading.setVisibility( View.VISIBLE );
                        }
                        if ( shoutcastLine != null ) {
                            shoutcastLine.setVisibility( View.VISIBLE );
                        }
                        if ( shoutcastView != null ) {
                            shoutcastView.setText( trackShoutcast );
                            shoutcastView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( shoutcastHeading != null ) {
                            shoutcastHeading.setVisibility( View.GONE );
                        }
                        if ( shoutcastLine != null ) {
                            shoutcastLine.setVisibility( View.GONE );
                        }
                        if ( shoutcastView != null ) {
                            shoutcastView.setVisibility( View.GONE );
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                    View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                    TextView descriptionView = trackInfoView
                        .findViewById( R.id.description_text );
                    if ( trackDescription != null && trackDescription.length() > 0 ) {
                        if ( descriptionHeading != null ) {
                            descriptionHeading.setVisibility( View.VISIBLE );
                        }
                        if ( descriptionLine != null ) {
                            descriptionLine.setVisibility( View.VISIBLE );
                        }
                        if ( descriptionView != null ) {
                            descriptionView.setText( trackDescription );
                            descriptionView.setVisibility( View.VISIBLE );

                            // The scroll offset is restored in a posted runnable so it runs after
                            // the dialog lays out its text, and it is restored only when there is
                            // a description.
                            final ScrollView scrollView =
                                trackInfoView.findViewById( R.id.scrollview );
                            if ( scrollView != null ) {
                                scrollView.post(
                                    new Runnable() {
                                        @Override public void run() {
                                            scrollView.scrollTo( 0, trackInfoScrollY );
                                        }
                                    }
                                );
                            }

                        }
                    } else {
                        if ( descriptionHeading != null ) {
                            descriptionHeading.setVisibility( View.GONE );
                        }
                        if ( descriptionLine != null ) {
                            descriptionLine.setVisibility( View.GONE );
                        }
                        if ( descriptionView != null ) {
                            descriptionView.setVisibility( View.GONE );
                        }

                    }

                }
                break;

            // Starts the lookup that will fill the info dialog, chosen by item type: live streams
            // through Downloader unless differsFromLastHtml returns false, bundled assets through
            // AssetInfoTask, and anything else through StreamMetadataTask on the URI. Each task is
            // stored in trackInfoTask so cancelling the progress dialog or onDestroy can stop it.
            case DIALOG_GETTINGTRACKINFO:
                final AudioItem item = pendingTrackItem;
                if ( item != null ) {
                    if ( item.source.isLiveStream() ) {
                        if ( differsFromLastHtml( item.uri ) ) {
                            // Not the stream that failed last time; look up its metadata.
                            pendingTrackItem = item;
                            // Success goes to showTrackInfo; a cancelled task clears the fields
                            // and removes the progress dialog on the main thread.
                            TrackInfoTask.TrackInfoListener taskListener = new TrackInfoTask.TrackInfoListener() {
                                @Override public void onTrackInfoReceived( StreamMetadata shoutcastInfo ) {
                                    showTrackInfo( item, shoutcastInfo );
                                }
                                @Override public void onTaskCancelled() {
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    if ( handler != null ) {
                                        handler.post( new Runnable() {
                                                @Override public void run() {
                                                    removeDialog( DIALOG_GETTINGTRACKINFO );
                                                }
                                            } );
                                    }
                                }
                            };
                            Downloader downloader = new Downloader( taskListener );
                            trackInfoTask = downloader;
                            downloader.execute( new String[] { item.uri } );
                        } else {
                            // Same stream that failed last time; show it without metadata.
                            showTrackInfo( item, StreamMetadata.empty() );
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoTask.TrackInfoListener taskListener = new TrackInfoTask.TrackInfoListener() {
                            @Override public void onTrackInfoReceived( StreamMetadata shoutcastInfo ) {
                                showTrackInfo( item, shoutcastInfo );
                            }
                            @Override public void onTaskCancelled() {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if ( handler != null ) {
                                    handler.post( new Runnable() {
                                            @Override public void run() {
                                                removeDialog( DIALOG_GETTINGTRACKINFO );
                                            }
                                        } );
                                }
                            }
                        };
                        if ( item.isAsset() ) {
                            // Bundled asset: read its metadata from the asset file.
                            AssetInfoTask assetTask = new AssetInfoTask( taskListener );
                            trackInfoTask = assetTask;
                            try {
                                String assetFilename = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // Example: folder "sounds" and URI "a.mp3" open "sounds/a.mp3"; a
                                // null or empty folder opens the URI as it is.
                                if ( assetFolder != null && ! "".equals( assetFolder ) ) {
                                    assetFilename = assetFolder + "/" + item.uri;
                                }
                                // openFd throws IOException for an asset it cannot open; the catch
                                // removes the progress dialog and shows an error toast rather than
                                // leaving it spinning.
                                AssetFileDescriptor asset = getAssets().openFd( assetFilename );
                                assetTask.execute( new AssetFileDescriptor[] { asset } );
                            } catch ( IOException e ) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if ( handler != null ) {
                                    handler.post( new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog( DIALOG_GETTINGTRACKINFO );
                                                Toast.makeText(
                                                    Audio314920.this,
                                                    R.string.error_getting_track_info,
                                                    Toast.LENGTH_LONG
                                                ).show();
                                            }
                                        } );
                                }
                            }
                        } else {
                            // Read the metadata from the track's URI.
                            StreamMetadataTask metadataTask = new StreamMetadataTask( taskListener );
                            trackInfoTask = metadataTask;
                            metadataTask.execute( new String[] { item.uri } );
                        }
                    }
                } else {
                    // No pending item, as when the dialog is shown again without one, removes the
                    // progress dialog and reports an error.
                    if ( handler != null ) {
                        handler.post( new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog( DIALOG_GETTINGTRACKINFO );
                                    Toast.makeText(
                                        Audio314920.this,
                                        R.string.error_getting_track_info,
                                        Toast.LENGTH_LONG
                                    ).show();
                                }
                            } );
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu items that match the saved shuffle and repeat modes each time the menu
     * opens; an unexpected repeat mode checks OFF.
     */
    @Override public boolean onPrepareOptionsMenu( Menu menu ) {
        MenuItem item = menu.findItem( R.id.shuffle_mode );
        if ( item != null ) {
            SubMenu shuffleSubmenu = item.getSubMenu();
            if ( shuffleSubmenu != null ) {
                MenuItem subitem = shuffleSubmenu.findItem(
                    getSavedShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on
                );
                if ( subitem != null ) {
                    subitem.setChecked( true );
                }
            }
        }

        item = menu.findItem( R.id.repeat_mode );
        if ( item != null ) {
            SubMenu repeatSubmenu = item.getSubMenu();
            if ( repeatSubmenu != null ) {
                MenuItem subitem = null;
                RepeatMode repeatMode = getSavedRepeatMode();
                switch ( repeatMode ) {
                    case OFF:
                        subitem = repeatSubmenu.findItem( R.id.repeat_mode_off );
                        break;
                    case ONE_TRACK:
                        subitem = repeatSubmenu.findItem( R.id.repeat_mode_single );
                        break;
                    case ALL_TRACKS:
                        subitem = repeatSubmenu.findItem( R.id.repeat_mode_all );
                        break;
                    default:
                        subitem = repeatSubmenu.findItem( R.id.repeat_mode_off );
                        break;
                }
                if ( subitem != null ) {
                    subitem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override public void onRequestPermissionsResult( final int requestCode,
		final String[] permissions, final int[] grantResults ) {
		// Codes 1 to 3 are the ones ensureStoragePermission requested with. pendingTrackIndex
		// still holds the track position.
		switch ( requestCode ) {
			case REQUEST_PERMISSION_SET_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0 && grantResults[ 0 ]
            == PackageManager.PERMISSION_GRANTED ) {
					// Permission granted; set ringtone.
					setRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			case REQUEST_PERMISSION_SET_NOTIFICATION:
				if ( grantResults.length > 0 && grantResults[ 0 ]
            == PackageManager.PERMISSION_GRANTED ) {
					setRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			case REQUEST_PERMISSION_SET_ALARM:
				if ( grantResults.length > 0 && grantResults[ 0 ]
            == PackageManager.PERMISSION_GRANTED ) {
					setRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				}
				break;
			default:
				// Other request codes go to the base class.
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
		}
		// The pending pair is cleared after every result, granted or not, so a denied request
		// leaves nothing for onActivityResult to resume.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

    /**
     * For an expandable list, coming back from the stopped state re-syncs with the manager: an
     * EXPANDED status triggers a new expansion and a SAVED status a load that accepts a file up to
     * a day old; other statuses change nothing. Ads resume only on this path.
     */
    @Override protected void onRestart() {
        super.onRestart( );
        // Re-expand playlist if appropriate
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio314920_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                long maxAgeMillis = 1000 * 60 * 60 * 24;
                startPlaylistLoad( maxAgeMillis );
            }
        }
    }

    @Override protected void onRestoreInstanceState( Bundle state ) {
        super.onRestoreInstanceState( state );
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears it.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live scroll view
     * and written only while the info dialog is shown, so otherwise onCreate falls back to 0.
     */
    @Override public void onSaveInstanceState( Bundle state ) {
        super.onSaveInstanceState( state );

        if ( pendingTrackItem != null ) {
            state.putParcelable( "GettingTrackInfo", pendingTrackItem );
        }
        state.putString( "LastBad7Html", mLastErrorHtml );
        state.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        state.putString( "TrackInfoTitle", trackTitle );
        state.putString( "TrackInfoAlbum", trackAlbum );
        state.putString( "TrackInfoArtist", trackArtist );
        state.putString( "TrackInfoYear", trackYear );
        state.putString( "TrackInfoShoutcast", trackShoutcast );
        state.putString( "TrackInfoDescription", trackDescription );
        state.putBoolean( "StartProgressWhenActionReady", progressPending );
        state.putBoolean( "NeedRefreshAction", refreshNeeded );
        state.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        state.putString( "StatusText", statusText );
    }

    /**
     * Binds both services and registers the three receivers, each guarded so a repeated onStart
     * does not bind or register twice, then refreshes the seek bar from whatever service reference
     * is held.
     */
    @Override protected void onStart( ) {
        super.onStart( );

        playerType = PodcastPreferences.getPlayMode( this );

        if ( ! serviceBound && ! bindRequested ) {
            bindRequested = true;
            // The bind intent carries the start action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            final Intent serviceIntent = new Intent( "com.SolviLin.Ringtones.Mobile.Legends.Offline.audio.action.START", null,
                this, AudioService.class );
            serviceIntent.putExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.PLAYER_TYPE", 0 );
            bindService( serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE );
        }
        if ( ! cacheBound ) {
            bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        }

        if ( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.STATE_CHANGED" );
            filter.addAction( "com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                registerReceiver( audioServiceReceiver, filter );
            }
        }

        if ( setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null ) {
                registerReceiver( setRingtoneReceiver, filter );
            }
        }

        if ( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314920.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314920.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314920.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314920.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                registerReceiver( playlistManagerReceiver, filter );
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache pass,
     * unbinds both services, unregisters the three receivers, forgets the cached title and seek
     * bar views so the next start looks them up again, and hides the spinner.
     */
    @Override protected void onStop() {
        super.onStop();

        if ( playlistExpandable ) {
            if ( ! Audio314920_PlaylistManager.isSaving( this ) ) {
                savePlaylist();
            }
        }

        if ( cacheCheckTask != null ) {
            cacheCheckTask.cancel( true );
            cacheCheckTask = null;
        }

        // Unbinds also when a bind was requested but never connected, since bindService registered
        // the connection either way.
        if ( serviceBound || bindRequested ) {
            unbindService( playbackConnection );
            serviceBound = false;
            bindRequested = false;
        }
        if ( cacheBound ) {
            unbindService( cacheConnection );
            cacheBound = false;
        }

        if ( audioServiceReceiver != null ) {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null ) {
            unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null ) {
            unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner( );
    }

    @Override protected void onUserLeaveHint() {}

    /**
     * Supplies the audio_main layout for the base class's setContentView hook.
     */
    @Override protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    /**
     * Derives the two tints and applies them to the control bar. With -1 the active tint is the
     * toolbar theme's foreground colour, left unchanged when the theme attribute resolves to 0;
     * any other value is used directly. The inactive tint comes from the theme relative to the
     * active one, or equals it without a theme, and the shuffle and repeat indicators keep it
     * until their update methods retint them.
     */
    private void applyToolbarTheme( int toolbarTitleColor ) {
        if ( toolbarTitleColor == -1 ) {
            final int themeId = ThemeAttributes.resolveResourceId( this, R.attr.toolbar_theme );
            if ( themeId != 0 ) {
                activeTint = ThemeAttributes.getForegroundColor( ThemeAttributes.resolveTheme( this, themeId ) );
            }
        } else {
            activeTint = toolbarTitleColor;
        }
        inactiveTint = activeTint;
        final int themeId = ThemeAttributes.resolveResourceId( this, R.attr.toolbar_theme );
        if ( themeId != 0 ) {
            inactiveTint = ThemeAttributes.getInactiveColor( ThemeAttributes.resolveTheme( this, themeId ), activeTint );
        }
        ImageView imageView = findViewById( R.id.play );
        if ( imageView != null ) {
            imageView.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
        }
        imageView = findViewById( R.id.pause );
        if ( imageView != null ) {
            imageView.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
        }
        TextView textView = findViewById( R.id.track_title );
        if ( textView != null ) {
            textView.setTextColor( activeTint );
        }
        textView = findViewById( R.id.time_current );
        if ( textView != null ) {
            textView.setTextColor( activeTint );
        }
        imageView = findViewById( R.id.prev );
        if ( imageView != null ) {
            imageView.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
        }
        imageView = findViewById( R.id.next );
        if ( imageView != null ) {
            imageView.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
        }
        imageView = findViewById( R.id.indicator_shuffle );
        if ( imageView != null ) {
            imageView.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN );
        }
        imageView = findViewById( R.id.indicator_repeat );
        if ( imageView != null ) {
            imageView.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN );
        }
        textView = findViewById( R.id.time_total );
        if ( textView != null ) {
            textView.setTextColor( activeTint );
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that pos is a
     * valid index, that the item is not a live stream and, for ringtones, that the device has a
     * phone radio, then starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type. Each failed check shows its own toast; a pos of -1 fails isValidIndex
     * and reports that the item could not be found.
     */
    private void setRingtone( int pos, int ringtoneType ) {
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState( ) ) ) {
            AudioItem audioItem = null;
            if ( playlist != null ) {
                if ( playlist.isValidIndex( pos ) ) {
                    audioItem = playlist.getItem( pos );
                }
                if ( audioItem != null ) {
                    if ( audioItem.source.isLiveStream( ) ) {
                        Toast.makeText( this, getString(
                            R.string.unable_to_set_live_stream,
                            getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG
                        ).show( );
                    } else {
                        if ( ! hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
                            Toast.makeText( this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show( );
                        } else {
                            Intent intent = new Intent( this, SetRingtoneService.class );
                            intent.putExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.AUDIO_ITEM", audioItem );
                            intent.putExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                            intent.putExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                            startService( intent );
                        }
                    }
                } else {
                    Toast.makeText(
                        this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG ).show( );
                }
            } else {
                Toast.makeText(
                    this, R.string.error_no_playlist, Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText( this, getString(
                R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG
            ).show( );
        }
    }

    /**
     * Looks the label up on first use and caches it; nothing happens while the layout lacks it.
     */
    private void setTotalTime( String text ) {
        if ( totalTimeView == null ) {
            totalTimeView = findViewById( R.id.time_total );
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText( text );
        }
    }

    /**
     * Moves this list's cursor to position, then, when the adapter has an item there and a service
     * reference exists, hands the list to the service and sends the play action for that index.
     * trackTitleView is dropped so the next seek bar update rewrites the title; when serviceBound
     * is false, binding with the same intent lets onServiceConnected refresh the controls.
     */
    private void playTrack( int position ) {
        if ( playlist != null ) {
            playlist.setCurrentIndex( position );
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = ( adapter != null ) ? (AudioItem) adapter.getItem( position ) : null;
        if ( item != null && audioService != null ) {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
            audioService.setAutoPlay( false );

            Intent intent = new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.TRACK_INDEX", position );
            startService( intent );

            trackTitleView = null;

            if ( ! serviceBound ) {
                bindRequested = true;
                bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime( String text ) {
        if ( currentTimeView == null ) {
            currentTimeView = findViewById( R.id.time_current );
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText( text );
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName( ) {
        return "Audio".toLowerCase( ) + "_event";
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, so callers pass one of those three.
     */
    private String getRingtoneTypeName( int type ) {
        String name = null;
        switch ( type ) {
            case RingtoneManager.TYPE_ALARM:
                name = getString( R.string.alarm_sound );
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString( R.string.notification_sound );
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString( R.string.ringtone );
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }
        return name;
    }

    /**
     * Stores the text in statusText before the view lookup, so it survives in instance state even
     * when the title view does not exist yet.
     */
    private void setTrackTitle( String text ) {
        statusText = text;
        if ( trackTitleView == null ) {
            trackTitleView = findViewById( R.id.track_title );
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText( text );
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. An
     * expander with the same path and the saved modes goes into the manager's static slot first,
     * and the intent carries the resource ids, the file name and a request to save afterwards. The
     * spinner shown here is hidden when PLAYLIST_EXPANDED or an ERROR with status ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist( ) {
        Intent msgIntent = new Intent( "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314920.PlaylistManager.action.EXPAND", null,
            getApplicationContext( ), Audio314920_PlaylistManager.class );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.path = "Audio314920/playlist_795394_647135_314920";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();
        Audio314920_PlaylistManager.setCurrentPlaylist( expander.build() );
        msgIntent.putExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio314920_track_files );
        msgIntent.putExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio314920_track_titles );
        msgIntent.putExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio314920_track_descriptions );
        msgIntent.putExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio314920_track_types );
        msgIntent.putExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", "Audio314920_playlist.json" );
        msgIntent.putExtra( "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( msgIntent );
        showRefreshSpinner();
    }

    /* Shows the playlist in the list and restores the saved scroll position.
     */
    private void refreshList() {
        if ( recyclerView != null ) {
            // The adapter is created on the first call; later calls hand the current playlist to
            // that same adapter.
            if ( recyclerView.getAdapter() == null ) {
                PlaylistAdapter adapter = new PlaylistAdapter( this, this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio314920 );
                recyclerView.setAdapter( adapter );
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.setPlaylist( playlist );
                }
            }
            // listIndex is the first fully visible row stored by savePlaylistState, 0 when none
            // was saved.
            SharedPreferences stateStore = getPreferences( Context.MODE_PRIVATE );
            if ( stateStore != null ) {
                int savedIndex = stateStore.getInt( "listIndex", 0 );
                if ( layoutManager != null ) {
                    layoutManager.scrollToPosition( savedIndex );
                }
            }
            // refreshOnConnect plays the first track when the service is stopped, or paused on a
            // different list, and is cleared whether or not it played.
            if ( refreshOnConnect && playlist != null && audioService != null ) {
                boolean playlistIsPlaying = playlist.isSameAs( audioService.getPlaylist() );
                if ( ( audioService.isStopped() )
                    || ( audioService.isPaused() && !playlistIsPlaying )
                ) {
                    playTrack( 0 );
                }
                refreshOnConnect = false;
            }
        }
    }

    /**
     * The preference default is OFF, so the fallbacks below run only when no preferences object
     * comes back. A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private RepeatMode getSavedRepeatMode( ) {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences( "com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioActivity",
            Context.MODE_PRIVATE
        );
        if ( prefs != null ) {
            repeatMode = RepeatMode.valueOf( prefs.getString(
                "REPEAT_MODE", RepeatMode.OFF.name()
            ) );
        }
        if ( repeatMode == null ) {
            if ( playlist != null ) {
                repeatMode = playlist.repeatMode;
            } else if ( audioService != null ) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The same rule for shuffle, with SEQUENTIAL as the preference default and PLAYLIST_MODE as
     * the key.
     */
    private ShuffleMode getSavedShuffleMode( ) {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences( "com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioActivity",
            Context.MODE_PRIVATE
        );
        if ( prefs != null ) {
            shuffleMode = ShuffleMode.valueOf( prefs.getString(
                "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()
            ) );
        }
        if ( shuffleMode == null ) {
            if ( playlist != null ) {
                shuffleMode = playlist.shuffleMode;
            } else if ( audioService != null ) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, using 0 when there is none (NO_POSITION, -1), plus this
     * list's playback state name and current index, in this activity's own preferences; nothing is
     * stored without a layout manager.
     */
    private void savePlaylistState( ) {
        if ( layoutManager != null ) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( itemIndex == RecyclerView.NO_POSITION ) {
                itemIndex = 0;
            }
            SharedPreferences settings = getPreferences( Context.MODE_PRIVATE );
            if ( settings != null ) {
                SharedPreferences.Editor editor = settings.edit();
                if ( editor != null ) {
                    editor.putInt( "listIndex", itemIndex );

                    if ( playlist != null ) {
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    editor.commit();
                }
            }
        }
    }

    // Display a quick message at the bottom on the screen.
    private void showToast(String message) {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null ) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable( ) {
        // The loop ends when audioService or seekBar is null, as after onStop, or when the service
        // stops playing; the next updateSeekBar starts it again.
        @Override public final void run( ) {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int progress = audioService.getPosition( );
                    if ( progress != -1 ) {
                        seekBar.setProgress( progress );
                        setCurrentTime( TimeFormatter.format( progress ) );
                    } else {
                        seekBar.setProgress( progress );
                        setCurrentTime( "0:00" );
                    }
                    if ( audioService.isPlaying( ) ) {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
            }
        }
    };
}
