/*
 * Hosts a single playlist screen of audio tracks and drives playback through a bound AudioService,
 * keeping a list, transport buttons, a seek bar and a title line in step with the service's state
 * broadcasts. The playlist is produced asynchronously by the Audio314932_PlaylistManager service:
 * load or expand requests go out as intents, results come back as broadcasts to
 * PlaylistManagerReceiver, and the finished list is exchanged through that manager's static
 * current-playlist slot. A bound AudioCacheService plus a background CacheSyncTask reconcile
 * per-track download state with what the player is doing. Long-pressing a track offers info, share
 * and setting it as ringtone, notification or alarm sound; the last three run a chain of
 * permission steps held together by pendingRequestCode and pendingTrackIndex. onStart binds
 * services and registers receivers, and onStop must undo both, so every service-dependent path
 * checks audioService, cacheService or the bound flags first.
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
 * Acts as click listener for its own transport buttons and as the track tap and long-press
 * listener for the PlaylistAdapter it creates in refreshList, so all user input funnels into this
 * activity.
 */
public class Audio314932 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    // UI elements
    private View trackInfoView;
    /**
     * Found in onCreate and assumed present there; several handlers call getAdapter() on it
     * without a null check, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the saved scroll row in refreshList and to read the first fully visible
     * row in savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's working list; replaced wholesale on each PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcast, and swapped for the service's own instance in onServiceConnected when the two are
     * the same list, after which both share one object.
     */
    private Playlist playlist;
    /**
     * Looked up again on each updatePlayerUi call and dropped in onStop, so the POSITION_CHANGED
     * handler does nothing until updatePlayerUi has run after a start.
     */
    private SeekBar seekBar;
    /**
     * Filled lazily by setCurrentTime; progressBlinker toggles its visibility while playback is
     * paused, and every non-paused state forces it back to visible.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Play and pause sit in the same spot; updatePlayPauseButtons shows exactly one of them when
     * both views exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item because needRefresh was set;
     * the refresh animation methods fall back to the refreshAnimating flag while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * One Toast is created and reused so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;

    // activity state fields
    AudioItem pendingItem;
    /**
     * Compared by isDifferentFromLastBad; a live stream whose uri equals it skips the network
     * fetch and gets empty metadata. Carried across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * The info fetch currently running for dialog 3; cancelled when that dialog is cancelled and
     * in onDestroy, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * True from showTrackInfo until dialog 2 is dismissed by OK or cancel; onPrepareDialog fills
     * views only while it is set, and onCreate reloads the playlist with no age allowance while it
     * is set.
     */
    boolean showingTrackInfo;
    /**
     * The track-info texts below are what dialog 2 displays; an empty or null text hides that
     * row's heading, line and value.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description area in dialog 2, saved from the live ScrollView in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Mirrors the last text handed to setTrackTitle, even when the view is missing, so the Stopped
     * and NOW_PLAYING_TEXT_CHANGED handlers can compare against no_track and onCreate can restore
     * it.
     */
    private String statusText;
    /**
     * Set when a configuration-change instance is retained and reset in onPause; nothing in this
     * class reads it.
     */
    private boolean retainingInstance;

    // UI colors
    private int tintColor = -536870913;
    /**
     * Both tints start with the same literal and are overwritten by applyThemeColors from onCreate
     * and onToolbarSwatchReady; inactiveTint colors the shuffle and repeat indicators when the
     * mode is off.
     */
    private int inactiveTint = -536870913;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A new task is started each time the cache service connects and is cancelled in onStop, so at
     * most one is referenced here.
     */
    private CacheSyncTask syncTask;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only when the field is null and onStop unregisters and nulls it.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // user interface
    int themeId = -1;
    /**
     * Last toolbar background reported by onToolbarSwatchReady, applied to the music controls bar.
     */
    private int toolbarColor;

    // media player service
    private AudioService audioService;
    /**
     * bindRequested stops onStart from issuing a second bind while the first connection is still
     * pending; onStop unbinds when either flag is set because bindService was already called.
     */
    private boolean bindRequested = false;
    /**
     * Cleared in onServiceDisconnected while audioService keeps its last reference, which lets
     * playTrackAt detect the lost connection and bind again.
     */
    private boolean serviceBound = false;

    // context menu items to show
    private boolean allowRingtoneMenu = true;
    /**
     * These flags gate both which long-press entries are added and whether their handlers act.
     */
    private boolean allowNotificationMenu = true;
    private boolean allowAlarmMenu = true;
    private boolean allowShareMenu = true;
    private boolean showShareAction = true;

    // refresh action state
    private boolean needRefresh;
    /**
     * refreshAnimating remembers a refresh animation requested before the menu item existed, so
     * onCreateOptionsMenu can start it; it is saved across recreation with needRefresh and
     * playlistExpandable.
     */
    private boolean refreshAnimating;
    /**
     * When set, the next refreshList with a bound service, or the next service connection, starts
     * the list from track 0.
     */
    private boolean refreshPending;
    /**
     * True when the track resources describe a list that must be expanded by the playlist manager
     * rather than built only from embedded tracks; decides between loading and local building in
     * onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    // progress blinker
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted from metadata callbacks run on the thread
     * that created the activity, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    // caching support
    private CacheSession cacheSession;
    /**
     * Set on cache connection; the download menu actions fall back to starting AudioCacheService
     * with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    // request ids for permissions grants
    private int pendingRequestCode = -1;
    /**
     * -1 means no ringtone request is pending; a request code of 1, 2 or 3 with a track index
     * survives the permission dialogs and the system settings screen until the result callbacks
     * consume it.
     */
    private int pendingTrackIndex = -1;

    // general
    private int lastRotation = -1;

    private static boolean sFirstRun = true;
    /**
     * Shared by all instances; isParentReachable asks it about this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    // swaps the visibility of the current time field while a track is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips blinkVisible after applying it, so the time field alternates visible and
        // invisible at the BlinkTimer's rate until stop() is called.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds share text as "title (artist, album, year)" with only the present parts and commas
     * between them; e.g. title "Intro", artist "Ann", album "Live", no year gives "Intro (Ann,
     * Live)". Without a title the uri stands in, and the result is wrapped in the listening_to
     * format string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String title;
        String album;
        String artist;
        String year;
        String text;
        boolean haveArtist;
        boolean haveAlbum;
        boolean haveYear;

        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                haveArtist = (artist != null && artist.length() > 0 ? true : false);
                haveAlbum = (album != null && album.length() > 0 ? true : false);
                haveYear = (year != null && year.length() > 0 ? true : false);
                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty, so a bare title stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    text = title + " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                    title = text;
                }
                // For a remote item the uri follows the text after a space, so the shared text
                // carries a link back to the stream.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // No title at all: the uri is the whole text, or an empty string when it is also
                // missing or empty.
                title = item.uri;
                if (title == null || title.length() == 0) {
                    title = "";
                }
            }
        } else {
            // no data
            title = "";
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Asks for write access to external storage if it is not granted yet,
     * otherwise sets the selected track right away.
     * @param requestCode permission request code (1 ringtone, 2 notification, 3 alarm)
     * @param trackIndex index of the selected track
     */
    private void requestStoragePermissionThenSet(int requestCode, final int trackIndex) {
        // Stored before any dialog so onRequestPermissionsResult and the rationale dialog can
        // finish or cancel the same request later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

            // True when the user has declined before, so an explanation is shown first and the
            // system prompt is only raised if they press OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // inform user about operation requested by permission request dialog
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        // showConfirmDialog routes both buttons to this listener; the button id
                        // decides whether to ask for the permission or drop the pending request.
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // the attempt to set ringtone was canceled by user
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode doubles as the permission request code, so
                                // the 1, 2 or 3 branch in onRequestPermissionsResult maps back to
                                // the same ringtone type.
                                ActivityCompat.requestPermissions(Audio314932.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            default:
                                // the attempt to set ringtone was canceled by user
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // the attempt to set ringtone was canceled by user
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // directly ask user for the permission
                // callback method gets the result of the request
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // permission has been granted
            switch (requestCode) {
                // Request codes map 1 to ringtone, 2 to notification sound and 3 to alarm sound,
                // the same numbers the context menu uses as group ids.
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
            // The permission was already held, so the request finished here and the pending values
            // are reset for the next one.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON list; a saved file older than
     * maxAgeMillis is not accepted. The answer arrives later as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314932.PlaylistManager.action.LOAD",
            null, this, Audio314932_PlaylistManager.class);
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME",
            "Audio314932_playlist.json");
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives the finished metadata from the info tasks and posts the dialog swap to handler,
     * closing progress dialog 3 and opening info dialog 2 on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Cleared before posting, so a later cancel of dialog 3 finds no task to cancel.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismissDialog, so dialog 3 is rebuilt fresh for the
                    // next request.
                    removeDialog(3);
                    // The empty marker is compared by identity; any other metadata object is
                    // treated as real stream data.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newlineChar = System.getProperty("line.separator");
                        // The stream's current title follows the track title after a blank line,
                        // e.g. "Radio" then an empty line then "Now On Air".
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newlineChar + newlineChar + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online text; the remaining lines format
                        // the listener counts and bitrate into their own strings, one per line.
                        trackInfoShoutcast = (metadata.status != 0 ?
                            getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newlineChar +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newlineChar +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newlineChar +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + newlineChar +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        // no stream metadata available
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared on every path here, so dialog 2 shows
                    // only title, stream details and description for these items.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which copies the fields set above
                    // into the dialog's views.
                    showDialog(2);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }
    /** Drops the pending track-info fetch and the texts of the previous track. */
    static void clearTrackInfo(Audio314932 audio) {
        // Texts are reset to empty strings rather than null; onPrepareDialog then hides every row,
        // and the title falls back to track_has_no_title.
        audio.metadataTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = "";
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = "";
    }

    /** The dialog views take the track-info texts in onPrepareDialog, when showDialog(2) runs. */
    static void refreshTrackInfoFields(Audio314932 audio) {
    }

    /** The track-info dialog opens scrolled to its top. */
    static void resetTrackInfoView(Audio314932 audio) {
        audio.trackInfoScrollY = 0;
    }


    /**
     * Applies the mode to the activity's list and to the service's list, redraws the shuffle
     * indicator, persists the choice and optionally toasts.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ?
            audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the activity's
                // list or there is no activity list, so a list already reordered above, or one
                // identical in order, is not shuffled a second time.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // save for later playlist loads
        SharedPreferences prefs = getSharedPreferences("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioActivity", MODE_PRIVATE);
        // Stored in a private preferences file shared by all four mode methods; commit writes
        // synchronously so loadShuffleMode in the same flow sees the new value.
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("PLAYLIST_MODE", mode.name());
                prefsEd.commit();
            }
        }

        // The options-menu callers pass null, so only the indicator tap shows a toast.
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Reads the persisted mode, defaulting to SEQUENTIAL when nothing is stored; a stored name
     * matching no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Fallback chain used only when no preferences object is available: the activity's list,
        // then the service, then SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SHUFFLE only retints the current drawable with the active color; SEQUENTIAL also reloads the
     * shuffle icon and applies the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ALL_TRACKS and OFF use the same repeat icon and differ only in tint; ONE_TRACK switches to
     * the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Service first, then the activity's list, so both honour the new mode; the name is stored
     * under REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // save for later playlist loads
        SharedPreferences prefs = getSharedPreferences("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("REPEAT_MODE", mode.name());
                prefsEd.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Same pattern as loadShuffleMode with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Shows a dialog with a message; both buttons report to the same listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {

        // The cancel listener covers back press and outside touch, where neither button listener
        // fires, so pending state is cleared on every way out.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The pause button replaces play only while the service is playing this activity's own list;
     * playing another list shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = ((playing && isPlayingPlaylist()) ? true : false);

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml; only in those cases does dialog 3 skip the
     * live-stream fetch.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return ((uri != null && !uri.equals(lastBadHtml)) ? true : false);
    }

    /**
     * Explains the need, then opens the system screen for modifying system settings; the return
     * lands in onActivityResult with request code 50, which resumes with the storage step.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // the attempt to set ringtone was canceled by user
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // open the system screen that lets the user allow this app
                        // to modify system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.SolviLin.Ringtones.Mobile.Legends.Offline"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        // the attempt to set ringtone was canceled by user
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // the attempt to set ringtone was canceled by user
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Shows transient toast of message.
     * @param message
     */
    private void showToast(String message) {
        // Empty or null messages are ignored; the single Toast is built on first use with blank
        // text and then retargeted.
        if (message != null && message.length() > 0) {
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
     * A color of -1 means "take the foreground color of the toolbar theme"; any other value is
     * used directly. The inactive tint is derived from the toolbar theme relative to the chosen
     * tint, and equals it when no toolbar theme attribute resolves.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int resid = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (resid != 0) {
                tintColor = ThemeAttributes.getForegroundColor(ThemeAttributes.resolveTheme(this, resid));
            }
        } else {
            tintColor = color;
        }
        inactiveTint = tintColor;

        int resid = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (resid != 0) {
            inactiveTint = ThemeAttributes.getInactiveColor(ThemeAttributes.resolveTheme(this, resid), tintColor);
        }

        // general text color for music controls
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // indicators
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Starts the service that sets the selected track as ringtone,
     * notification sound or alarm sound.
     * @param itemIndex index of the track in the playlist
     * @param type RingtoneManager type
     */
    private void setRingtone(int itemIndex, int type) {
        // The checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and telephony for the ringtone type; each failure shows its own toast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
                if (selectedItem != null) {
                    if (selectedItem.source.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the track, the playlist folder and the
                        // RingtoneManager type; its result is broadcast back to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.AUDIO_ITEM",
                            selectedItem);
                        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.RINGTONE_TYPE",
                            type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        // Lazy lookups like this one cache the view; onStop does not clear this field.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks the index as current, hands the whole list to the service and sends a play intent with
     * that index. Nothing happens while audioService is null, since the service reference comes
     * only from a connection.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter; a null adapter or item skips playback entirely.
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio314932.this, audioService.getClass());
                intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes updatePlayerUi rewrite the title from the
                // service, because it only sets the title when this field is null.
                trackTitleView = null;
                // If the connection was lost the same intent is used to bind again, and
                // onServiceConnected then refreshes the UI.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through a reference; from here on audioService stays
            // set until onDestroy, even after a disconnect.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            // A paused service resumes the blinking time display as soon as the activity attaches.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Update our playlist if we know for certain it is the same as
            // the audio service's current playlist.
            if (playlist != null && audioService != null) {
                Playlist trackList = audioService.getPlaylist();
                // A service with no list is given this activity's list without starting playback.
                if (trackList == null || trackList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(trackList)) {
                    // After this swap the activity, the adapter and the service all hold the same
                    // list object, so index and order changes are seen by all.
                    playlist = trackList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(trackList);
                    }
                }
                // A refresh that finished before the connection starts from the first track now.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators are drawn from stored preferences, not from the service's list.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache is opened by file name first, then a new CacheSyncTask reconciles track
            // states in the background.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.requestCache("Audio314932_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio314932.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when the service exists, this activity has a list and that list isSameAs the
     * service's; most service-facing UI reacts only in this case.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) ? true : false);
    }

    /**
     * Determine if telephone features are available.
     */
    private boolean isPhoneCapable() {
        // Assumes a phone when the TelephonyManager is unavailable; only a reported
        // PHONE_TYPE_NONE turns it off.
        boolean capable = true;

        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            capable = false;
        }

        return capable;
    }

    /**
     * Before API 23 the system settings permission is granted at install, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws, and the shown
     * callers pass only the three handled types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Updates description text view for status messages
     * @param text
     */
    private void setTrackTitle(String text) {
        // The text is remembered even when the view is absent, so the state survives until the
        // view exists.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Posts intent to request expansion of playlist.
     */
    private void expandPlaylist() {
        // Publishes an empty expander with the stored modes through the manager's static slot,
        // then sends the resource array ids for files, titles, descriptions and types so the
        // manager builds the full list and saves it. The result comes back as PLAYLIST_EXPANDED or
        // ERROR, both of which stop the animation started here.
        Intent intent = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314932.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio314932_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio314932/playlist_795394_647135_314932";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();

        Audio314932_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio314932_track_files);
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio314932_track_titles);
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio314932_track_descriptions);
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio314932_track_types);
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME",
            "Audio314932_playlist.json");
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches a new adapter on first use and otherwise swaps in the current list, then scrolls to
     * the row stored by savePlaybackState.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio314932));
            } else {
                // update playlist used by adapter
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // restore saved scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Saved under "listIndex" in the activity's own preferences; 0 when nothing has
                // been saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh restarts at track 0 only if the service is stopped, or paused on a
            // different list; it stays pending until both the list and the service exist, so
            // onServiceConnected can finish it.
            if (refreshPending) {
                if (playlist != null && audioService != null) {
                    if (audioService.isStopped() || (audioService.isPaused() &&
                        !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    /**
     * Before the options menu exists the request is only recorded in refreshAnimating, and
     * onCreateOptionsMenu starts it once the item is available.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Clears the recorded request too, so a menu built later does not start an old animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Hands the freshly loaded playlist to the audio service, carrying over the
     * current track and playback state when the service plays the same playlist.
     */
    private void restoreServicePlaylist(Playlist newPlaylist) {
        // Skipped when the service or the new list is missing, so nothing is pushed to the service
        // in that case.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // Only when the service's list differs from the activity's list does the index
                // need mapping; if it is not even the same list as the new one by isSameAs, the
                // service keeps its list.
                if (!audioPlaylist.sameAs(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        // the service plays another playlist; leave it alone
                        return;
                    }
                    // same playlist stored in audio service but with different order
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // The service's stored index is trusted only when it is set and points at the
                    // item being played in the new playlist too. Otherwise the item is looked up in the new
                    // playlist, first by item and then by uri alone.
                    if (currentIndex == -1 || !AudioItem.sameTrack(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Example: the service plays item X at index 4, but in the new order X
                        // sits at index 2; getItem(4) is not X, so indexOf finds 2, and the uri
                        // search handles an item whose other fields changed.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // try search again matching only by uri
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or beyond the list leaves the new list's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is carried into the new list whenever the service
                // had a list, so the list rows keep showing the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Supports updating ui elements to indicate download of track is active.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; doInBackground reads its fields from the
         * worker thread.
         */
        Audio314932 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            AudioItem playlistItem;
            String uri;
            boolean cacheUpdated = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Flags are kept only on Wi-Fi; queued downloads start only when NetworkState
                // allows downloading.
                boolean autoCache = NetworkState.isWifi();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                CacheItem cacheItem;
                int trackCount;
                boolean playlistPlaying;
                boolean playlistItemPlaying;
                boolean haveTrackFile;

                if (activity.audioService != null) {
                    playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, the empty item is used so no track here
                    // matches the current one.
                    AudioItem currentTrack = playlistPlaying ? activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            uri = playlistItem.uri;
                            playlistItemPlaying = playlistItem.matches(currentTrack);
                            if (activity.cacheService.hasItem(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);

                                // clear the queued flag unless caching is allowed
                                // and the cache file exists
                                if (cacheItem.flagged) {
                                    // A flagged item keeps its flag only on Wi-Fi with its cached
                                    // file present on disk; otherwise the flag is cleared.
                                    if (activity.cacheService != null && uri != null && uri.length() > 0) {
                                        File audioFile = new File(activity.cacheService.getPath(uri));
                                        haveTrackFile = audioFile.exists();
                                    } else {
                                        haveTrackFile = false;
                                    }
                                    if (!autoCache || !haveTrackFile) {
                                        activity.cacheService.setFlag(uri, false);
                                        cacheUpdated = true;
                                    }
                                }

                                // Queued tracks start downloading only when downloads are allowed
                                // and the item is cacheable and not a live stream.
                                if (cacheItem.state == CacheItem.CacheState.QUEUED) {
                                    if (autoDownload) {
                                        if (playlistItem.isCacheable() && !playlistItem.source.isLiveStream()) {
                                            activity.cacheService.download(playlistItem.uri, false, false);
                                        }
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.PLAYING ||
                                    cacheItem.state == CacheItem.CacheState.STREAMING) {
                                    // A track still marked PLAYING or STREAMING that is not the
                                    // service's current one is reset to STOPPED.
                                    if (!playlistPlaying || !playlistItemPlaying) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        cacheUpdated = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service's live state, whether or not the cache already had an entry
                            // for its uri.
                            if (playlistPlaying && playlistItemPlaying) {
                                // set player status to either playing or paused
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        cacheUpdated = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        cacheUpdated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the flag cleanup runs; no play state is
                    // changed.
                    trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            uri = playlistItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    // clear the queued flag unless caching is allowed
                                    // and the cache file exists
                                    if (activity.cacheService != null && uri != null && uri.length() > 0) {
                                        File audioFile = new File(activity.cacheService.getPath(uri));
                                        haveTrackFile = audioFile.exists();
                                    } else {
                                        haveTrackFile = false;
                                    }
                                    if (!autoCache || !haveTrackFile) {
                                        activity.cacheService.setFlag(uri, false);
                                        cacheUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result tells onPostExecute whether the list needs redrawing.
            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // refresh the list so it shows the updated download status
            Boolean cacheUpdated = (Boolean) result;
            // A cancelled task, as after onStop, leaves the list alone; otherwise the whole
            // adapter redraws to show new download states.
            if (!isCancelled() && cacheUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles the playlist manager's answers; PLAYLIST_SAVED is in the filter but matches no
     * branch here and is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, against the old list: true when the
                // service has no list or plays the old one, so it can be moved to the new one
                // afterwards.
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist)) ? true : false);

                // user can change this setting in activity options menu
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // The stored modes override whatever modes the loaded file carried.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist trackList = Audio314932_PlaylistManager.getCurrentPlaylist();
                if (trackList != null) {
                    playlist = trackList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // attempt to restore state
                    restoreServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // save so can restore on later app runs
                    savePlaylist();

                    // A service that was on the old list, or on none, is switched to the fresh one
                    // without starting playback.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Redraws seek bar, times and buttons for the new list, then resumes blinking
                    // if the service is paused on it.
                    updatePlayerUi();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist, so expand it
                expandPlaylist();
            } else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except the list is not saved from here, since the
                // expand request already asked the manager to save after expanding.
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist)) ? true : false);

                // user can change this setting in activity options menu
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist trackList = Audio314932_PlaylistManager.getCurrentPlaylist();
                if (trackList != null) {
                    playlist = trackList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // attempt to restore state
                    restoreServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when no list was delivered, so the spinner never stays on after an
                // expand result.
                stopRefreshAnimation();
            } else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314932.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The status extra must be a PlaylistStatus name or valueOf throws; only
                    // ERROR_EXPANDING stops the animation, other errors leave it.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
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

    /**
     * Every broadcast is ignored unless the service is playing this activity's list, so another
     * screen's playback does not disturb this one. TRACK_CHANGED is in the filter but has no
     * branch.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.STATE_CHANGED".equals(action)) {
                    RecyclerView.Adapter adapter;
                    String value = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.STATE");
                    intent.getIntExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(value)) {
                        // Preparing shows the pause button, resets position to 0:00 and stops
                        // blinking, since no time has passed yet.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Playing goes through updatePlayerUi, which sets the duration and
                        // restarts the once-a-second progress updates.
                        case Playing:
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;

                        // Stopped resets position and buttons and clears the title, unless the
                        // title already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Each state change redraws all rows so the row for the current track shows
                    // its new state.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.POSITION_CHANGED".equals(action)) {
                    // Nothing is drawn until updatePlayerUi has looked up the seek bar after the
                    // last start.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; while the service is stopped any other text is
                    // blanked, unless the title already shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.ERROR".equals(action)) {
                    // Service errors replace the title line; an error without a message leaves the
                    // title unchanged.
                    String extra = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.ERROR_MESSAGE");
                    if (extra != null) {
                        setTrackTitle(extra);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself one second later while the service is playing, so ticks stop on
            // their own at pause or stop.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 is shown as 0:00 in the time text.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // only keep updating if playing a track
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Plays the track the user tapped in the list.
     */
    @Override
    public final void onTrackClick(int index) {
        // Negative indexes are ignored; a valid one goes straight to playTrackAt.
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Provides a context menu when user touches and holds a track for longer
     * than the system's default delay.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        // The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info)
        // and the item id carries the track index, which onContextItemSelected decodes.
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the index resolves to an item; the other entries
                // appear for any valid index.
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony, matching the check in
            // setRingtone.
            if (allowRingtoneMenu && isPhoneCapable()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationMenu) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmMenu) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShareMenu) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio314932_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activities are listed in a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the name "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the system write-settings screen opened by requestWriteSettingsPermission;
        // its result code is not used and the permission is checked again directly.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // When settings are now writable the saved request continues with the storage
                    // permission step, which may set the sound at once.
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Transport buttons, shuffle and repeat indicators all land here, told apart by view id.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's list to the service and starts it at the list's
                    // current index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio314932.this, audioService.getClass());
                    intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio314932.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio314932.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next drive the service only when it plays this list; otherwise they
                // just move the current index in the local list and redraw the rows.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio314932.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio314932.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // toggle shuffle mode
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // cycle through repeat modes
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
                // mode.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the user's selection in the track context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id carries the action. Groups 1 to 4
        // and 6 are added in onCreateTrackContextMenu.
        int index = item.getItemId();
        // Any recognised group returns true after its case; unknown groups return the superclass's
        // answer directly, and an item id of -1 is also passed up.
        boolean handled;

        if (index != -1) {
            int type = item.getGroupId();
            switch (type) {
                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem mediaItem = playlist.getItem(index);
                        if (mediaItem != null) {
                            mediaItem.source.isLiveStream();
                            // Setting pendingItem before showDialog(3) is what lets
                            // onPrepareDialog know which track to fetch info for.
                            pendingItem = mediaItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    // ringtone
                    if (allowRingtoneMenu) {
                        // With system settings writable the flow goes straight to the storage
                        // permission step; otherwise the settings screen comes first and
                        // onActivityResult continues the chain.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    // notification sound
                    if (allowNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    // alarm sound
                    if (allowAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    // share
                    if (allowShareMenu) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(index);
                            if (playlistItem != null) {
                                // The share text is built from the chosen row, not from what is
                                // playing.
                                String text = buildNowPlayingText(playlistItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                        ThemeHelper.getThemeName(this, themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 14:
                    // play
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    // replay
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 17:
                    // stop
                    if (audioService != null && playlist != null) {
                        // Stop and pause act only on the service's current track of this same
                        // list; on other rows they do nothing.
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio314932.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 16:
                    // pause
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio314932.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    // restart
                    if (audioService != null && playlist != null) {
                        // Restarting the current track seeks the player to 0 and resets its cached
                        // position; for any other track only the cached position is reset, which
                        // needs the cache service.
                        boolean needRefresh;
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            needRefresh = true;
                        } else if (cacheService != null) {
                            // not the service's current track, so only reset the cached position
                            cacheService.setProgress(playlist.getUri(index), 0);
                            needRefresh = true;
                        } else {
                            needRefresh = false;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 13:
                    // cancel download
                    if (playlist != null && cacheService != null) {
                        // Cancelling a download needs the bound cache service; without it nothing
                        // is sent.
                        AudioItem mediaItem = playlist.getItem(index);
                        if (mediaItem != null) {
                            cacheService.cancelDownload(mediaItem.uri);
                        }
                    }
                    break;

                case 12:
                    // download
                    if (playlist != null) {
                        // Downloads use the bound cache service when available, otherwise they
                        // start AudioCacheService with an intent; live streams and non-cacheable
                        // items are skipped.
                        AudioItem mediaItem = playlist.getItem(index);
                        if (mediaItem != null && mediaItem.isCacheable() && !mediaItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(mediaItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI", mediaItem.uri);
                                intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 11:
                    // download and play
                    if (playlist != null) {
                        // Same as the plain download, but the third argument and the AUTOPLAY
                        // extra are true, asking for playback once the file is ready.
                        AudioItem mediaItem = playlist.getItem(index);
                        if (mediaItem != null && mediaItem.isCacheable() && !mediaItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(mediaItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI", mediaItem.uri);
                                intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 19:
                    // delete downloaded track
                    if (playlist != null) {
                        // Deletion follows the same bound-or-intent pattern as downloads.
                        AudioItem mediaItem = playlist.getItem(index);
                        if (mediaItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(mediaItem.uri);
                            } else {
                                Intent intent = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI", mediaItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the music controls, wires the buttons, restores saved state and then starts or
        // skips the playlist load depending on whether the manager is already busy.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio314932_activity_title);

        ViewStub controlView = findViewById(R.id.music_controls);
        if (controlView != null) {
            controlView.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            controlView.setInflatedId(View.NO_ID);
            View view = controlView.inflate();
            if (view == null) {
                controlView.setVisibility(View.GONE);
            }
        }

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
        // Row content changes never resize the RecyclerView itself, which lets it skip layout
        // passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no theme chosen yet; the default theme id is used for share fallback text.
        if (themeId == -1) {
            themeId = ThemeHelper.getDefaultThemeId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A new instance never inherits a pending track-0 restart.
        refreshPending = false;
        // When the manager is idle the list is requested now; when it is already loading or
        // expanding, its broadcast will deliver the list and only the flags are restored.
        if (!Audio314932_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio314932_track_types, R.array.Audio314932_track_files);
            if (playlistExpandable) {
                // reload right away while track info is pending, otherwise accept
                // a saved playlist up to a day old
                needRefresh = true;
                loadPlaylist(showingTrackInfo || pendingItem != null ? 0L : 86400000L);
            } else {
                // only load embedded tracks
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio314932/playlist_795394_647135_314932";
                expander = expander.addTracks(this,
                    R.array.Audio314932_track_files, R.array.Audio314932_track_titles,
                    R.array.Audio314932_track_descriptions, R.array.Audio314932_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start recomputes whether the
            // list is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio314932_track_types, R.array.Audio314932_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio314932_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // display banner ad
        final LinearLayout layout = findViewById(R.id.contentAdLayout);
        // The banner is placed in the contentAdLayout container.
        AdManager.loadBanner(this, layout);

        // cache current state of orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is kept in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes colors from the toolbar theme until onToolbarSwatchReady reports a real swatch.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the waiting spinner; both are managed dialogs,
        // created once and reused until removeDialog drops them.
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner aborts the running fetch and removes the dialog so a
                // later request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Cancels any running fetch and drops the service reference; the blinker is stopped so its
        // runnable no longer touches views of this destroyed activity.
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;
        progressBlinker.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave handled false, so the superclass also sees them; repeat items count
        // as handled only when a list exists.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String text = "";

                // With a loaded service track, the share text is the service's now-playing text
                // plus the uri for remote items; otherwise it comes from the list's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            text = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }

                // Empty text falls back to the listening_to string with the theme's name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                        ThemeHelper.getThemeName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, Audio314932.this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // This item only shows a toast; it does not scroll to any row.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding so refreshList can scroll back to it
                // when the new list arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        // Saving here means the scroll row and playback state are stored each time the screen
        // leaves the foreground.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills in the track info dialogs before they are shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 copies the stored texts into its views; dialog 3 starts the fetch for
        // pendingItem, choosing a task by item kind.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each info section below has a heading, a divider line and a text view, all shown
            // together when its text is non-empty and all hidden otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // restore position within dialog layout
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // Scrolling is posted so it runs after the dialog lays out; an immediate
                        // scroll on an unmeasured view would have no effect.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // No item means nothing to fetch, and the spinner is removed in a posted runnable
            // because this code runs while the dialog is being shown.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    // Live streams are queried with a Downloader unless their uri equals
                    // lastBadHtml, in which case empty metadata opens the info dialog directly.
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        pendingItem = audioItem;
                        TrackInfoTask.TrackInfoListener listener = new TrackInfoTask.TrackInfoListener() {
                            @Override
                            public final void onTrackInfoTaskStarted() {
                            }

                            @Override
                            public final void onTrackInfoReceived(StreamMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        Downloader downloader = new Downloader(listener);
                        metadataTask = downloader;
                        downloader.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    TrackInfoTask.TrackInfoListener listener = new TrackInfoTask.TrackInfoListener() {
                        @Override
                        public final void onTrackInfoTaskStarted() {
                        }

                        @Override
                        public final void onTrackInfoReceived(StreamMetadata metadata) {
                            showTrackInfo(audioItem, metadata);
                        }
                    };

                    // Bundled asset tracks are read through an asset file descriptor; other tracks
                    // use StreamMetadataTask on the uri.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String path = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes the asset path, e.g. folder "tracks"
                            // and uri "a.mp3" open "tracks/a.mp3"; an empty folder leaves the uri
                            // as is.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // When the asset cannot be opened the fetch is dropped and the info
                            // dialog still opens with empty metadata, so the spinner never hangs.
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Updates choices in overflow menu before menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the checked radio items from the stored modes each time the menu opens, so they
        // match changes made through the indicators.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem((loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuId = 0;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the ones sent by requestStoragePermissionThenSet; the sound is set only
        // when the permission was granted, using the stored track index.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return: an expanded list is expanded again and a
        // saved one is reloaded with the day limit.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio314932_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Records that a configuration-change instance is being retained before the superclass
        // builds it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate under the same name; they must stay in
        // step.
        super.onSaveInstanceState(outState);
        View view;

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows; otherwise no
        // scroll key is written and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // save the scroll position
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The play mode preference is reread on each start.
        playerType = PodcastPreferences.getPlayMode(this);

        // The bind uses the START action intent; bindRequested stays set until onStop so repeated
        // starts do not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start while not yet connected; its connection then
        // runs a new CacheSyncTask.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // register BroadcastReceiver to receive event messages broadcast
            // from AudioService
            IntentFilter filter = new IntentFilter("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.STATE_CHANGED");
            // The receivers are registered only while the activity is started and unregistered in
            // onStop, so broadcasts reach it only while visible.
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // register BroadcastReceiver to receive event messages broadcast
            // from SetRingtoneService
            IntentFilter filter = new IntentFilter("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.RINGTONE_SET");
            // Result broadcasts from setting a sound arrive at SetRingtoneReceiver.
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // register BroadcastReceiver to receive event messages broadcast
            // from PlaylistManager service
            IntentFilter filter = new IntentFilter("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314932.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // PLAYLIST_SAVED is listened for as well, though the receiver takes no action on it.
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314932.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314932.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects audioService is null and this only disables the seek bar;
        // the connection calls it again.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved when the screen stops, unless the manager is already saving.
        if (playlistExpandable && !Audio314932_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding also covers a bind still pending, since bindService was already called.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so updatePlayerUi looks them up again and rewrites the title on
        // the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int actionBarTextColor) {
        // -1 means no background swatch; the controls keep their color, but the text color is
        // still applied, with -1 there meaning the toolbar theme's color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(actionBarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout the base activity sets as content; onCreate expects it to contain
        // the recycler and controls stub.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar with its own icon when enabled, otherwise removed.
        if (showShareAction) {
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

        // The refresh item exists only for lists that need refreshing; a refresh requested before
        // the menu existed starts animating now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base activity's three-argument variant with the inflater, the menu and false.
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    private void updatePlayerUi() {
        // Looked up again each call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only while the service plays this list; for any other state
            // it is disabled and left unchanged.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when the cached view was cleared, so a status
                    // message already shown is not overwritten on each refresh.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // only keep updating if playing a track
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this list is playing; programmatic
                        // setProgress calls from updates are ignored. The time text still follows
                        // the drag.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // update appropriate toolbar button
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaybackState() {
        int listIndex;
        if (layoutManager != null) {
            // The first completely visible row is saved; NO_POSITION, as with an empty list, is
            // stored as 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // save list position and playback state
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if (prefsEd != null) {
                    prefsEd.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Playback state name and current index are stored beside the list row
                        // when a list exists.
                        prefsEd.putString("playerState", playlist.playbackState.name());
                        prefsEd.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEd.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        // The list itself is written by the manager service to the same JSON file loadPlaylist
        // reads.
        Intent intent = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314932.PlaylistManager.action.SAVE",
            null, this, Audio314932_PlaylistManager.class);
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME",
            "Audio314932_playlist.json");

        // hand the playlist to the manager through a static reference
        Audio314932_PlaylistManager.setCurrentPlaylist(playlist);

        // The static slot is filled before the intent is sent, so the manager finds the list when
        // it handles the SAVE action.
        startService(intent);
    }
}
