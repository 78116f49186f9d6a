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

/**
 * Receives clicks for the player buttons itself, and row clicks and row context menus through
 * PlaylistAdapter, which refreshPlaylistAdapter constructs with this activity passed three times
 * alongside the playlist and the row layout.
 */
public class Audio314914
        extends AndromoActivity 
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    private static boolean sRetainInstance = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Made lazily by showToast and then reused, so each new status message replaces the text of
     * the same toast object rather than creating another one.
     */
    private Toast statusToast = null;

    /**
     * Set true when the platform asks for retained non-configuration state and set back to false
     * in each onPause.
     */
    private boolean retainingConfig;

    //
    // UI members
    //

    protected RecyclerView recyclerView;
    /**
     * Used by savePlaybackState to read the first fully visible row and by refreshPlaylistAdapter
     * to scroll back to the saved row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh entry found in onCreateOptionsMenu; null before the menu exists and whenever
     * needRefreshAction caused the entry to be removed, in which case the refresh animation calls
     * only record or clear startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh animation requested while refreshMenuItem was still null; onCreateOptionsMenu
     * starts it later. It is saved across recreation so a request made just before a rotation is
     * not lost.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is expandable, which keeps the refresh entry in the options menu;
     * saved and restored with the instance state so a recreated activity keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Inflated by onCreateDialog for dialog 2 and refilled by onPrepareDialog each time that
     * dialog is shown; null until the dialog has been created once.
     */
    private View trackInfoView = null;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled. onCreate checks it
     * to pick a zero max age for the saved playlist, onPrepareDialog fills the dialog only while
     * it is set, and onSaveInstanceState reads the scroll offset only while it is set.
     */
    boolean showingTrackInfo = false;
    /**
     * These text fields are the dialog's content, written by showTrackInfo and saved in
     * onSaveInstanceState so a recreated activity can refill dialog 2 without fetching again. A
     * null or empty value hides the matching section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, captured from its scroll view in
     * onSaveInstanceState and reapplied after the description is set; zero for a freshly shown
     * dialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. Fetch callbacks compare their own item with this field
     * by identity, so clearing or replacing it causes an older result to be dropped.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a stream URL by differsFromLastHtml; a stream whose URL equals this value is shown
     * without fetched metadata. It survives recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * These three views are looked up lazily by their setters and cached. trackTitleView is also
     * nulled by playTrackAt and onStop, which makes the next updateSeekBar take the title from the
     * service again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * -1 means not yet resolved; onCreate then takes ThemeHelper.getDefaultThemeId.
     */
    int themeId = -1;
    /**
     * Both pending fields are -1 when no ringtone action is waiting. While one waits,
     * pendingRequestCode holds the request code 1, 2 or 3 and pendingTrackIndex holds the
     * playlist position.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a stop or a new
     * now-playing text clears the title.
     */
    private String statusText;
    /**
     * Found lazily by onCreate or updatePlayPauseButtons; after each update exactly one of the two
     * buttons is visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Looked up again on every updateSeekBar call and nulled in onStop, which also makes
     * progressUpdater stop rescheduling itself.
     */
    private SeekBar seekBar;

    //
    // Audio member variables
    //

    private Playlist playlist;

    /**
     * Obtained in audioServiceConnection. It is cleared only in onDestroy, not in onStop or on
     * disconnect, so code running after a restart can still use the earlier reference until the
     * new connection replaces it.
     */
    private AudioService audioService;
    private boolean serviceBound = false;     // Whether the activity is connected to audioService
    private boolean bindRequested = false;    // Whether the activity has already requested to bind to the service
    private boolean playlistExpandable;       // True if the playlist can be expanded by the playlist manager
    /**
     * When true, the first track is played once the service connects or the adapter is refreshed,
     * and the flag is then cleared. onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Registered in onStart only while null, and nulled after unregistering in onStop, so each
     * registration is paired with exactly one unregistration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheServiceConnection connects. The context menu cache actions call it directly
     * when it is present and otherwise send intents to AudioCacheService; CacheSyncTask does
     * nothing without it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set only when the cache connection completes and cleared in onStop and on disconnect;
     * onStart binds again whenever it is false.
     */
    private boolean cacheServiceBound;
    /**
     * These flags gate both the creation of the matching context menu entries and their handling
     * in onContextItemSelected; allowShareMenuItem governs the toolbar share action instead.
     */
    private boolean allowRingtoneMenu = true;
    private boolean allowNotificationMenu = true;
    private boolean allowAlarmMenu = true;
    private boolean allowShareMenu = true;
    private boolean allowShareMenuItem = true;
    /**
     * Created and started on every cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Like audioServiceReceiver, these two receivers are registered in onStart while null and
     * released and nulled in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Flipped by each progressBlinker tick; a tick shows the time view when it is true and hides
     * it when it is false.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper;
     * showTrackInfo and the fetch error paths post their dialog and toast work through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;
    /**
     * Background colour of the player controls, taken from the vibrant swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Active tint for the player icons and time texts; applyToolbarTheme may replace this starting
     * value with the toolbar theme's foreground colour or with a swatch colour.
     */
    private int toolbarThemeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while they are off; applyToolbarTheme derives it
     * from toolbarThemeColor.
     */
    private int shuffleRepeatTint = -536870913;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType podcastPreference = PlayerType.STREAM;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Recorded before delegating, so the flag is already set when the retained object is
        // handed over.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Audio activity helper functions

    private String getTrackDisplayName(AudioItem item)
    {
        // The result is the item's title plus, in parentheses, whichever of album, artist and
        // composer are non-empty, separated by commas; a remote item also gets its uri after a
        // space. For title "Song", album "A", no artist and composer "C", the text is "Song (A,
        // C)". The whole text is then passed through the listening_to format string.
        String result = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                result = item.title;
                String album = item.album;
                String artist = item.artist;
                String composer = item.composer;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasComposer = composer != null && composer.length() > 0;
                if (hasAlbum || hasArtist || hasComposer)
                {
                    result += " ("; // open paren
                    // Set after the first part is written, so a comma goes before every later part
                    // and never before the first one.
                    boolean needComma = false;
                    if (hasAlbum)
                    {
                        result += album;
                        needComma = true;
                    }
                    if (hasArtist)
                    {
                        if (needComma)
                        {
                            result += ", ";
                        }
                        result += artist;
                        needComma = true;
                    }
                    if (hasComposer)
                    {
                        if (needComma)
                        {
                            result += ", ";
                        }
                        result += composer;
                    }
                    result += ")";  // close paren
                }
                // Only reached when there is a title, so a remote item without a title does not
                // get its uri twice.
                if (item.isRemote())
                {
                    if (result.length() > 0)
                    {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                // Without a title the uri alone is used; with neither, an empty string goes into
                // the format.
                result = item.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound. The code
     * and position are stored first because both the rationale dialog and the permission result
     * arrive later and read them back from the pending fields. With the storage permission already
     * granted the action runs at once; otherwise an explanation is shown or the permission is
     * requested directly.
     */
    private void checkPermissionAndSetRingtone(int requestCode, int selectedPosition)
    {
        // Remember what the user is trying to do
        pendingRequestCode = requestCode;
        pendingTrackIndex = selectedPosition;
        // Only WRITE_EXTERNAL_STORAGE is checked here; the write-settings step has already been
        // passed by the caller, either onContextItemSelected or onActivityResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; the permission is requested
                // again once the user agrees.
                String msg = getString(R.string.file_save_permission_request);
                // Both buttons share this listener, so the switch on which tells OK from Cancel;
                // backing out of the dialog without a button reaches the cancel listener instead.
                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored request code. The result arrives in
                                        // onRequestPermissionsResult, which reads the position
                                        // from pendingTrackIndex.
                                        ActivityCompat.requestPermissions(Audio314914.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // User said no; don't do anything.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                // User said no; don't do anything.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // Execute the action right now
            switch (requestCode)
            {
                // Any other request code does nothing, but the pending fields are still cleared
                // below.
                case 1:
                    setRingtoneFromTrack(selectedPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(selectedPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(selectedPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset the pending actions since we're not "pending" anymore
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     * @param maxAgeMillis Maximum age of the saved playlist, in milliseconds.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // The manager learns what to load only from these extras: the playlist file name and the
        // maximum age in milliseconds that a saved copy may have. onCreate passes 0 while track
        // info is shown or restored and one day otherwise, which is 1000*60*60*24 = 86,400,000 ms;
        // onRestart always passes one day.
        Intent intent = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.action.LOAD",
                null,
                this,
                Audio314914_PlaylistManager.class);
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", "Audio314914_playlist.json");
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // Runs asynchronously; its results reach this activity only through the broadcasts
        // PlaylistManagerReceiver listens for.
        startService(intent);
    }

    // The steps showTrackInfo takes around the fields, for Audio314914_TrackInfoLoadedCallback and
    // Audio314914_TrackWithoutInfoRunnable: drop the fetch, open at the top.
    static void clearTrackInfo(Audio314914 audio)
    {
        // Nulling both makes any later fetch callback fail its identity check against
        // pendingInfoItem.
        audio.infoTask = null;
        audio.pendingInfoItem = null;
    }

    static void refreshTrackInfoFields(Audio314914 audio)
    {
        // A zero offset makes the next onPrepareDialog scroll the description back to the top.
        audio.trackInfoScrollY = 0;
    }

    static void resetTrackInfoView(Audio314914 audio)
    {
        // The view exists only after dialog 2 has been created once, hence the null check.
        if (audio.trackInfoView != null)
        {
            audio.trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * Called from the fetch listeners and the bad-stream path. The fields are cleared right away
     * so any other callback still in flight is ignored, and all dialog work is posted to the main
     * handler so it runs on the thread that owns the dialogs.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamMetadata metadata)
    {
        // Make sure we don't still have these variables set
        infoTask = null;
        pendingInfoItem = null;

        final Handler handler = mainHandler;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Closes the progress dialog before the info dialog appears; removeDialog also
                    // discards it, so the next showDialog(3) builds it anew.
                    removeDialog(3);
                    // Metadata is used only when present and not the shared empty instance, which
                    // the lastBadHtml path passes in to mean no metadata.
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        // Title
                        String stream = metadata.getStreamTitle();
                        // With a stream title the text becomes the item title, a blank line and
                        // the stream title; for title "Radio" and stream title "News" that is
                        // "Radio", two line separators, then "News".
                        if (stream.length() > 0)
                        {
                            trackInfoTitle = item.title
                                    + newline + newline
                                    + stream;
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Stream stats
                        String onlineStatus = metadata.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        // Five lines: online or offline, current and unique listeners, peak,
                        // maximum and bitrate; any non-zero status counts as online.
                        trackInfoShoutcast = onlineStatus + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        // Without metadata only the item title remains, and the empty statistics
                        // text hides that section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are never filled here, so onPrepareDialog hides those
                    // three sections for every track shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first call creates dialog 2 in onCreateDialog; every call runs
                    // onPrepareDialog, which reads the fields set above.
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Writes the mode into the activity's playlist, into the service's playlist and into shared
     * preferences, then updates the indicator. The activity's list is reshuffled at once; the
     * service's list is reshuffled only when its order differs from the activity's, so a list
     * shared by both, or one already in the same order, is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode newValue,
                                String messageText)
    {
        // There are several possible playlists and we need to update them all.
        if (playlist != null)
        {
            playlist.shuffleMode = newValue;
            if (newValue == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newValue;
            if (newValue == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newValue);
        // Save the new value so we can restore it
        SharedPreferences prefs = getSharedPreferences("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                // Stored as the enum name and turned back with valueOf in getShuffleMode, so a
                // stored name must stay a valid ShuffleMode constant.
                prefsEditor.putString("PLAYLIST_MODE", newValue.name());
                // commit writes synchronously, so the value is on disk before the indicator toast
                // appears.
                prefsEditor.commit();
            }
        }
        // Options menu choices pass null here and get no toast; indicator taps pass a message.
        if (messageText != null && messageText.length() > 0)
        {
            showToast(messageText);
        }
    }

    /**
     * SHUFFLE tints the icon with the active toolbar colour; SEQUENTIAL and any other value reset
     * the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int shuffleIconId = R.drawable.ic_shuffle_black_24dp;
            switch (shuffleMode)
            {
                default:
                    // fall through to "off"
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(shuffleIconId));
                    shuffleIndicator.setColorFilter(shuffleRepeatTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ALL_TRACKS the same icon in the active
     * tint, and ONE_TRACK the repeat-one icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newValue)
    {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int repeatOffIconId = R.drawable.ic_repeat_black_24dp;
            int repeatOneIconId = R.drawable.ic_repeat_one_black_24dp;
            // Update the play mode indicator
            switch (newValue)
            {
                default:
                    // fall through to "off"
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(repeatOffIconId));
                    indicator.setColorFilter(shuffleRepeatTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(repeatOffIconId));
                    indicator.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(repeatOneIconId));
                    indicator.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service is told through its own setter rather than by writing its
     * playlist's field; the activity's playlist, the indicator and shared preferences are then
     * updated the same way.
     */
    private void setRepeatMode(Playlist.RepeatMode newValue,
                               String messageText)
    {
        // Tell the service
        if (audioService != null)
        {
            audioService.setRepeatMode(newValue);
        }
        // Save in the playlist
        if (playlist != null)
        {
            playlist.repeatMode = newValue;
        }
        updateRepeatIndicator(newValue);
        // Save the new value so we can restore it
        SharedPreferences prefs = getSharedPreferences("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", newValue.name());
                prefsEditor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0)
        {
            showToast(messageText);
        }
    }

    // Really small utility dialog
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves OK and Cancel, so callers switch on the button id; the cancel
        // listener covers dismissal without a button.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only when the player is playing and the service holds this activity's
        // playlist; while another playlist plays, the play button stays visible here.
        boolean displayingPause = playing ? isPlayingThisPlaylist() : false;
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (displayingPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (displayingPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null url as well as for one equal to lastBadHtml, so a live stream
     * without a url also skips the metadata download.
     */
    private boolean differsFromLastHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    // Asks the user to allow writing system settings before setting the ringtone
    private void checkWriteSettingsAndSetRingtone(int requestCode, int selectedPosition)
    {
        // Remember what the user is trying to do
        pendingRequestCode = requestCode;
        // Stored before the dialog because the answer comes back through onActivityResult with
        // request code 50, which reads these fields to continue with the storage permission step.
        pendingTrackIndex = selectedPosition;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the write-settings screen for this app's own package
                                // rather than the general list of apps.
                                intent.setData(Uri.parse("package:com.SolviLin.Ringtones.Mobile.Legends.Offline"));
                                // Request code 50 is the only code onActivityResult handles
                                // itself.
                                Audio314914.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User said no; don't do anything.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // User said no; don't do anything.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showToast(String msg)
    {
        // Null and empty messages are ignored.
        if (msg != null && msg.length() > 0)
        {
            // Made once with empty text; the message is set on each use.
            if (statusToast == null)
            {
                statusToast = Toast.makeText(this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            // Must check again...just in case
            if (statusToast != null)
            {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }

    /**
     * A colour of -1 means no swatch colour: the active tint then comes from the foreground colour
     * of the toolbar theme attribute, and stays unchanged if that attribute is not set. The
     * inactive tint is derived from the active one through the same theme, or equals it when there
     * is no theme. Both tints are then applied to every player control present in the layout.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1)
        {
            int toolbarThemeId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                toolbarThemeColor = ThemeAttributes.getForegroundColor(ThemeAttributes.resolveTheme(this, toolbarThemeId));
            }
        }
        else
        {
            toolbarThemeColor = color;
        }
        // Default for a layout without a toolbar theme, making the shuffle and repeat indicators
        // use the same tint as the other controls.
        shuffleRepeatTint = toolbarThemeColor;
        int toolbarThemeId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            shuffleRepeatTint = ThemeAttributes.getInactiveColor(
                    ThemeAttributes.resolveTheme(this, toolbarThemeId),
                    toolbarThemeColor);
        }
        ImageView iv;
        iv = findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(toolbarThemeColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(toolbarThemeColor);
        }
        iv = findViewById(R.id.prev);
        if (iv != null)
        {
            iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null)
        {
            iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            iv.setColorFilter(shuffleRepeatTint, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            iv.setColorFilter(shuffleRepeatTint, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(toolbarThemeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid position, not a live
     * stream, and, for the ringtone type only, phone capability; each failure shows its own toast.
     * On success the work goes to SetRingtoneService with the item, the playlist's folder and the
     * type.
     */
    private void setRingtoneFromTrack(int position,
                                      int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    if (item.source.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else if (!isPhoneSupported() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Devices without telephony can still set notification and alarm sounds;
                        // only the ringtone type is refused.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else
                    {
                        // Set the ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.RINGTONE_TYPE", type);
                        // SetRingtoneReceiver is registered for this service's RINGTONE_SET and
                        // ERROR actions.
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Only the three RingtoneManager types map to names; every caller in this class passes one of
     * them, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String name;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void setTotalTimeText(String value)
    {
        // The view is looked up on first use and cached; a layout without it makes the call a
        // no-op.
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(value);
        }
    }

    /**
     * Moves the playlist cursor, then, when the adapter has an item at that position and the
     * service is known, hands the playlist to the service and sends its play action with the track
     * index. Without a service only the cursor moves. The item is read through the adapter, so
     * recyclerView must already exist, which onCreate ensures.
     */
    private void playTrackAt(int itemIndex)
    {
        if (playlist != null)
        {
            // Set the new position
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(itemIndex);
        }
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // The service starts from index 0 with autoplay off; the track to play is chosen by
            // the TRACK_INDEX extra instead.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.TRACK_INDEX",
                    itemIndex);
            // Start the service
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar take the title from the
            // service.
            trackTitleView = null;
            // A first play before the connection exists also binds, and the connection callback
            // then syncs the seek bar; when already bound the seek bar is synced right away.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String value)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(value);
        }
    }

    private void setTrackTitle(String value)
    {
        // Recorded before the view lookup so the text is kept, and later saved, even when the
        // layout has no title view.
        statusText = value;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(value);
        }
    }

    private static String getEventName()
    {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Andromo activity helper functions

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio314914_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Only code 50, the write-settings screen, is handled here. Its resultCode is not used: the
     * grant is read again with canWriteSettings, and if it is present the stored action continues
     * to the storage permission step, otherwise it is dropped. Every code is still passed to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id; play, pause and stop need a known service, while previous and next
     * fall back to moving the local cursor when the service is not on this playlist.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service gets this activity's playlist before each play, starting at the
                    // playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    String extra = "com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.TRACK_INDEX";
                    int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(extra, currentTrackIndex);
                    extra = "com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.PLAYER_TYPE";
                    // Player type 0 is the value used with every PLAYER_TYPE extra in this class.
                    intent.putExtra(extra, 0);
                    // Start the service
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Start the service
                    Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    // Start the service
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is on this playlist the service changes the track; otherwise
                // only the local cursor moves and the list is redrawn, with no playback started.
                if (isPlayingThisPlaylist())
                {
                    // Start the service
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        // Refresh screen
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    // Start the service
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        // Refresh screen
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // A two-way toggle based on the stored mode, with a toast naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
                // step.
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio314914_activity_title);
        //
        // Start: One-time player initialization
        //
        ViewStub musicControls = findViewById(R.id.music_controls);
        // The player controls come from a ViewStub; View.NO_ID keeps whatever id the inflated
        // layout declares instead of assigning a new one.
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Each control is wired only if the layout contains it; all of them report to onClick.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton musicShuffleButton = findViewById(R.id.indicator_shuffle);
        if (musicShuffleButton != null)
        {
            musicShuffleButton.setOnClickListener(this);
        }
        ImageButton musicRepeatButton = findViewById(R.id.indicator_repeat);
        if (musicRepeatButton != null)
        {
            musicRepeatButton.setOnClickListener(this);
        }

        // Unlike the controls, the list view is used without a null check, here and in the later
        // handlers.
        recyclerView = findViewById(R.id.recycler);
        // Optimize RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Later passed to ThemeHelper.getThemeName for the fallback share text.
        if (themeId == -1)
        {
            themeId = ThemeHelper.getDefaultThemeId(this);
        }
        //
        // End: One-time player initialization
        //
        boolean restoringTrackInfo;
        // Restores the track info fields, the title text and the refresh flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending track info request counts as showing track info
            restoringTrackInfo = pendingInfoItem != null ? true : showingTrackInfo;
            //
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            //
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        // Starts false on every creation, restored or not.
        pendingRefresh = false;
        // Set the playlist, launching the playlist manager if necessary.
        if (!Audio314914_PlaylistManager.isLoading(this))
        {
            // The manager is idle: an expandable playlist is loaded from its saved file, while a
            // fixed one is built on the spot and shown at once.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio314914_track_types,
                    R.array.Audio314914_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAgeMillis = 0L;
                if (!showingTrackInfo && !restoringTrackInfo)
                {
                    // One day, 86,400,000 ms; while track info is shown or being restored the max
                    // age stays 0.
                    maxAgeMillis = 1000*60*60*24;
                }
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Builds the playlist from the resource arrays with the stored shuffle and repeat
                // modes; no manager round trip or broadcast is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio314914/playlist_795394_647135_314914";
                expander = expander.addTracks(this,
                        R.array.Audio314914_track_files,
                        R.array.Audio314914_track_titles,
                        R.array.Audio314914_track_descriptions,
                        R.array.Audio314914_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // The playlist manager is busy.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio314914_track_types,
                        R.array.Audio314914_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh animation now, or once the menu exists, while an expansion is in
            // progress.
            if (Audio314914_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Add any initial ads to the list before the list items
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 asks for theme colours; a swatch colour may replace them later through
        // onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows the collected track info and dialog 3 is the progress dialog that accompanies
     * a fetch; both are managed dialogs, so their contents are filled in onPrepareDialog rather
     * than here.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog = null;

        switch(id)
        {
            case 2: // Track info dialog
            {
                // Inflated with a null parent because the dialog hosts the view; the reference is
                // kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag stops onSaveInstanceState from reading the
                                // scroll offset and onPrepareDialog from refilling the view.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder
                        .create()
                        ;
                break;
            }
            case 3: // Indeterminate progress dialog while fetching track info
            {
                // Cancelling cancels the fetch and clears pendingInfoItem, so a result that still
                // arrives fails the identity check; removing the dialog makes the next
                // showDialog(3) create a new one and start a new fetch in onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Kill any active AsyncTask
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(id);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon, or removed entirely when the
        // flag is off.
        if (allowShareMenuItem)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh action exists only for expandable playlists. An animation requested before
        // the menu existed (startProgressWhenReady) starts now that the item is available.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        // Any running fetch is cancelled and its item dropped so a late callback fails its
        // identity check, and the blinker stops toggling the time view.
        super.onDestroy();
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        // Only here is the service reference dropped; unbinding already happened in onStop.
        audioService = null;
        progressBlinker.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // The repeat entries need a playlist to count as handled; the shuffle entries work
            // without one.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                handled = true;
                break;
            case R.id.stop:
                // Start the service
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                handled = true;
                break;
            // The list position is saved before expanding, so refreshPlaylistAdapter can scroll
            // back to it when the new playlist arrives.
            case R.id.refresh:
                // Before doing this, save the current position
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
            {
                String msg = "";
                // With a service track the text is the listening_to form of the now-playing text,
                // skipped when that text is empty or equals no_track, followed by the uri of a
                // remote item. Without one, the playlist's current item is described by
                // getTrackDisplayName. The theme name is the last fallback.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (msg.length() > 0)
                        {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // There is no service so use playlist
                    msg = getTrackDisplayName(playlist.getCurrentItem());
                }
                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }

        // Unhandled items, and any case that left handled false, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // List position and playback state are written on every pause, so they are kept even if
        // the activity is killed afterwards.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Case 2 fills the info dialog from the trackInfo fields, showing each section's heading, rule
     * and text only when its value is non-empty. Case 3 starts the fetch for pendingInfoItem; this
     * runs on every showDialog(3), while onCreateDialog runs only once per dialog instance.
     */
    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // Only filled while the info is meant to be shown and the view has been inflated.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleView.setText(trackInfoTitle);
                        }
                        else
                        {
                            // A missing or empty title shows the track_has_no_title text.
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // The artist, album, year, statistics and description sections follow the same
                    // pattern; hidden sections use GONE so they take no space.
                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistRule = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistLabel != null)
                        {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistRule != null)
                        {
                            artistRule.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistLabel != null)
                        {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistRule != null)
                        {
                            artistRule.setVisibility(View.GONE);
                        }
                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumRule = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumLabel != null)
                        {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumRule != null)
                        {
                            albumRule.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumLabel != null)
                        {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumRule != null)
                        {
                            albumRule.setVisibility(View.GONE);
                        }
                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearRule = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearLabel != null)
                        {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearRule != null)
                        {
                            yearRule.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearLabel != null)
                        {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearRule != null)
                        {
                            yearRule.setVisibility(View.GONE);
                        }
                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastLabel != null)
                        {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastRule != null)
                        {
                            shoutcastRule.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastLabel != null)
                        {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastRule != null)
                        {
                            shoutcastRule.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionLabel != null)
                        {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionRule != null)
                        {
                            descriptionRule.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // Only the description branch restores the scroll, posted so it runs
                            // after the new text has been laid out; trackInfoScrollY is 0 for a
                            // new dialog, which scrolls to the top.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Just return it to where it was
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionLabel != null)
                        {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (descriptionRule != null)
                        {
                            descriptionRule.setVisibility(View.GONE);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3:
            {
                // A live stream gets a Downloader unless differsFromLastHtml rules it out, in
                // which case empty metadata is shown at once; a local asset gets an AssetInfoTask
                // on an opened asset descriptor; anything else gets a StreamMetadataTask on its
                // uri.
                final AudioItem item = pendingInfoItem;
                if (item != null)
                {
                    if (item.source.isLiveStream())
                    {
                        // It is a stream.
                        if (differsFromLastHtml(item.uri))
                        {
                            final AudioItem asyncInfoItem = item;
                            pendingInfoItem = asyncInfoItem;
                            // Pass a listener back to the main thread
                            TrackInfoTask.TrackInfoListener streamMetadataObserver = new TrackInfoTask.TrackInfoListener()
                            {
                                @Override
                                public void onTrackInfoReceived(StreamMetadata stream)
                                {
                                    // If this is indeed our item, go back to the
                                    // UI thread and do the work!
                                    if (asyncInfoItem == pendingInfoItem)
                                    {
                                        showTrackInfo(asyncInfoItem, stream);
                                    }
                                    removeDialog(3);
                                }
                            };
                            // Stored in infoTask before execute so a cancel can reach it.
                            Downloader metadataTask = new Downloader(streamMetadataObserver);
                            infoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                        else
                        {
                            // Tagged as bad. Use the alternate to show something.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingInfoItem = item;
                        final AudioItem asyncInfoItem = item;
                        // Pass a listener back to the main thread
                        TrackInfoTask.TrackInfoListener streamMetadataObserver = new TrackInfoTask.TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfoReceived(StreamMetadata stream)
                            {
                                // If this is indeed our item, go back to the
                                // UI thread and do the work!
                                if (asyncInfoItem == pendingInfoItem)
                                {
                                    showTrackInfo(asyncInfoItem, stream);
                                }
                                removeDialog(3);
                            }
                        };
                        if (item.isAsset())
                        {
                            // It is a local asset.
                            AssetInfoTask assetTask = new AssetInfoTask(streamMetadataObserver);
                            infoTask = assetTask;
                            try
                            {
                                String path = item.uri;
                                // Assets live under the playlist folder when one is set; folder
                                // "music" and uri "a.mp3" open "music/a.mp3", while a null or
                                // empty folder leaves the uri unchanged.
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder))
                                {
                                    path = audioFolder + "/" + path;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor, which leads to the error path below.
                                AssetFileDescriptor descriptor = getAssets().openFd(path);
                                assetTask.execute(descriptor);
                            }
                            catch (IOException e)
                            {
                                // On failure the pending state is cleared, and the progress dialog
                                // removal and the error toast are posted to the main handler.
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            Toast.makeText(Audio314914.this,
                                                    getString(R.string.error_could_not_get_selected_item),
                                                    Toast.LENGTH_LONG
                                            ).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // It is an http resource.
                            StreamMetadataTask headerInfoTask = new StreamMetadataTask(streamMetadataObserver);
                            infoTask = headerInfoTask;
                            headerInfoTask.execute(item.uri);
                        }
                    }
                }
                else if (mainHandler != null)
                {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed with an error toast.
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio314914.this,
                                    getString(R.string.error_could_not_get_selected_item),
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry matching the stored shuffle mode, then the one matching the
        // stored repeat mode, before each display of the menu.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                MenuItem selectedItem = shuffleMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int subId = 0;
                switch (mode)
                {
                    case OFF:
                        subId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subId = R.id.repeat_mode_all;
                        break;
                    default:
                        // should never happen
                        subId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = repeatMenu.findItem(subId);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from checkPermissionAndSetRingtone, and the playlist position
     * was stored in pendingTrackIndex. A denial or an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes passed to the superclass, so no stored
        // action is left behind.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed here: status EXPANDED starts a new expansion,
        // and SAVED loads the file with a one-day max age; other statuses leave the list as it is.
        if (playlistExpandable)
        {
            AdManager.resume();
            // See what the manager is doing.
            PlaylistStatus status = Audio314914_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Written only when a fetch is pending; otherwise the key is absent and onCreate reads
        // null for it.
        if (pendingInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        podcastPreference = PodcastPreferences.getPlayMode(this);
        // Binds at most once per start: bindRequested covers a bind still waiting for its
        // connection, and onStop clears both flags.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.SolviLin.Ringtones.Mobile.Legends.Offline.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            // Bound again on each start, since onStop unbinds it and clears the flag.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            // Each of these actions is acted on only while the service holds this activity's
            // playlist; the receiver checks that first.
            IntentFilter filter = new IntentFilter("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.STATE_CHANGED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            // Registered for the ringtone service's result actions.
            IntentFilter setFilter = new IntentFilter("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.RINGTONE_SET");
            setFilter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.ERROR");
            setFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, setFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            // Manager results for this playlist, including those of the loads and expansions
            // started by onCreate, onRestart and the refresh action.
            IntentFilter filter = new IntentFilter("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // audioService survives onStop, so after a restart the seek bar is synced with the earlier
        // reference before the new connection arrives; on a first start the bar is disabled.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is handed to the manager for saving unless a save is already running.
        if (playlistExpandable)
        {
            if (!Audio314914_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }
        // Cancelled before the services are unbound; the task checks for cancellation between
        // tracks.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService is needed for a requested bind as well as a completed one, hence both
        // flags.
        if (serviceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Release views. They will be looked up again on start.
        trackTitleView = null;
        // A null seek bar also stops progressUpdater from rescheduling; both views are found again
        // on the next start.
        seekBar = null;
        // Turn this off
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor,
                                        int lightVibrantColor)
    {
        // -1 means the swatch has no vibrant colour, leaving the player background as it was; the
        // light colour is passed on, where -1 means theme colours.
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;
            LinearLayout playerLayout = findViewById(R.id.music_controls);
            if (playerLayout != null)
            {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(lightVibrantColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        /**
         * This is running on the UI thread
         * @param className
         * @param binder
         */
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            // The binder is a ServiceBinder whose serviceReference yields the service object,
            // which the activity then calls directly.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service makes the time display start blinking at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (progressBlinker != null)
                {
                    progressBlinker.start();
                }
            }
            // If the service already holds the same playlist, its copy replaces the activity's so
            // both share one object; if it holds none, it gets the activity's; a different
            // non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist other = audioService.getPlaylist();
                if (other != null && other.size() != 0)
                {
                    if (playlist.isSameAs(other))
                    {
                        // Use the service's copy of the playlist
                        playlist = other;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(other);
                        }
                    }
                }
                else
                {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (pendingRefresh)
                {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // The indicators reflect the stored modes, not the service's own.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        /**
         * This is running on the UI thread
         * @param className
         */
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Blinks the current time display while playback is paused.
     */
    private BlinkTimer progressBlinker= new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the time view between visible and invisible; nothing happens before
            // the view has been looked up.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True only when the service is connected and Playlist.isSameAs matches its playlist with this
     * one. This gates the broadcast handling and the play/pause display.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored name wins: with nothing stored the default name gives OFF, so the playlist
        // and service fallbacks are reached only if getSharedPreferences returns null. A stored
        // name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException. For
        // a stored "ONE_TRACK" the result is ONE_TRACK.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode, under the key "PLAYLIST_MODE" and defaulting to SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaybackState()
    {
        // Stored in this activity's own preferences from getPreferences, separate from the shared
        // mode preferences. NO_POSITION, which is -1, becomes 0 so restoring scrolls to the top.
        // Playback state and current index are added only when there is a playlist.
        if (layoutManager != null)
        {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION)
            {
                listPosition = 0;
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null)
            {
                SharedPreferences.Editor prefsEditor = pref.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", listPosition);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // Commit the edits!
                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        // Before Android M there is no write-settings grant to check, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean isPhoneSupported()
    {
        // A missing TelephonyManager counts as a phone, so only a device reporting PHONE_TYPE_NONE
        // is refused.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Devices without phone service (e.g. tablets) report PHONE_TYPE_NONE
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Keeps the service playlist in step with a newly loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service playlist the new one is handed over directly. If the service's list is
        // neither sameAs the activity's old list nor isSameAs the new one, the method returns
        // without touching the service. If it matches only the new one, its position is carried
        // over. In the other cases the service's playback state is copied into the new list before
        // it is handed over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.prepare();
                if (!current.sameAs(playlist))
                {
                    if (!current.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // For example, if the service is at index 3 but newPlaylist holds that item at
                    // 5, sameTrack fails for index 3, indexOf returns 5 and newPlaylist's current
                    // index becomes 5.
                    int index = current.getCurrentIndex();
                    // The service's own index is trusted only while it points at the item the
                    // service is playing in newPlaylist too. Otherwise the item is searched for in
                    // newPlaylist, first as an item and then by filename. -1 or any other invalid
                    // index leaves newPlaylist's current index unchanged.
                    if (index == -1 || !AudioItem.sameTrack(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied even when the service holds this very list, so the new list reflects the
                // service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            // startIndex is reset with every hand-over made here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reacts to the service's state, position, now-playing text and error broadcasts, but only
     * while the service holds this activity's playlist; all other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Only care if this player is rendering the current playlist
            if (isPlayingThisPlaylist())
            {
                if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.STATE");
                    intent.getIntExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.PLAYER_TYPE", 0);
                    // The state extra holds a PlaybackState name, turned back into the constant
                    // with valueOf.
                    switch (AudioService.PlaybackState.valueOf(stateString))
                    {
                        case Playing:
                            // Syncing the seek bar also schedules progressUpdater while the
                            // service plays.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null)
                            {
                                // The blinker is stopped and the time view forced visible, so it
                                // is not left hidden by the last blink.
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null)
                            {
                                progressBlinker.start();
                            }
                            break;
                        case Stopped:
                        {
                            // A stop resets the seek bar and time to zero and clears the title
                            // unless it shows the no_track text.
                            if (seekBar == null)
                            {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Reset some indicators to defaults
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Preparing:
                            // A preparing track already counts as playing for the buttons, and its
                            // title comes from the service.
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list, so rows are rebound with the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates are applied only while the seek bar is held; onStop nulls
                    // it.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlaying = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no_track string; a non-empty one is
                    // blanked while the service is stopped and the title is not already no_track.
                    if (nowPlaying != null && nowPlaying.length() != 0)
                    {
                        // While stopped, discard the text unless the "No Track" indicator is showing
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    }
                    else
                    {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                }
                else if (!"com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.ERROR".equals(action))
                {
                    // The combined condition holds only for the ERROR action, so a TRACK_CHANGED
                    // broadcast matches no branch. A null message leaves the title unchanged.
                    String errorText = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.ERROR_MESSAGE");
                    if (errorText != null)
                    {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /**
     * Asks the playlist manager to expand the playlist in the background.
     */
    private void expandPlaylist()
    {
        // The intent uses the application context. The manager receives a freshly built playlist
        // descriptor through the static setCurrentPlaylist slot, the resource array ids and file
        // name as extras, and a request to save after expanding. PlaylistManagerReceiver handles
        // the PLAYLIST_EXPANDED broadcast by reading that slot back.
        Intent intent = new Intent(
                "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio314914_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio314914/playlist_795394_647135_314914";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Use the current modes obtained from the preferences or the previous playlist.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // Placed in the slot before the service is started; the intent itself carries only
        // resource ids and a file name.
        Audio314914_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio314914_track_files);
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio314914_track_titles);
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio314914_track_descriptions);
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio314914_track_types);
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", "Audio314914_playlist.json");
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Tell the user we're working on it
        startRefreshAnimation();
    }

    private void refreshPlaylistAdapter()
    {
        // Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to
        // the list position saved by savePlaybackState.
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio314914));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore the list position
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null)
            {
                int visibleLine = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                      layoutManager.scrollToPosition(visibleLine);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so the first track plays when the service is stopped,
                // or when it is paused on a different playlist; a service paused on this playlist
                // is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Synchronizes the seek bar and player buttons with the current state of the service.
     */
    private void updateSeekBar()
    {
        // Re-finds the seek bar, then enables it only while the service plays this playlist: it
        // sets the maximum to the duration, shows position and length with -1 shown as 0:00,
        // schedules progressUpdater one second later if playing, installs the seek listener and
        // updates the buttons. Otherwise the bar is disabled.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The service has a current track.
                    seekBar.setMax(audioService.getDuration());
                    // The title is pulled from the service only after playTrackAt or onStop
                    // dropped the cached view.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int length = audioService.getDuration();
                    if (length != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(length));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    // Start the Runnable that advances the slider.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // Set up the seek bar thumb tracking
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only on this playlist; the time text follows
                        // the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            // Command the service to change the playback position.
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // No action
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // No action
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist()
    {
        // Hands the playlist to the manager through the static slot, with the file name, to be
        // written in the background.
        Intent intent = new Intent(
                "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.action.SAVE",
                null,
                this,
                Audio314914_PlaylistManager.class
        );
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", "Audio314914_playlist.json");
        Audio314914_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the progress indicator animation.
     */
    private void startRefreshAnimation()
    {
        // Before the menu exists, startProgressWhenReady records the request and onCreateOptionsMenu
        // starts the animation later.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false; // so we don't do it again
        }
        else
        {
            startProgressWhenReady = true; // so we'll do it again next onCreateOptionsMenu()
        }
    }

    /**
     * Stops the progress indicator animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also drops any deferred request, so a later onCreateOptionsMenu does not restart the
        // animation.
        startProgressWhenReady = false;
    }

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions are ignored; any other position is played at once through
        // playTrackAt.
        if (position >= 0)
        {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // The group id carries the action and the item id the playlist position: groups 1, 2 and 3
        // match the ringtone request codes, 4 is share and 6 is track info. Entries are added only
        // for a valid position; the info entry also needs a non-null item and the ringtone entry a
        // phone-capable device.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtoneMenu && isPhoneSupported())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationMenu)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmMenu)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShareMenu)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        // The item id is the playlist position set in onCreateTrackContextMenu.
        int index = item.getItemId();
        // -1 is not a position, so such items go straight to the superclass.
        if (index != -1)
        {
            // Groups 1 to 3 first need the write-settings grant, then the storage permission; both
            // paths end in setRingtoneFromTrack.
            switch (item.getGroupId())
            {
                case 1:
                    if (allowRingtoneMenu)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionAndSetRingtone(1, index);
                        }
                        else
                        {
                            checkWriteSettingsAndSetRingtone(1, index);
                        }
                    }
                    break;
                case 2:
                    if (allowNotificationMenu)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionAndSetRingtone(2, index);
                        }
                        else
                        {
                            checkWriteSettingsAndSetRingtone(2, index);
                        }
                    }
                    break;
                case 3:
                    if (allowAlarmMenu)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionAndSetRingtone(3, index);
                        }
                        else
                        {
                            checkWriteSettingsAndSetRingtone(3, index);
                        }
                    }
                    break;
                case 4:
                    if (allowShareMenu)
                    {
                        // Shares the text from getTrackDisplayName for the chosen row, with the
                        // theme name as fallback.
                        Intent sendIntent = null;
                        String msg = "";
                        AudioItem selectedItem = null;
                        if (playlist != null)
                        {
                            selectedItem = playlist.getItem(index);
                            if (selectedItem != null)
                            {
                                msg = getTrackDisplayName(selectedItem);
                                if (msg.length() == 0)
                                {
                                    msg = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            selectedItem.source.isLiveStream();
                            // Setting pendingInfoItem before showDialog(3) is what tells
                            // onPrepareDialog which item to fetch.
                            pendingInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        // Groups 11 and 12 queue a download of a cacheable, non-stream item, with
                        // the AUTOPLAY extra true and false respectively, using the bound cache
                        // service or, without it, a DOWNLOAD intent.
                        if (selectedItem != null && selectedItem.isCacheable())
                        {
                            if (!selectedItem.source.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(selectedItem.uri, false, true);
                                }
                                else
                                {
                                    Intent intent = new Intent(
                                            "com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            // else Can't download a live streaming channel
                        }
                    }
                    break;
                case 12:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isCacheable())
                        {
                            if (!selectedItem.source.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(selectedItem.uri, false, false);
                                }
                                else
                                {
                                    Intent intent = new Intent(
                                            "com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                            // else live streaming channel
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                    // fall through to 15
                case 15: // Play menu item
                    // Groups 14 and 15 both play the row.
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    if (audioService != null && playlist != null)
                    {
                        // Pause and stop act only on the row that is current in the playlist the
                        // service is playing.
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null)
                    {
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                    break;
                case 18: // Mark as not listened to yet
                    // Resets the stored progress of the row to 0, and for the playing current row
                    // also seeks to 0. The list is redrawn only when something changed.
                    if (audioService != null && playlist != null)
                    {
                        boolean dirty = false;
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            dirty = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            dirty = true;
                        }
                        if (dirty)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete (from cache)
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            // Deletion uses the bound service when present and a DELETE intent
                            // otherwise.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteFile(selectedItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        // Every group handled above returns true, even when its preconditions failed and nothing
        // happened.
        return handled;
    }

    private Runnable progressUpdater = new Runnable()
    {
        // Reschedules itself every 1000 ms while the service is playing; it stops when playback
        // stops, when the service is gone or when onStop nulls the seek bar.
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Try again in another second
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        /**
         * This is running on the UI thread
         * @param className
         * @param binder
         */
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            // Each connection asks the service for this screen's cache file and starts a new sync
            // task over the playlist.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Audio314914_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads everything through this reference, so it is set before execute.
            cacheSyncTask.activity = Audio314914.this;
            cacheSyncTask.execute();
        }

        /**
         * This is running on the UI thread
         * @param className
         */
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();
            // Neither result is shown to the user
            if (!"com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Loaded and expanded results follow the same steps: take the manager's current playlist,
     * reapply the stored modes, sync the service, refresh the list and the indicators. A load is
     * also saved again and the seek bar and blinker synced, while an expansion stops the refresh
     * animation. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING stops
     * the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the service is updated only when it
                // exists and holds either no playlist or one matching the activity's old list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio314914_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    // The stored modes override whatever modes the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // updateService is true only with a non-null service, so this call never
                    // reaches a missing service.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (progressBlinker != null)
                        {
                            progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio314914_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stopped even when no playlist came back.
                stopRefreshAnimation();
            }
            else if (!"com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314914.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only the ERROR action reaches here, so a PLAYLIST_SAVED broadcast is ignored; of
                // the statuses, only ERROR_EXPANDING has an effect.
                String statusString = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
        }
    }

    /**
     * Runs doInBackground off the main thread over the activity's playlist and cache service.
     * Flagged entries whose file check fails lose their flag, queued entries are downloaded when
     * downloads are allowed, and play states are set from the service for the current item and
     * reset to STOPPED for the others. The result tells whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheServiceConnection before execute; doInBackground dereferences it without a
         * check.
         */
        Audio314914 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean dirty = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean onWifi = NetworkState.isWifi();
                boolean isActive = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    AudioItem currentItem;
                    // When the service plays another playlist, AudioItem.empty() is only a
                    // placeholder, because each use of isCurrentItem is combined with
                    // containsCurrentItem.
                    boolean containsCurrentItem = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (containsCurrentItem)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked before each track, so the cancel in onStop ends the
                    // loop between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem selectedItem = activity.playlist.getItem(i);
                        if (selectedItem != null)
                        {
                            String uri = selectedItem.uri;
                            boolean isCurrentItem = selectedItem.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged)
                                {
                                    boolean fileExists = onWifi && uri != null && uri.length() > 0 && activity.audioCacheService != null
                                            && (new File(activity.audioCacheService.getPath(uri))).exists();
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setFlag(uri, false);
                                        dirty = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Only queued, cacheable, non-stream items are started, and only
                                // when NetworkState allows downloads.
                                if (isActive && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // Start the download for pending items that aren't live streams
                                    if (selectedItem.isCacheable() && !selectedItem.source.isLiveStream())
                                    {
                                        activity.audioCacheService.download(selectedItem.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A leftover PLAYING or STREAMING state on a row that is not
                                    // the service's current item is reset to STOPPED.
                                    if (!containsCurrentItem || !isCurrentItem)
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The current item's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (containsCurrentItem && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the flag check runs.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem selectedItem = activity.playlist.getItem(i);
                        if (selectedItem != null)
                        {
                            String uri = selectedItem.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged)
                                {
                                    boolean fileExists = onWifi && uri != null && uri.length() > 0 && activity.audioCacheService != null
                                            && (new File(activity.audioCacheService.getPath(uri))).exists();
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setFlag(uri, false);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(dirty);
        }

        @Override
        protected void onCancelled() { }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean dirty = (Boolean)result;
            // The list is redrawn only when the task was not cancelled and changed something;
            // onPostExecute runs on the main thread, where the adapter may be touched.
            if (!isCancelled() && dirty && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
