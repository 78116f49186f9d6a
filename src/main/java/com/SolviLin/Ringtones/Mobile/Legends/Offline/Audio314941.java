/*
 * Runs a playlist screen for bundled audio tracks. It builds or loads the playlist, shows it in a
 * RecyclerView, and binds to a playback service and a cache service. Play, pause, next and seek
 * are forwarded to the playback service as intents that carry a track index. Receivers registered
 * in onStart and unregistered in onStop feed playback state, position, now-playing text and
 * playlist load or expand results back into the controls and the list. Shuffle and repeat choices
 * live in one shared preferences file that is read again on every query. A long press on a track
 * can set it as a ringtone, notification or alarm sound after a settings and storage permission
 * chain, share it, or fetch its details into a dialog.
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

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * The activity is its own click listener for the control buttons and the adapter's track-click and
 * context-menu listener, so PlaylistAdapter rows call back into onTrackClick and
 * onCreateTrackContextMenu here with a row position that is also the playlist index.
 */
public class Audio314941 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * onSaveInstanceState, restored in onCreate, and compared with the no_track string by the
     * service receiver to decide whether a stop should blank the title.
     */
    private String statusText;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set only when onToolbarSwatchReady receives a primary color other than -1, and then painted
     * as the background of the music controls strip.
     */
    private int toolbarColor;
    /**
     * The pending pair is -1 while nothing waits. Codes 1, 2 and 3 stand for ringtone,
     * notification and alarm. The pair is filled before a permission or settings round trip, read
     * back in onRequestPermissionsResult or onActivityResult, and reset to -1 on every way that
     * round trip can end.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and leaves refreshItem null. It
     * becomes true only for playlists that go through the playlist manager service.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress made before the menu item existed;
     * onCreateOptionsMenu replays it once refreshItem is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Chooses the playlist source: true means the manager service loads, expands and saves the
     * list, false means onCreate builds it directly from resource arrays. onStop and onRestart act
     * only when it is true.
     */
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /**
     * Set true when the framework asks for a non-configuration instance and back to false in
     * onPause.
     */
    private boolean configurationRetained;
    // Track info
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState captures it, onPrepareDialog
     * reapplies it after the description is set, and each new track resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched. onPrepareDialog for the progress dialog reads it to
     * choose what to fetch; it is cleared when a fetch finishes, fails or is cancelled, and is
     * parcelled in the saved state.
     */
    AudioItem gettingTrackItem;
    /**
     * Running fetch task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose page download came back empty. isNewHtml compares against
     * it so that a second request for the same uri skips the download. It is written from a
     * handler-posted runnable and saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog each time the info dialog is created; onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    // Context menu and share options
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareItemVisible = true;
    /**
     * Refreshed from PodcastPreferences.getPlayMode on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, the next service connection, or the next refreshList with a bound service, starts
     * track 0. onCreate sets it false and each consumer resets it after acting.
     */
    private boolean playOnConnect;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the visible one instead
     * of queuing another toast.
     */
    private Toast toast = null;
    /**
     * -1 until onCreate reads the default theme id. ThemeHelper.getThemeName turns it into the app
     * name that share text falls back to.
     */
    int themeId = -1;
    /**
     * Starting value, kept when applyThemeColors gets -1 and no toolbar theme resolves. Tints
     * play, pause, prev, next, the time labels and the active mode indicators.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it from the toolbar theme and activeColor.
     */
    private int inactiveColor = -536870913;
    // Playback
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; bindPending turns true as soon as bindService
     * is called. onStart binds only when both are false, and onStop unbinds when either is set, so
     * a bind still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheCheckTask cacheCheckTask;
    /**
     * Flipped on every blink tick after it is read, so successive ticks alternate: invisible,
     * visible, invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread; fetch callbacks post through it so dialog and
     * field updates run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate from the default display.
     */
    private int rotation = -1;
    /**
     * Receives the playback service. On connect it reconciles the shown playlist with the
     * service's list, then replays a pending play request and refreshes the shuffle and repeat
     * indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service; get() returns the instance, which is
            // then used directly by every playback method here.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so seek bar and buttons reflect whatever
            // the service was already playing.
            updateSeekBar();
            // A service connected while paused makes the current time blink, matching the Paused
            // broadcast case.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Three outcomes: if the service holds a non-empty list judged the same by isSameAs,
            // its object replaces ours so both share current index and state; if its list is null
            // or empty, ours is handed over without autoplay; a different non-empty list is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter must show the adopted service list, or row highlighting
                        // would follow the discarded copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Starts track 0 once the service holds a list; the flag is cleared afterward so a
                // reconnect does not replay it.
                if (playOnConnect) {
                    playTrack(0);
                    playOnConnect = false;
                }
            }
            // Both modes come from the shared preferences, so indicators match what the menu will
            // check.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service, asks it for this screen's cache file, then starts a background
     * pass that reconciles each track's cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // Requested before the check task starts, because that task queries the same service
            // for each track's entry.
            audioCacheService.requestCache("Audio314941_cache.dat");
            cacheCheckTask = new AudioCacheCheckTask();
            cacheCheckTask.activity = Audio314941.this;
            cacheCheckTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };
    // Blink timer
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Moves the seek bar and current time once per run and posts itself again after 1000 ms only
     * while the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Builds share text from an item's tags. Example: title "Song", album "A", no artist, year
     * "1999" gives "Song (A, 1999)"; a remote item then gets " " and its uri appended. With no
     * title, the uri alone is used, or an empty string.
     */
    private String getShareText(AudioItem item) {
        String shareText = "";

        // A null item leaves shareText empty, which still goes through the listening_to format
        // below.
        if (item != null) {
            shareText = item.title;
            if (shareText != null && shareText.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumInfoPresent = (album != null && album.length() > 0);
                boolean artistInfoPresent = (artist != null && artist.length() > 0);
                boolean yearInfoPresent = (year != null && year.length() > 0);

                // The parenthesis is added only when at least one of album, artist or year is
                // non-empty; each present value after the first is joined with ", ".
                if (albumInfoPresent || artistInfoPresent || yearInfoPresent) {
                    shareText += " (";
                    if (albumInfoPresent) {
                        shareText += album;
                        if (artistInfoPresent) {
                            shareText += ", " + artist;
                        }
                        if (yearInfoPresent) {
                            shareText += ", " + year;
                        }
                    } else {
                        if (artistInfoPresent) {
                            shareText += artist;
                            if (yearInfoPresent) {
                                shareText += ", " + year;
                            }
                        } else {
                            if (yearInfoPresent) {
                                shareText += year;
                            }
                        }
                    }
                    shareText += ")";
                }

                // Remote items add their uri so the receiver of the share gets a playable link;
                // local assets do not.
                if (item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                } else {
                    shareText = "";
                }
            }
        }

        // Every result, the empty case included, is wrapped in the listening_to string, so callers
        // get the formatted sentence rather than the raw tags.
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }
    /**
     * Second step of the ringtone chain, after write-settings access. It records the pending
     * request, then either asks for storage access, through a rationale dialog when the platform
     * says one is needed, or calls setRingtone at once when access is already granted.
     */
    private void requestRingtonePermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK asks the platform and the answer arrives in
                        // onRequestPermissionsResult under pendingRequestCode; cancel or any other
                        // button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio314941.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed: the system prompt is shown directly and its result comes
                // back keyed by requestCode.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Access already held: the code is mapped to a ringtone type here. 1, 2 and 3 match
            // the values onContextItemSelected passes and the cases in onRequestPermissionsResult.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
    
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
    
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
    
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Asks the playlist manager service to read the saved playlist file, passing maxAge along. The
     * reply comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314941.PlaylistManager.action.LOAD", null, this, Audio314941_PlaylistManager.class);
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", "Audio314941_playlist.json");
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Final step of every info fetch. The task fields are cleared on the calling thread at once;
     * the dialog work is posted to the main thread, where the progress dialog is removed, the
     * trackInfo fields are filled and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata details) {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(Dialogs.TRACK_INFO_PROGRESS);
                    // Compared by reference with StreamMetadata.empty(), the value non-stream
                    // fetches pass, so those items show just their title and no stream status
                    // section.
                    if (details == null || details == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: item title "Radio" and stream title "Song" give "Radio", a
                        // blank line, then "Song"; an empty stream title leaves just "Radio".
                        String newLine = System.getProperty("line.separator");
                        if (details.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + details.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds a five-line status block: online or offline from status != 0,
                        // then current and unique listeners, peak, max and bitrate, one per line.
                        trackInfoShoutcast = details.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += newLine + getString(R.string.metadata_current_listeners, details.currentListeners, details.uniqueListeners);
                        trackInfoShoutcast += newLine + getString(R.string.metadata_peak_listeners, details.peakListeners);
                        trackInfoShoutcast += newLine + getString(R.string.metadata_max_listeners, details.maxListeners);
                        trackInfoShoutcast += newLine + getString(R.string.metadata_bitrate, details.bitrate);
                    }
                    // This path always empties artist, album and year, so those dialog sections
                    // hide; for file tracks the tag text reaches the dialog through
                    // item.description instead.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content starts at the top; only a rebuilt activity restores a saved
                    // scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Dialogs.TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * Used by Audio314941_TrackInfoLoadedCallback and Audio314941_TrackWithoutInfoRunnable right
     * after removeDialog(TRACK_INFO_PROGRESS): the fetch is over, as at the start of showTrackInfo.
     */
    static void clearTrackInfo(Audio314941 audio) {
        audio.trackInfoTask = null;
        audio.gettingTrackItem = null;
    }
    /**
     * Used by Audio314941_TrackInfoLoadedCallback and Audio314941_TrackWithoutInfoRunnable once the
     * trackInfo* values are set: onPrepareDialog puts them into the view when showDialog(TRACK_INFO)
     * follows, scrolled to the top as showTrackInfo does.
     */
    static void refreshTrackInfoFields(Audio314941 audio) {
        audio.trackInfoScrollY = 0;
    }
    /**
     * Used by Audio314941_TrackInfoLoadedCallback and Audio314941_TrackWithoutInfoRunnable: a
     * dialog view kept from an earlier track starts at its top.
     */
    static void resetTrackInfoView(Audio314941 audio) {
        if (audio.trackInfoView != null) {
            audio.trackInfoView.scrollTo(0, 0);
        }
    }
    /**
     * Applies a shuffle mode to the local list and the service's list, updates the indicator,
     * persists the mode, and shows message when it is non-empty. Menu selections pass null and
     * stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Shuffling happens only when switching to SHUFFLE; going back to SEQUENTIAL only
            // changes the mode field here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when its order differs from the freshly
                // shuffled local list. When both are the same object, adopted in
                // onServiceConnected, hasSameOrder holds and a second shuffle is skipped.
                boolean shuffleNeeded = true;
                if (playlist != null) {
                    if (servicePlaylist.hasSameOrder(playlist)) {
                        shuffleNeeded = false;
                    }
                }

                if (shuffleNeeded) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);

        // getShuffleMode and getRepeatMode read the same file and
        // keys. commit writes before returning.
        SharedPreferences prefs = this.getSharedPreferences("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    /**
     * SHUFFLE keeps the current drawable and tints it activeColor; SEQUENTIAL and any other value
     * reset the shuffle icon and tint it inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImageView = findViewById(R.id.indicator_shuffle);

        if (shuffleImageView != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    shuffleImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL:
                default:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon
     * and differ only by tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = findViewById(R.id.indicator_repeat);

        if (repeatImageView != null) {
            switch (repeatMode) {
                case ONE_TRACK: {
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    // This later setColorFilter replaces the one before it, so ALL_TRACKS ends up
                    // tinted with activeColor like ONE_TRACK.
                    repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF:
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Same order as setPlaylistMode: service first, then the local list, indicator, the
     * REPEAT_MODE preference and an optional toast. A null or empty message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = this.getSharedPreferences("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * One listener handles both OK and Cancel and switches on the button; dismissing by back or
     * outside touch goes to cancelListener, so callers clear pending state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Pause is shown only when the service is playing and its list is this screen's list; in every
     * other case play is shown. Buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingTrackFromPlaylist = (playing && isPlayingPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingTrackFromPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingTrackFromPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * False for a null uri or for the uri whose last download came back empty. Example: after a
     * failed fetch for uri X, isNewHtml(X) is false and the next request for X shows empty details
     * without downloading.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }
    /**
     * First step of the ringtone chain when write-settings access is missing. OK opens the system
     * screen for this package with REQUEST_SETTINGS; onActivityResult then checks access again and
     * continues with requestRingtonePermission using the stored pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.SolviLin.Ringtones.Mobile.Legends.Offline"));
                        startActivityForResult(intent, Activities.REQUEST_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    /**
     * Hands newPlaylist to the service while keeping playback on the same track. The service's
     * current index is carried over when it still points at the playing item; otherwise the item
     * is searched by identity, then by uri.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {
            // Carry the playback position over when the service plays this playlist.
            Playlist currentPlaylist = audioService.getPlaylist();
            // A service without a list skips the index carrying but still receives newPlaylist
            // below.
            if (currentPlaylist != null) {
                Playlist.prepare();

                // When the service's list passes sameAs against the list shown before this load,
                // no index is searched and only the playback state is copied.
                if (!currentPlaylist.sameAs(this.playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        // The service is playing an unrelated list; it keeps that list and
                        // newPlaylist is not handed over.
                        return;
                    }

                    // First, try getting the current track.
                    int currentReference = currentPlaylist.getCurrentIndex();
                    // Example: service index 4. If newPlaylist's item 4 is the same track as the
                    // service's current item, 4 is kept; otherwise the item is searched, first by
                    // indexOf, then by uri.
                    if (currentReference == -1 || !AudioItem.sameTrack(newPlaylist.getItem(currentReference), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // Current track wasn't found. Find
                            // the right track based on the playing
                            // track.
                            currentReference = newPlaylist.indexOf(serviceItem);
                            if (currentReference == -1) {
                                currentReference = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentReference = -1;
                        }
                    }

                    // A search that found nothing leaves -1, which fails isValidIndex, so
                    // newPlaylist keeps its own current index.
                    if (newPlaylist.isValidIndex(currentReference)) {
                        newPlaylist.setCurrentIndex(currentReference);
                    }
                }

                // Copied so the list's state agrees with the service before the service takes it
                // over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text and reused, so repeated taps on shuffle or repeat
            // replace the message instead of stacking toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * primaryColor -1 means no swatch is available: the toolbar theme's foreground becomes the
     * active color, or the field keeps its starting value when that theme does not resolve. Any
     * other value is used directly. The controls are then tinted.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int themeResId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeAttributes.getForegroundColor(ThemeAttributes.resolveTheme(this, themeResId));
            }
        } else {
            activeColor = primaryColor;
        }

        // Inactive falls back to the active color when no toolbar theme resolves; otherwise the
        // theme derives it from activeColor.
        inactiveColor = activeColor;

        int themeResId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.resolveTheme(this, themeResId), activeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start in the inactive tint; updateShuffleIndicator and updateRepeatIndicator
        // apply the mode's tint when they run afterwards.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }
    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and, for the ringtone type only, phone service. When all pass, SetRingtoneService
     * receives the item, the playlist folder and the type; each failed check shows its own toast.
     */
    private void setRingtone(int position, int type) {
        // Check that external storage is mounted.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem selectedItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }

                if (selectedItem != null) {
                    if (selectedItem.source.isLiveStream()) {
                        String typeString = this.getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds can still be set on a device without phone
                        // service; only the ringtone type is refused.
                        if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.RINGTONE_TYPE", type
                            );
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeString = this.getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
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
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Makes position current, reads the row from the adapter, and when the service exists sends it
     * the play action with that index. An unbound service is bound afterwards; a bound one only
     * needs the seek bar refreshed.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem selectedItem = null;
        // The item comes from the adapter rather than the playlist; with no adapter or no item at
        // that position nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(position);
        }

        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // The service's own action and class are used, so the intent reaches the instance
                // that was given the list just above.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached view makes updateSeekBar's null check pass, so the title is
                // refreshed with the service's now-playing text.
                this.trackTitleView = null;

                if (!serviceBound) {
                    this.bindPending = true;
                    this.bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    // Update the seek bar.
                    this.updateSeekBar();
                }
            }
        }
    }
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Maps the three RingtoneManager types to display strings; any other value throws
     * IllegalArgumentException. Callers here pass only those three constants.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return typeName;
    }
    /**
     * Keeps statusText even when the view is missing, so a title set before the layout exists
     * still reaches saved state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    /**
     * Builds an empty playlist template, publishes it through the manager's static holder, and
     * starts the EXPAND action with the track resource arrays. The manager fills, saves and
     * broadcasts PLAYLIST_EXPANDED, at which point the receiver adopts the list and hides the
     * refresh progress shown here.
     */
    private void expandPlaylist() {
        // Expand the playlist.
        Intent intent = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314941.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio314941_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same id literal is used in onCreate. Keep the two equal, because isSameAs decides
        // whether the service is playing this list.
        builder.path = "Audio314941/playlist_795394_647135_314941";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();

        // Must be published before startService, as the manager reads the template through the
        // same static holder.
        Audio314941_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio314941_track_files);
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio314941_track_titles);
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio314941_track_descriptions);
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio314941_track_types);
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", "Audio314941_playlist.json");
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        showRefreshAction();
    }
    /**
     * Creates the adapter on first use or swaps in the current playlist, restores the list scroll
     * position saved by saveListPosition, and then serves a pending playOnConnect request.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio314941));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's own file, separate from the shared file holding
            // shuffle and repeat modes.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // Check if we should continue playback.
            if (playOnConnect && playlist != null && audioService != null) {
                boolean isTheSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    this.playTrack(0);
                } else {
                    if (audioService.isPaused() && !isTheSame) {
                        this.playTrack(0);
                    }
                }
                playOnConnect = false;
            }
        }
    }
    /**
     * Reads REPEAT_MODE from the shared file, defaulting to OFF. valueOf never returns null, so
     * the fallback chain runs only when getSharedPreferences returns null; a stored name that is
     * no RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }
    /**
     * Same scheme as getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }
    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's state name and current index. commit writes synchronously, so the values are on
     * disk before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // Save playlist state
                        editor.putString("playerState", playlist.playbackState.name());
                        // Save the current track
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    /**
     * True only when the service's list is judged the same as this screen's list. Seek bar, play
     * and pause buttons and the service receiver all depend on this check.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }
    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Below Android M write-settings access needs no runtime grant, so the method returns true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
        // false.
        return (manager != null) ? (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) : true;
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
        return getString(R.string.Audio314941_activity_title);
    }
    /**
     * With the menu item present its action view is expanded now; otherwise the request is
     * remembered until onCreateOptionsMenu finds the item.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Looks up the seek bar again on every call because onStop drops the reference. The bar is
     * enabled only while the service plays this list; its maximum is the track duration, the time
     * labels are set, and the position loop starts when playing.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);

                // With no track loaded only the progress is reset; the labels keep their previous
                // text.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        this.setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows "0:00" as the total.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Replaced on every call. Only user drags act: they seek the service while it
                // still plays this list and move the time label in any case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                this.updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    /**
     * Publishes the playlist through the manager's static holder and asks the manager to write it
     * to the JSON file; the PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314941.PlaylistManager.action.SAVE", null, this, Audio314941_PlaylistManager.class);
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", "Audio314941_playlist.json");
        Audio314941_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Dispatches by view id. Play hands the service this list and the current index, or 0 without
     * a list; prev and next go to the service while it plays this list and otherwise move the
     * local index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 0, the same value onStart sends when binding.
                    intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    } else {
                        if (id == R.id.prev) {
                            if (isPlayingPlaylist()) {
                                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                            } else if (playlist != null) {
                                playlist.previous();

                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (id == R.id.next) {
                                if (isPlayingPlaylist()) {
                                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                                } else if (playlist != null) {
                                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                if (id == R.id.indicator_shuffle) {
                                    Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                    }
                                } else {
                                    if (id == R.id.indicator_repeat) {
                                        Playlist.RepeatMode repeatMode = this.getRepeatMode();

                                        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then
                                        // back to OFF, with a toast naming the new mode.
                                        switch (repeatMode) {
                                            case ALL_TRACKS: {
                                                this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                                break;
                                            }

                                            case ONE_TRACK: {
                                                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                                break;
                                            }

                                            case OFF: {
                                                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                                break;
                                            }

                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    @Override
    public final void onTrackClick(int position) {
        // The adapter may report a negative position; such clicks are ignored.
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Creates the two track-info dialogs. Cancelling the progress dialog cancels the fetch and
     * clears its fields; the info dialog gets a fresh trackInfoView that onPrepareDialog fills.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case Dialogs.TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // The cancel path acts only while a task exists, since removeDialog and the field
                // clearing follow a real fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(Dialogs.TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }

            case Dialogs.TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                // Both OK and cancel clear showingTrackInfo, so a later prepare or save does not
                // treat the dialog as open.
                Dialog dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

                return dialog;
            }

            default:
                break;
        }
        return super.onCreateDialog(id);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareItemVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a progress request made earlier
        // is replayed now that the item exists.
        if (needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled so a finished fetch does not post dialog work for a destroyed activity; the
        // service reference and blink timer are released too.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;
        blinkTimer.stop();
    }
    /**
     * Handles the toolbar menu. Shuffle items do not set actionTaken, so after changing the mode
     * they also pass to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean actionTaken = false;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionTaken = true;
                break;

            case R.id.share:
                // Share text comes from the service's now-playing text, unless that equals
                // no_track, followed by the stream uri for remote items. Without a service track
                // it comes from the local current item, and an empty result falls back to the
                // theme name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, statusText);
                    }
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += streamItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    shareText = this.getShareText(item);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(sendIntent);

                actionTaken = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                actionTaken = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding so refreshList can scroll back to it
                // when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                actionTaken = true;
                break;

            // Repeat items act only with a playlist; without one they fall through to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    actionTaken = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    actionTaken = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    actionTaken = true;
                }
                break;

            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            default:
                break;
        }

        if (actionTaken) {
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }

    }
    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so refreshList can restore scroll and state when the list is shown
        // again.
        this.saveListPosition();
        configurationRetained = false;
    }
    /**
     * For the info dialog, fills title, artist, album, year, stream status and description, hiding
     * each section's heading and divider when its text is empty. For the progress dialog, starts
     * the fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == Dialogs.TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = null;
                    View labelView = null;
                    View dividerView = null;

                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title string rather than
                        // hiding the section.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.artist_heading);
                    dividerView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Posted so the scroll runs after layout; scrolling before the text is
                            // measured would be limited to the old height.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == Dialogs.TRACK_INFO_PROGRESS) {
            // The progress dialog can be prepared without an item, for example after recreation;
            // that case only removes the dialog and shows an error toast.
            if (gettingTrackItem != null) {
                final AudioItem item = gettingTrackItem;

                // Live streams download their page text; a uri whose last download came back empty
                // skips the download and shows empty details at once.
                if (item.source.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackItem = item;
                        TaskCallbacks callbacks = new TaskCallbacks() {
                            @Override
                            public final void returnString(final String htmlString) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(Dialogs.TRACK_INFO_PROGRESS);

                                            // Process the HTML.
                                            StreamMetadata details = null;
                                            if (htmlString != null && htmlString.length() > 0) {
                                                // Lowercased only for the tag test. Example: a reply
                                                // starting "ICY 200 OK" goes to parseShoutcast; one
                                                // with "\n<!DOCTYPE html>" on a later line goes to
                                                // parseHtml. The original text is what gets parsed.
                                                String html = htmlString.toLowerCase(Locale.US);

                                                // Look for the first HTML tag.
                                                if (!html.startsWith("<html") && !html.startsWith("<!doctype") && (html.contains("\n<html") == false) && (html.contains("\n<!doctype") == false)) {
                                                    // Parse metadata from Shoutcast text
                                                    details = StreamProvider.parseShoutcast(htmlString);
                                                } else {
                                                    /*
                                                     * This looks like HTML. Use regular expressions to try to
                                                     * find metadata.
                                                     */
                                                    details = StreamProvider.parseHtml(htmlString);
                                                }

                                            } else {
                                                // An empty download remembers this uri so the next
                                                // request for it skips the network.
                                                lastBadHtml = item.uri;
                                            }

                                            showTrackInfo(item, details);
                                        }
                                    });
                                }
                            }
                        };
                        // Kept in trackInfoTask so cancelling the progress dialog can cancel the
                        // download.
                        Downloader downloader = new Downloader(callbacks);
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // Files and assets read their tags. returnString only removes the progress
                    // dialog, while returnFileData parses the bytes, copies the tags into the item
                    // and builds its description.
                    this.gettingTrackItem = item;
                    TaskCallbacks callbacks = new TaskCallbacks() {
                        @Override
                        public final void returnString(String data) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(Dialogs.TRACK_INFO_PROGRESS);
                                    }
                                });
                            }
                        }

                        @Override
                        public final void returnFileData(final byte[] data) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(Dialogs.TRACK_INFO_PROGRESS);

                                        // Process the data.
                                        AssetInfo info = null;

                                        try {
                                            // Null tag fields are normalized by fixNullString
                                            // before they are copied into the item; a null result
                                            // empties every field.
                                            info = MediaMetadataRetrieverProcessor.process(data);

                                            if (info != null) {
                                                info.title = StringUtils.fixNullString(info.title);
                                                info.album = StringUtils.fixNullString(info.album);
                                                info.artist = StringUtils.fixNullString(info.artist);
                                                info.year = StringUtils.fixNullString(info.year);

                                                item.title = info.title;
                                                item.album = info.album;
                                                item.artist = info.artist;
                                                item.year = info.year;

                                                item.description = AssetInfo.buildDescription(info);
                                            } else {
                                                item.title = "";
                                                item.album = "";
                                                item.artist = "";
                                                item.year = "";
                                                item.description = "";
                                            }
                                        } catch (final Exception e) {
                                            e.printStackTrace();
                                            item.title = "";
                                            item.album = "";
                                            item.artist = "";
                                            item.year = "";
                                            item.description = getString(R.string.not_found) + ": " + item.uri;
                                        }

                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened from the app's assets, with the playlist folder
                    // prefixed when set. Example: folder "music" and uri "a.mp3" open
                    // "music/a.mp3". Other tracks go to StreamMetadataTask by uri.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = item.uri;

                            // Prepend the folder name if needed.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                folder += "/";
                                fileName = folder + fileName;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(fileName);
                            assetInfoTask.execute(afd);
                        } catch (final IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(Dialogs.TRACK_INFO_PROGRESS);

                                        item.title = "";
                                        item.album = "";
                                        item.artist = "";
                                        item.year = "";
                                        item.description = getString(R.string.not_found) + ": " + item.uri;

                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask task = new StreamMetadataTask(callbacks);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(Dialogs.TRACK_INFO_PROGRESS);
                            Toast.makeText(Audio314941.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem playlistItem = menu.findItem(R.id.shuffle_mode);
        if (playlistItem != null) {
            SubMenu playlistMenu = playlistItem.getSubMenu();
            if (playlistMenu != null) {
                MenuItem modeMenuItem = null;
                int menuResourceId = -1;

                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                // Checks the radio item for the stored shuffle mode; SEQUENTIAL maps to off and
                // any other mode to on.
                menuResourceId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                modeMenuItem = playlistMenu.findItem(menuResourceId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem modeMenuItem = null;
                int menuResourceId = -1;

                Playlist.RepeatMode repeatMode = this.getRepeatMode();

                // Unknown repeat values check the off item.
                switch (repeatMode) {
                    case OFF: {
                        menuResourceId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        menuResourceId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        menuResourceId = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        menuResourceId = R.id.repeat_mode_off;
                        break;
                    }
                }

                modeMenuItem = repeatMenu.findItem(menuResourceId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Codes 1, 2 and 3 set the stored pending track as ringtone, notification or alarm sound, but
     * only when the first result is granted; a cancelled prompt gives empty arrays and does
     * nothing. Other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared on every path, so a denied or cancelled request does not linger into the next
        // one.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists act. An EXPANDED status expands again, and SAVED reloads the file
        // with maxAge 86400000; any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus result = Audio314941_PlaylistManager.readStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else {
                if (result == PlaylistStatus.SAVED) {
                    this.loadPlaylist(86400000L);
                }
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The in-flight item is parcelled so the rebuilt activity can reopen the progress dialog
        // for it.
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }
    /**
     * Refreshes the player type, binds the playback and cache services, registers the three
     * receivers that onStop unregisters, and refreshes the seek bar with whatever service state is
     * already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayMode(this);

        // bindPending blocks a second bind while the first is still connecting. The START action
        // and PLAYER_TYPE 0 go with the bind intent.
        if (!serviceBound) {
            if (!bindPending) {
                this.bindPending = true;
                Intent intent = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.PLAYER_TYPE", 0);
                this.bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created only when null; onStop nulls them after unregistering, so each
        // start registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.STATE_CHANGED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314941.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314941.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314941.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        this.updateSeekBar();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds both services, unregisters the receivers and drops cached views that onStart looks
     * up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio314941_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // bindPending is included so a bind that never completed is still released.
        if (serviceBound || bindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            this.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            this.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        this.hideRefreshAction();
    }
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: with access now granted and a pending
        // request, the storage step follows; without access the request is dropped.
        if (requestCode == Activities.REQUEST_SETTINGS) {
            if (this.canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    this.requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Inflates the control strip, wires the buttons, sets up the list, restores saved state, then
     * either asks the manager for the playlist or builds it from resource arrays. Finally it sets
     * the volume stream, loads the banner, reads the rotation and applies the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio314941_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden so no empty strip is left.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Associate event handlers with control buttons.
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

        ImageButton button = findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that row changes do not change the list's own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeHelper.getDefaultThemeId(this);
        }

        // Restore any previously-saved state.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as being restored when a fetch was in progress or the dialog was
            // open; this decides the max age below.
            restoringTrackInfo = gettingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is written to the view before the service reports its own text.
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.playOnConnect = false;

        // When the manager is already loading, no new load starts; the flags are computed only on
        // a fresh start, and a running expansion shows its progress.
        if (!Audio314941_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio314941_track_types, R.array.Audio314941_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Load a fresh copy unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built at once from the resource arrays with the same
                // path as expandPlaylist, so isSameAs can match a list the service already holds.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio314941/playlist_795394_647135_314941";
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Audio314941_track_files, R.array.Audio314941_track_titles, R.array.Audio314941_track_descriptions, R.array.Audio314941_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();

                playlist = expander.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio314941_track_types, R.array.Audio314941_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio314941_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 picks the toolbar theme's colors until onToolbarSwatchReady supplies a swatch.
        this.applyThemeColors(-1);
    }
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // A primary color of -1 leaves the control strip background unchanged; the secondary color
        // is always passed on and becomes the active tint when it is not -1.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(secondaryColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Each entry's item id is the row position and its group id is the action, which is how
     * onContextItemSelected finds both the track and what to do.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // The info entry is added only when the row has an item; the other entries
                    // depend only on their flags.
                    menu.add(ContextMenuGroupIds.INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs phone service, matching the check setRingtone
                // makes.
                if (ringtoneEnabled) {
                    if (hasPhoneService()) {
                        menu.add(ContextMenuGroupIds.RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(ContextMenuGroupIds.NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(ContextMenuGroupIds.ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(ContextMenuGroupIds.SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        final int id = item.getItemId();

        // Items without a position id go straight to the base class.
        if (id != -1) {
            switch (item.getGroupId()) {
                case ContextMenuGroupIds.RINGTONE:
                    // Ringtone, notification and alarm run the same chain with codes 1, 2 and 3:
                    // write-settings access first, then storage access, then setRingtone.
                    if (ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(1, id);
                        } else {
                            this.requestWriteSettingsPermission(1, id);
                        }
                    }

                    handled = true;
                    break;

                case ContextMenuGroupIds.NOTIFICATION:
                    if (notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(2, id);
                        } else {
                            this.requestWriteSettingsPermission(2, id);
                        }
                    }

                    handled = true;
                    break;

                case ContextMenuGroupIds.ALARM:
                    if (alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(3, id);
                        } else {
                            this.requestWriteSettingsPermission(3, id);
                        }
                    }

                    handled = true;
                    break;

                case ContextMenuGroupIds.SHARE:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        AudioItem selectedItem = null;
                        if (playlist != null) {
                            // Shared text falls back to the theme name when getShareText gives an
                            // empty string.
                            selectedItem = playlist.getItem(id);

                            if (selectedItem != null) {
                                String shareText = this.getShareText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }

                    handled = true;
                    break;

                case ContextMenuGroupIds.DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);

                        if (selectedItem != null) {
                            // Download entries act only for cacheable, non-live items. With the
                            // cache service bound the call is direct; otherwise an intent carrying
                            // the uri and an autoplay flag starts the service.
                            if (selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.AUTOPLAY", true);
                                    this.startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    handled = true;
                    break;

                case ContextMenuGroupIds.DOWNLOAD_TO_CARD:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);

                        if (selectedItem != null) {
                            if (selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }
                            }
                        }
                    }

                    handled = true;
                    break;

                case ContextMenuGroupIds.CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;

                case ContextMenuGroupIds.INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);

                        if (selectedItem != null) {
                            selectedItem.source.isLiveStream();
                            // The progress dialog's prepare step reads this item and starts the
                            // fetch.
                            this.gettingTrackItem = selectedItem;
                            this.showDialog(Dialogs.TRACK_INFO_PROGRESS);
                        }
                    }
                    handled = true;
                    break;

                case ContextMenuGroupIds.PLAY:
                    this.playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case ContextMenuGroupIds.PLAY_AND_DOWNLOAD:
                    this.playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Continue, stop and restart act only when the service plays this list and the row
                // is its current track; restart also resets the cached progress of other rows.
                case ContextMenuGroupIds.CONTINUE:
                    if (audioService != null && playlist != null) {
                        boolean isTheSame = playlist.isSameAs(audioService.getPlaylist());

                        if (isTheSame) {
                            if (playlist.isCurrentIndex(id)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    handled = true;
                    break;

                case ContextMenuGroupIds.STOP:
                    if (audioService != null && playlist != null) {
                        boolean isTheSame = playlist.isSameAs(audioService.getPlaylist());

                        if (isTheSame) {
                            if (playlist.isCurrentIndex(id)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    handled = true;
                    break;

                case ContextMenuGroupIds.RESTART:
                    if (audioService != null && playlist != null) {
                        boolean doUpdateList = false;
                        boolean isTheSame = playlist.isSameAs(audioService.getPlaylist());

                        if (isTheSame && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                String fileName = playlist.getUri(id);
                                audioCacheService.setProgress(fileName, 0);
                            }

                            doUpdateList = true;
                        } else {
                            // A non-current row is reset only through the cache service; the list
                            // redraws only when something changed.
                            if (audioCacheService != null) {
                                String fileName = playlist.getUri(id);
                                audioCacheService.setProgress(fileName, 0);
                                doUpdateList = true;
                            }
                        }

                        if (doUpdateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Deletes the cached file by uri, directly or through a DELETE intent when the
                // cache service is unbound.
                case ContextMenuGroupIds.DELETE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);

                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI", selectedItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * REQUEST_SETTINGS is the request code that onActivityResult matches for the return from the
     * write-settings screen.
     */
    private static final class Activities {
        // Launch constants
        public static final int REQUEST_SETTINGS = 50;
    }

    /**
     * Ids passed to showDialog, onCreateDialog and onPrepareDialog; the callbacks referenced by
     * the static helpers above use the same values.
     */
    static final class Dialogs {
        public static final int TRACK_INFO = 2;
        public static final int TRACK_INFO_PROGRESS = 3;
    }

    /**
     * Group ids stamped on context menu entries. RINGTONE, NOTIFICATION and ALARM equal the
     * request codes 1, 2 and 3 used by the permission chain.
     */
    private static final class ContextMenuGroupIds {
        public static final int RINGTONE = 1;
        public static final int NOTIFICATION = 2;
        public static final int ALARM = 3;
        public static final int SHARE = 4;
        public static final int INFO = 6;
        public static final int DOWNLOAD_AND_PLAY = 11;
        public static final int DOWNLOAD_TO_CARD = 12;
        public static final int CANCEL_DOWNLOAD = 13;
        // Playback
        public static final int PLAY = 14;
        public static final int PLAY_AND_DOWNLOAD = 15;
        public static final int CONTINUE = 16;
        public static final int STOP = 17;
        public static final int RESTART = 18;
        public static final int DELETE = 19;
    }

    /**
     * Applies playback broadcasts to the controls. Every broadcast is ignored while the service
     * plays a different list, so another screen's playback does not move this seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.STATE");
                    intent.getIntExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.PLAYER_TYPE", 0);
                    // The state name is turned back into the enum; each case sets the buttons,
                    // blink timer, seek bar and title, and the rows redraw afterwards.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // A stop blanks the title unless it is already null or the no_track
                            // text.
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            } else {
                                setTrackTitle("");
                            }
                            break;
                        }

                        // Preparing already shows pause and resets the position, so the controls
                        // change before audio starts.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;
                        }

                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }

                        // Paused is the only case that starts the blink; the others stop it and
                        // force the time visible.
                        case Paused: {
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            int position = intent.getIntExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.SEEK_POSITION", 0);

                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    } else {
                        // Empty text becomes no_track. Non-empty text arriving while the service
                        // is stopped blanks the title, unless the title is already null or
                        // no_track.
                        if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            String statusText = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.NOW_PLAYING_TEXT");
                            if (statusText == null || statusText.length() == 0) {
                                statusText = getString(R.string.no_track);
                            } else {
                                if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                                    if (Audio314941.this.statusText == null || Audio314941.this.statusText.equals(getString(R.string.no_track))) {
                                    } else {
                                        statusText = "";
                                    }
                                }
                            }
                            setTrackTitle(statusText);
                        } else {
                            if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.TRACK_CHANGED".equals(action)) {
                            } else {
                                if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.ERROR".equals(action)) {
                                    String errorMessage = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.ERROR_MESSAGE");

                                    if (errorMessage != null) {
                                        setTrackTitle(errorMessage);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each track's cache entry in line with current conditions.
     * Flagged entries are unflagged unless Wi-Fi is up and the file exists; queued ones start
     * downloading when allowed; stale playing states become STOPPED; the current track gets
     * PLAYING, STREAMING or PAUSED.
     */
    final class AudioCacheCheckTask extends AsyncTask {
        /**
         * Set by the cache connection after construction and before execute; the pass reads the
         * activity's playlist and services through it.
         */
        Audio314941 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean allowCaching = NetworkState.isWifi();
                boolean allowDownloads = NetworkState.isDownloadAllowed();

                if (this.activity.audioService != null) {
                    boolean isTheSame = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());

                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current track, so no row matches it.
                    AudioItem currentTrack = isTheSame ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameAsCurrent = item.matches(currentTrack);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Example: a flagged entry on Wi-Fi whose file exists stays
                                // flagged; off Wi-Fi, or with a missing file or empty uri, it is
                                // unflagged and the pass reports a change.
                                if (cacheItem.flagged) {
                                    boolean set = allowCaching;
                                    if (set && activity.audioCacheService != null) {
                                        if (uri != null && uri.length() > 0) {
                                            File file = new File(activity.audioCacheService.getPath(uri));
                                            if (file.exists()) {
                                                set = true;
                                            } else {
                                                set = false;
                                            }
                                        } else {
                                            set = false;
                                        }
                                    }
                                    if (!set) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start only when downloads are allowed; otherwise
                                // a PLAYING or STREAMING entry that is not the current track is
                                // set back to STOPPED.
                                if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (isTheSame && sameAsCurrent) {
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current track's state follows the service: streaming or playing
                            // while it plays, PAUSED while paused. A stopped service leaves it
                            // unchanged.
                            if (isTheSame && sameAsCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else {
                                    if (this.activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the flag check runs.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    boolean set = allowCaching;
                                    if (set && activity.audioCacheService != null) {
                                        if (uri != null && uri.length() > 0) {
                                            File file = new File(activity.audioCacheService.getPath(uri));
                                            if (file.exists()) {
                                                set = true;
                                            } else {
                                                set = false;
                                            }
                                        } else {
                                            set = false;
                                        }
                                    }
                                    if (!set) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }
        @Override
        protected final void onPostExecute(Object result) {
            // Rows redraw only when the pass changed something and was not cancelled.
            boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Adopts playlists the manager produces. LOADED and EXPANDED replace the shown list, apply the
     * stored modes, sync the service and refresh the list; NOT_LOADED falls back to expanding; an
     * ERROR_EXPANDING error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314941.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it compares the service against the old
                // list. No service gives false; a service without a list gives true.
                boolean isTheSame = false;

                if (audioService != null) {
                    isTheSame = true;
                    if (audioService.getPlaylist() != null) {
                        isTheSame = audioService.getPlaylist().isSameAs(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through the same static holder that
                // savePlaylist and expandPlaylist write to.
                Playlist loadedPlaylist = Audio314941_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back, carrying the modes just applied.
                    savePlaylist();

                    // When the service was on the old list, it now gets the new one outright, even
                    // if syncServicePlaylist did not hand it over.
                    if (isTheSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else {
                // No saved list could be used, so the list is built from the resource arrays
                // instead.
                if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else {
                    if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314941.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        // Same steps as LOADED, without writing the file again; the refresh
                        // progress started by expandPlaylist ends here.
                        boolean isTheSame = false;

                        if (audioService != null) {
                            isTheSame = true;
                            if (audioService.getPlaylist() != null) {
                                isTheSame = audioService.getPlaylist().isSameAs(playlist);
                            }
                        }

                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();

                        Playlist expandedPlaylist = Audio314941_PlaylistManager.getCurrentPlaylist();
                        if (expandedPlaylist != null) {
                            playlist = expandedPlaylist;

                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);

                            refreshList();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());

                            if (isTheSame) {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }

                        hideRefreshAction();
                    } else {
                        if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314941.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314941.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String statusResult = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.STATUS");

                                if (statusResult != null) {
                                    // valueOf throws on a status name that is not a PlaylistStatus
                                    // constant; only ERROR_EXPANDING needs any handling.
                                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusResult);
                                    switch (playlistStatus) {
                                        case ERROR_EXPANDING: {
                                            hideRefreshAction();
                                            break;
                                        }

                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
