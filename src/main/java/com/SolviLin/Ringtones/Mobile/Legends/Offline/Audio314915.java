/*
 * Hosts a fixed audio playlist screen that drives a bound playback service and a bound cache
 * service, and lets a row be set as ringtone, notification or alarm sound. onCreate either builds
 * the playlist from resource arrays or asks the playlist manager service to load or expand it, and
 * PlaylistManagerReceiver installs the result, syncs it into the playback service and refreshes
 * the list. onStart binds both services and registers three receivers; onStop saves, unbinds and
 * unregisters them, so they live only between those calls. Shuffle and repeat modes are stored in
 * shared preferences and copied into the local and service playlists. Track info runs from the
 * context menu through a progress dialog whose preparation starts a fetch task, then showTrackInfo
 * opens the info dialog.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio314915 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	private static boolean firstRun = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable passes it this activity and
	 * the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private boolean shareMenuEnabled = true;
	/**
	 * True while the track info dialog is up. showTrackInfo sets it, the dialog's OK and cancel
	 * clear it, and it survives recreation through the saved bundle, where onCreate uses it to
	 * pick a zero max age for the playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * trackInfoTitle through trackInfoDescription hold the text the info dialog shows.
	 * showTrackInfo fills them, onCreate restores them, and onPrepareDialog hides any section
	 * whose text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset, so both need the dialog to have been created first.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the description area, saved while the dialog shows and replayed by a
	 * posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private boolean notificationEnabled = true;
	private String statusText;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean ringtoneEnabled = true;
	/**
	 * bindRequested turns true as soon as bindService is called, serviceBound only once the
	 * connection arrives. onStop unbinds when either is set, so a bind still waiting to connect is
	 * released too, and onStart skips binding again while a request is outstanding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Set by cacheServiceConnection and cleared in onStop after unbinding; onStart binds the cache
	 * service only while this is false.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private int toolbarColor;
	/**
	 * The row whose info is being fetched. Non-null means a fetch is in progress: it is saved as a
	 * parcelable so a recreated activity reopens the progress dialog, and onPrepareDialog shows an
	 * error toast when it is null.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch, kept so the progress dialog's cancel and onDestroy can stop it;
	 * showTrackInfo clears it on completion.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile, and compared by hasTrackChanged with a live stream's uri; an equal uri makes
	 * onPrepareDialog skip the download and show empty metadata.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or adapter refresh starts track 0 and clears the
	 * flag.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, null until onCreateOptionsMenu runs or when refresh is removed from
	 * the menu; showRefreshAction falls back to progressPending while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress display requested before the menu existed; onCreateOptionsMenu replays
	 * it and the flag is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh item stays in the options menu; set for expandable playlists and saved
	 * in the bundle.
	 */
	private boolean refreshAction;
	private Playlist playlist;
	/**
	 * pendingType and pendingItemIndex carry one ringtone request across the confirm dialog, the
	 * system settings screen and the permission callback. -1 in either means nothing is pending,
	 * and every exit path resets both to -1.
	 */
	private int pendingType = -1;
	private int pendingItemIndex = -1;
	private CacheSession cacheSession;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused by showToast, its text replaced on each call.
	 */
	private Toast toast = null;
	/**
	 * -1 until onCreate resolves the default theme; the share fallback text is built from its
	 * theme name.
	 */
	int themeId = -1;
	private boolean blinkVisible = false;
	/**
	 * Created with no looper argument while the activity is constructed on the main thread, so
	 * runnables posted from fetch callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;

	/**
	 * Used by CacheSyncTask from a background thread, hence the activity is passed in. Returns
	 * false when the cache service is not bound or the uri is null or empty; otherwise it checks
	 * whether the file at the path the cache service maps the uri to exists.
	 */
	private static boolean fileExists(Audio314915 parent, String uri) {
		boolean exists = false;
		AudioCacheService service = parent.audioCacheService;
		if ((service != null) && (uri != null) && (uri.length() > 0)) {
			File file = new File(parent.audioCacheService.getPath(uri));
			exists = file.exists();
		}
		return exists;
	}

	/**
	 * type is one of the RINGTONE_TYPE_* codes 1 to 3, which also serves as the permission request
	 * code so onRequestPermissionsResult can tell the kinds apart. The request is stored in
	 * pendingType and pendingItemIndex before any dialog, because the dialog and permission
	 * callbacks arrive later and read it back.
	 */
	private void requestRingtoneWithPermission(int type, int itemIndex) {
		final int ringtoneType;
		pendingType = type;
		pendingItemIndex = itemIndex;

		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		int hasWritePermission;
		hasWritePermission = ContextCompat.checkSelfPermission(Audio314915.this, permission);
		// Without write-storage permission, a rationale dialog is shown first when the platform
		// asks for one, and its OK asks for the permission; otherwise the permission is requested
		// at once. Either way the ringtone is set later from onRequestPermissionsResult.
		if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Audio314915.this, permission);
			if (showRationale) {
				final String message;
				message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio314915.this,
									new String[]{ permission }, pendingType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Audio314915.this, new String[]{ permission }, type);
			}
		} else {
			// With the permission already held, the activity's code is mapped to the
			// RingtoneManager constant before calling setRingtone, e.g. RINGTONE_TYPE_ALARM (3)
			// becomes RingtoneManager.TYPE_ALARM; an unknown code sets nothing but still clears
			// the pending request.
			switch (type) {
			case RINGTONE_TYPE_RINGTONE:
				ringtoneType = RingtoneManager.TYPE_RINGTONE;
				setRingtone(itemIndex, ringtoneType);
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
				setRingtone(itemIndex, ringtoneType);
				break;
			case RINGTONE_TYPE_ALARM:
				ringtoneType = RingtoneManager.TYPE_ALARM;
				setRingtone(itemIndex, ringtoneType);
				break;
			default:
				break;
			}
			pendingType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Sends LOAD to the playlist manager service with the playlist file name and maxAge in
	 * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * which PlaylistManagerReceiver turns into installing the playlist or expanding it.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent =
				new Intent(LOAD_PLAYLIST_ACTION, null, this, Audio314915_PlaylistManager.class);
		intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAge);
		startService(intent);
	}

	/**
	 * Receives a fetch result for item. The task and pending item are cleared first, so a later
	 * cancel or state save no longer sees a fetch, then the dialog work is posted to the UI thread
	 * handler.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

					// Real metadata appends the stream title after a blank line, e.g. title "A"
					// and stream title "B" give "A", two line separators, then "B". The status
					// block says online for any nonzero status, followed by listener counts and
					// bitrate on separate lines.
					if ((metadata != null) && (metadata != StreamMetadata.empty())) {
						String eol = System.getProperty("line.separator");
						if (metadata.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol + metadata.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}

						String shoutcast = "";
						shoutcast += ((metadata.status != 0)
								? getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) + eol;
						shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners,
								metadata.uniqueListeners) + eol;
						shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol;
						shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol;
						shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
						trackInfoShoutcast = shoutcast;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Reset so the new dialog opens at the top instead of replaying the previous
					// description's scroll.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					hasTrackChanged(item.uri);
				}
			});
		}
	}

	// The steps showTrackInfo takes around the fields, for Audio314915_TrackInfoLoadedCallback and
	// Audio314915_TrackWithoutInfoRunnable: drop the fetch, open at the top.
	static void clearTrackInfo(Audio314915 audio) {
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
	}

	/**
	 * Only the stored offset is zeroed; the view itself is scrolled by resetTrackInfoView.
	 */
	static void refreshTrackInfoFields(Audio314915 audio) {
		audio.trackInfoScrollY = 0;
	}

	static void resetTrackInfoView(Audio314915 audio) {
		// trackInfoView is null until the info dialog has been created once.
		if (audio.trackInfoView != null) {
			audio.trackInfoView.scrollTo(0, 0);
		}
	}

	/**
	 * Applies the mode to the local playlist, shuffling it on SHUFFLE, then to the service's
	 * playlist. The service copy is shuffled only when there is no local playlist or hasSameOrder
	 * reports a different order, so when both already agree the order just made locally is kept.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean isDifferent = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (isDifferent) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Stored with commit, a synchronous write, so getShuffleMode reads the new value right
		// away; the options menu passes null text and so shows no toast.
		SharedPreferences prefs =
				getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
				prefsEdit.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE only re-tints the current drawable with the active color; every other mode resets
	 * the shuffle icon and tints it with the inactive secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton view = findViewById(R.id.indicator_shuffle);
		if (view != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				Drawable drawableSeq = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				view.setImageDrawable(drawableSeq);
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				Drawable drawableDefault = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				view.setImageDrawable(drawableDefault);
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF and unknown modes use the plain repeat icon in the inactive color, ONE_TRACK the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in primaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
			case OFF:
				Drawable drawableOff = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				view.setImageDrawable(drawableOff);
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				Drawable drawableOne = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
				view.setImageDrawable(drawableOne);
				view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				Drawable drawableAll = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				view.setImageDrawable(drawableAll);
				int color = ThemeAttributes.resolveColor(this, R.attr.colorPrimary);
				view.setColorFilter(color);
				view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				Drawable drawableDefault = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				view.setImageDrawable(drawableDefault);
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Order matters: the service and local playlist change first, then the indicator, then the
	 * stored preference that getRepeatMode reads, and last the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs =
				getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(PREFS_REPEAT_MODE, repeatMode.name());
				prefsEdit.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; back or outside
	 * touch reaches only the cancel listener, so callers reset pending state in both.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * The pause button shows only when isPlaying is true and the service holds this playlist;
	 * otherwise play shows. Buttons are looked up lazily because onCreate may run before they
	 * exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean visible = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null url that differs from lastBadHtml; a null url gives false.
	 */
	private boolean hasTrackChanged(String url) {
		return ((url != null) && !url.equals(lastBadHtml));
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * Asks for the system write-settings permission through the settings screen for this app's
	 * package uri. The result arrives in onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which
	 * resumes the stored request.
	 */
	private void requestSettingsPermission(int type, int itemIndex) {
		pendingType = type;
		pendingItemIndex = itemIndex;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					String pkg = "package:com.SolviLin.Ringtones.Mobile.Legends.Offline";
					intent.setData(Uri.parse(pkg));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	// Keeps the service's playlist in step with a newly loaded or expanded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a bound service or a new playlist. When the service holds no
		// playlist, the new one is handed over directly without state copying.
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service still holds the local playlist, the index is left as is. If it
				// holds a playlist that is neither that nor the new one, it is playing something
				// else and is left untouched.
				if (!servicePlaylist.sameAs(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is reused only while it points at the item being played
					// in the new playlist too. Otherwise the playing item is looked up in the new playlist, first
					// as an item and then by uri. -1 means not found.
					if ((currentIndex == -1)
							|| !AudioItem.sameTrack(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes the service's playback state so row highlighting matches,
				// and startIndex is reset before and after the hand-over.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * colorPrimary -1 means the toolbar theme's foreground color is resolved instead.
	 * secondaryColor starts equal to primaryColor and becomes the theme's inactive color when a
	 * toolbar theme exists.
	 */
	private void applyToolbarColors(int colorPrimary) {
		if (colorPrimary == -1) {
			int toolbarThemeRes = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				primaryColor = ThemeAttributes.getForegroundColor(ThemeAttributes.resolveTheme(this, toolbarThemeRes));
			}
		} else {
			primaryColor = colorPrimary;
		}
		secondaryColor = primaryColor;

		int toolbarThemeRes = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			secondaryColor =
					ThemeAttributes.getInactiveColor(ThemeAttributes.resolveTheme(this, toolbarThemeRes), primaryColor);
		}

		ImageView view = findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		view = findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Both indicators get the inactive color here whatever the mode; onServiceConnected and
		// the playlist receiver re-tint them through the indicator methods.
		view = findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
	 * telephony unless the type is notification or alarm. Each failure shows a long toast; success
	 * hands the item, playlist folder and type to SetRingtoneService. type must be a
	 * RingtoneManager constant, since getRingtoneTypeName throws for others.
	 */
	private void setRingtone(int itemIndex, int type) {
		String extStorageState = Environment.getExternalStorageState();
		boolean extAvailable = Environment.MEDIA_MOUNTED.equals(extStorageState);
		if (extAvailable) {
			if (playlist != null) {
				final AudioItem item;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.source.isLiveStream()) {
						String typeName = getRingtoneTypeName(type);
						final Toast toast =
								Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
										Toast.LENGTH_LONG);
						toast.show();
					} else {
						boolean hasTelephony = hasTelephony();
						if (hasTelephony || (type != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						} else {
							final Toast toast =
									Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				} else {
					final Toast toast =
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			String typeName = getRingtoneTypeName(type);
			final Toast toast =
					Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
							Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Moves the local cursor, then looks the row up through the adapter, so recyclerView must
	 * exist. The playlist is handed to the service with auto-play off and a play intent carrying
	 * the index is sent.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, index);
				startService(intent);
				// Cleared so the next updateSeekBar, which reads the now-playing text only while
				// this is null, refreshes the title.
				trackTitleView = null;

				// If the service is not bound yet, the same intent is used to bind; the connection
				// callback then updates the seek bar instead of this call.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceReference; binding must use
			// audioServiceConnection for this cast to hold.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updateSeekBar();
			// A paused service starts the blink of the elapsed-time text right away, matching what
			// the Paused broadcast does.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();

					// An empty service takes this playlist without auto-play. A service holding an
					// isSameAs playlist keeps its instance, and the activity and adapter adopt it
					// so both share one cursor and state. A service playing a different playlist
					// is left alone.
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else {
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					if (refreshPending) {
						playTrackAt(0);
						refreshPending = false;
					}
				}
			}

			// Indicators come from stored preferences, overriding the neutral tint
			// applyToolbarColors gave them.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Once connected, the cache file is requested and a CacheSyncTask reconciles cache
			// entries with the playlist; onStop cancels that task.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			audioCacheService.requestCache(CACHE_FILENAME);
			cacheTask = new CacheSyncTask();
			cacheTask.owner = Audio314915.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag and session are reset; audioCacheService keeps its last value.
			cacheBound = false;
			cacheSession = null;
		}
	};

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Formats a row for sharing. Example: title "Song", artist "X", album "Y", no year gives "Song
	 * (X, Y)"; a remote item then gets a space and its uri appended. Without a title the uri is
	 * used, or an empty text, and the result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.title;
			if ((text != null) && (text.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String uri = item.uri;

				if ((uri != null) && (uri.length() > 0)) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		}
		String listeningTo = getString(R.string.listening_to, text);
		return listeningTo;
	}

	/**
	 * Returns "audio_event", the lower-cased activity type plus a suffix.
	 */
	private static String getEventName() {
		String activityType = "Audio";
		String lowerCaseType = activityType.toLowerCase();
		String eventName = lowerCaseType + "_event";
		return eventName;
	}

	/**
	 * statusText mirrors the shown title so it can be saved in the bundle and compared with the
	 * no_track text by the service receiver.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio314915_activity_title);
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
		// The parent activity class names come from a string array resource.
		Resources resources = getResources();
		String[] parentClassNames = resources.getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		boolean parentReachable = parentChecker.isReachable(this, "material");

		return parentReachable;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Accepts only RingtoneManager's ringtone, notification and alarm constants and throws
	 * IllegalArgumentException otherwise. The activity's own RINGTONE_TYPE_* codes are different
	 * numbers (alarm is 3 here, 4 in RingtoneManager), so they must be mapped first.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Builds a playlist from the path and the stored modes, without adding tracks, and registers
	 * it as the manager's current playlist. The resource array ids go to the manager in the EXPAND
	 * intent, which also asks it to save after expanding. The progress display shown here is
	 * hidden by the EXPANDED broadcast or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent =
				new Intent(EXPAND_PLAYLIST_ACTION, null,
						getApplicationContext(), Audio314915_PlaylistManager.class);
		int filesResId = R.array.Audio314915_track_files;
		int titlesResId = R.array.Audio314915_track_titles;
		int descriptionsResId = R.array.Audio314915_track_descriptions;
		int typesResId = R.array.Audio314915_track_types;
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio314915/playlist_795394_647135_314915";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Playlist newPlaylist = expander.build();
		Audio314915_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, typesResId);
		intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The adapter is created once with this activity as both the click and context-menu listener;
	 * later calls only swap the playlist in. The scroll position comes from the activity-private
	 * preferences savePlaybackState writes, with 0 when none is stored.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(this, Audio314915.this, Audio314915.this, playlist,
								R.layout.audio_list_row_audio314915));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final int KEY_NOT_FOUND = 0;
				int listIndex = prefs.getInt(PREFS_LIST_INDEX, KEY_NOT_FOUND);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// With a refresh pending, track 0 starts only while the service is preparing, or
			// paused on another playlist; the flag is cleared either way.
			if (refreshPending && (playlist != null) && (audioService != null)) {
				boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !alreadyPlaying)) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * The stored name defaults to OFF and must be a RepeatMode name, since valueOf throws
	 * IllegalArgumentException for any other text. The playlist and service fallbacks apply only
	 * when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs =
				getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			String repeatModeAsString = prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeAsString);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode with SEQUENTIAL as default; the stored name must match a
	 * ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs =
				getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			String shuffleModeAsString =
					prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeAsString);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, with the playlist's
	 * state and current index in the activity-private preferences. Nothing is saved before the
	 * layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// Save the list scroll position
			int advanceToPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (advanceToPosition == RecyclerView.NO_POSITION) {
				advanceToPosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEdit = prefs.edit();
				if (prefsEdit != null) {
					prefsEdit.putInt(PREFS_LIST_INDEX, advanceToPosition);

					// Save the playlist position and state
					if (playlist != null) {
						prefsEdit.putString(PLAYER_STATE, playlist.playbackState.name());
						prefsEdit.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}

					prefsEdit.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and a local playlist exist and the service's playlist
	 * isSameAs the local one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playingCurrentPlaylist =
				((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
		return playingCurrentPlaylist;
	}

	/**
	 * Below API 23 write-settings access is granted with the app, so true is returned without
	 * asking.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE blocks setting a
	 * ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Expanding the action view shows the refresh progress; before the menu exists the request is
	 * kept in progressPending.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Repeats itself every second through the seek bar while the service is playing and stops
	 * rescheduling once it is not. A position of -1 is set on the bar as is, but shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String currentTime = TimeFormatter.format(position);
						setCurrentTimeText(currentTime);
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Looks the seek bar up afresh on each call. It is enabled only while the service is playing
	 * this playlist, with its maximum set to the track duration in the same units getPosition
	 * reports.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean enable = (audioService != null) && isPlayingCurrentPlaylist();
			if (enable) {
				seekBar.setEnabled(true);
				boolean isPlayable = audioService.hasTrack();
				if (isPlayable) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The now-playing text is fetched only when the title view was dropped, as
					// playTrackAt and onStop do.
					if (trackTitleView == null) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String currentTime = TimeFormatter.format(position);
						setCurrentTimeText(currentTime);
					} else {
						final int PLAY_FROM_START = 0;
						seekBar.setProgress(PLAY_FROM_START);
						setCurrentTimeText("0:00");
					}

					position = audioService.getDuration();
					if (position != -1) {
						String totalTime = TimeFormatter.format(position);
						setTotalTimeText(totalTime);
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the one-second progress loop only while playing; Playing broadcasts
					// call this again to restart it.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					final int PLAY_FROM_START = 0;
					seekBar.setProgress(PLAY_FROM_START);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
						// User drags seek the service only while it still plays this playlist; the
						// time text follows the thumb either way.
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(position);
							}
							String currentTime = TimeFormatter.format(position);
							setCurrentTimeText(currentTime);
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {

					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void savePlaylist() {
		Intent intent =
				new Intent(SAVE_PLAYLIST_ACTION, null, this, Audio314915_PlaylistManager.class);
		intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		Audio314915_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * requestCode is the RINGTONE_TYPE_* code passed when asking; pendingItemIndex still holds the
	 * row. The pending pair is cleared on every path, including grants that were refused.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
		case RINGTONE_TYPE_RINGTONE:
			if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case RINGTONE_TYPE_NOTIFICATION:
			if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case RINGTONE_TYPE_ALARM:
			if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			// Play hands the playlist to the service and starts the local current index, or 0
			// without a playlist, with player type 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent;
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent;
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				boolean handled = false;
				if (isPlayingCurrentPlaylist()) {
					handled = true;
					Intent intent;
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					handled = true;
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				if (!handled) {
					final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (id == R.id.next) {
				boolean handled = false;
				if (isPlayingCurrentPlaylist()) {
					handled = true;
					Intent intent;
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					handled = true;
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				if (!handled) {
					final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					final String toastText = getString(R.string.audio_shuffle_is_on);
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, toastText);
				} else {
					final String toastText = getString(R.string.audio_shuffle_is_off);
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode
				// each time.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
	public final void onTrackClick(int index) {
		// Negative row indices are ignored.
		if (index >= 0) {
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Each entry uses its group id for the action and its item id for the row index, which
		// onContextItemSelected decodes. The ringtone entry appears only on devices with
		// telephony.
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_ID_TRACK_INFO, index, MENU_POSITION_0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(GROUP_ID_RINGTONE, index, MENU_POSITION_0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(GROUP_ID_NOTIFICATION_SOUND, index, MENU_POSITION_0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(GROUP_ID_ALARM_SOUND, index, MENU_POSITION_0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(GROUP_ID_SHARE, index, MENU_POSITION_0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Back from the settings screen, permission is checked again; when granted, the stored
		// request continues through the storage permission step, provided both pending values are
		// set.
		case REQUEST_CODE_WRITE_SETTINGS:
			boolean permissionGranted = canWriteSettings();
			if (permissionGranted) {
				if ((pendingType != -1) && (pendingItemIndex != -1)) {
					requestRingtoneWithPermission(pendingType, pendingItemIndex);
				}
			} else {
				pendingType = -1;
				pendingItemIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item id carries the row index; INVALID_POSITION goes straight to the superclass.
		final int index = item.getItemId();
		if (index != AdapterView.INVALID_POSITION) {
			final int groupId = item.getGroupId();
			Intent intent;
			switch (groupId) {
			// Each sound type first needs write-settings access and then storage permission;
			// without the first, the settings screen flow runs and resumes from onActivityResult.
			case GROUP_ID_RINGTONE:
				if (ringtoneEnabled) {
					boolean haveWriteSettings = canWriteSettings();
					if (haveWriteSettings) {
						requestRingtoneWithPermission(RINGTONE_TYPE_RINGTONE, index);
					} else {
						requestSettingsPermission(RINGTONE_TYPE_RINGTONE, index);
					}
				}
				break;
			case GROUP_ID_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					boolean haveWriteSettings = canWriteSettings();
					if (haveWriteSettings) {
						requestRingtoneWithPermission(RINGTONE_TYPE_NOTIFICATION, index);
					} else {
						requestSettingsPermission(RINGTONE_TYPE_NOTIFICATION, index);
					}
				}
				break;
			case GROUP_ID_ALARM_SOUND:
				if (alarmEnabled) {
					boolean haveWriteSettings = canWriteSettings();
					if (haveWriteSettings) {
						requestRingtoneWithPermission(RINGTONE_TYPE_ALARM, index);
					} else {
						requestSettingsPermission(RINGTONE_TYPE_ALARM, index);
					}
				}
				break;
			case GROUP_ID_SHARE:
				// Shares the row's described text as plain text through ACTION_SEND, with a
				// theme-name fallback when the text is empty.
				if (shareEnabled) {
					String nowPlayingText = "";
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0) {
								String themeName = ThemeHelper.getThemeName(this, themeId);
								nowPlayingText = getString(R.string.listening_to, themeName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							final Toast toast =
									Toast.makeText(this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case GROUP_ID_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.source.isLiveStream();
						// Only the pending item is set here; preparing the progress dialog starts
						// the actual fetch.
						pendingTrackInfoItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
				break;
			case GROUP_ID_PLAY_FROM_START:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case GROUP_ID_RESUME:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case GROUP_ID_PAUSE:
				if (audioService != null) {
					if (playlist != null) {
						boolean ready = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (ready) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case GROUP_ID_STOP:
				if (audioService != null) {
					if (playlist != null) {
						boolean ready = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (ready) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			// If the service is playing this row, playback seeks to 0 and the cached progress
			// resets; for any other row only the cached progress is reset. The list redraws
			// whenever something changed.
			case GROUP_ID_REWIND_TO_BEGINNING:
				if (audioService != null) {
					if (playlist != null) {
						boolean updateDisplay = false;
						boolean ready = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (ready) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								final String uri = playlist.getUri(index);
								final int MODIFY_POSITION = 0;
								audioCacheService.setProgress(uri, MODIFY_POSITION);
							}
							updateDisplay = true;
						} else if (audioCacheService != null) {
							final String uri = playlist.getUri(index);
							final int START_POSITION = 0;
							audioCacheService.setProgress(uri, START_POSITION);
							updateDisplay = true;
						}
						if (updateDisplay) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			// Cacheable non-stream rows download and then play. A bound cache service is called
			// directly; otherwise the service is started with an intent carrying the uri and
			// autoplay flag.
			case GROUP_ID_CACHE_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isCacheable()) {
							if (!audioItem.source.isLiveStream()) {
								if (audioCacheService != null) {
									final boolean storeOnExternal = false;
									final boolean playAfterCaching = true;
									audioCacheService.download(audioItem.uri, storeOnExternal, playAfterCaching);
								} else {
									intent = new Intent(CACHE_DOWNLOAD_ACTION,
											null, getApplicationContext(), AudioCacheService.class);

									intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
									final boolean playAfterCaching = true;

									intent.putExtra(EXTRA_AUTOPLAY, playAfterCaching);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
				}
				break;
			case GROUP_ID_CACHE_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isCacheable()) {
							if (!audioItem.source.isLiveStream()) {
								if (audioCacheService != null) {
									final boolean storeOnExternal = false;
									final boolean playAfterCaching = false;
									audioCacheService.download(audioItem.uri, storeOnExternal, playAfterCaching);
								} else {
									intent = new Intent(CACHE_DOWNLOAD_ACTION,
											null, getApplicationContext(), AudioCacheService.class);

									intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
									final boolean playAfterCaching = false;

									intent.putExtra(EXTRA_AUTOPLAY, playAfterCaching);
									startService(intent);
								}
							}
						}
					}
				}
				break;
			case GROUP_ID_CACHE_CANCEL_DOWNLOAD:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			case GROUP_ID_CACHE_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.uri);
						} else {
							intent = new Intent(CACHE_DELETE_ACTION,
									null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			// Unknown groups return the superclass result directly, without marking the item
			// handled.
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
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio314915_activity_title);

		// The controls stub is replaced by the music_controls layout; NO_ID keeps whatever id that
		// layout gives its root instead of copying the stub's.
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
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

		// findViewById must find the recycler here, as later code calls it without a null check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = ThemeHelper.getDefaultThemeId(this);
		}

		// A recreated activity restores the dialog texts, title and menu flags; trackInfoPending
		// is true when a fetch was under way or the info dialog was showing.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);

			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);

			pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			trackInfoPending = (pendingTrackInfoItem != null) ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);

			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);

			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY =
					savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING_KEY);

			refreshAction = savedInstanceState.getBoolean(REFRESH_VISIBLE_KEY);

			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		refreshPending = false;

		// While the manager is expanding, no new load starts. Otherwise an expandable playlist
		// loads from file, with a 24 h max age (24*60*60*1000 = 86400000 ms) unless the info
		// dialog is involved, when 0 is passed; a fixed playlist is built straight from the
		// resource arrays.
		boolean isExpanding = Audio314915_PlaylistManager.isExpanding(this);
		if (!isExpanding) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio314915_track_types, R.array.Audio314915_track_files);
			if (playlistExpandable) {
				refreshAction = true;
				long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio314915/playlist_795394_647135_314915";
				int filesResId = R.array.Audio314915_track_files;
				int titlesResId = R.array.Audio314915_track_titles;
				int descriptionsResId = R.array.Audio314915_track_descriptions;
				int typesResId = R.array.Audio314915_track_types;

				expander = expander.addTracks(this, filesResId, titlesResId, descriptionsResId, typesResId);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// During an expansion, a fresh start decides expandability again, while a recreated
			// one keeps the restored value; loading shows the progress action.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio314915_track_types, R.array.Audio314915_track_files);
				refreshAction = playlistExpandable;
			}
			if (Audio314915_PlaylistManager.isLoading(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = mgr.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies real
		// ones.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case TRACK_INFO_DIALOG_ID:
			// The view is kept in trackInfoView so onPrepareDialog can fill it each time the
			// dialog shows.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
			break;
		case GETTING_TRACK_INFO_DIALOG_ID: {
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and removes the dialog so the next
			// showDialog creates it anew.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean handled = false;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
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

		// The refresh item exists only when refreshAction is set; a progress display requested
		// earlier is applied now that the item can be found.
		if (refreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		final boolean defaultResult = super.onCreateOptionsMenu(inflater, menu, handled);
		return defaultResult;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fetch still running is cancelled so its callback no longer posts dialog work to a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
		blinkTimer.stop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		final int id = item.getItemId();
		switch (id) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The shuffle entries leave handled false, so the superclass also sees them.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		// The scroll position and playback state are saved before the manager rebuilds the
		// playlist.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.share: {
			// Prefers the service's track name unless it is the no_track text, and appends a
			// stream's uri. Without a service track, the playlist's current item is described. An
			// empty result falls back to a text built from themeId.
			String nowPlayingText = "";
			if ((audioService != null) && audioService.hasTrack()) {
				String trackName = audioService.getNowPlayingText();
				if ((trackName != null) && (trackName.length() > 0)
						&& !trackName.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, trackName);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += currentItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			}
			String shareText = (nowPlayingText.length() == 0)
					? getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId))
					: nowPlayingText;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here keeps the list position and track state even if the activity is not resumed
		// again.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG_ID:
			// Each of the artist, album, year, stream and description sections shows its heading,
			// separator and text only when its text is non-empty, and hides all three otherwise.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					View separator;
					TextView textView;

					textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					separator = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					separator = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					separator = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					separator = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					separator = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog lays out the new
								// text; scrolling earlier would be limited by the old content
								// height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		case GETTING_TRACK_INFO_DIALOG_ID:
			if (pendingTrackInfoItem != null) {
				final AudioItem item = pendingTrackInfoItem;
				// Live streams fetch fresh data only when hasTrackChanged says the uri differs
				// from lastBadHtml; otherwise empty metadata is shown at once.
				if (item.source.isLiveStream()) {
					String uri = item.uri;
					boolean isDifferentTrack = hasTrackChanged(uri);
					if (isDifferentTrack) {
						pendingTrackInfoItem = item;
						final TrackInfoTask.TrackInfoListener receiver = new TrackInfoTask.TrackInfoListener() {
							@Override
							public void onTrackInfoReceived(StreamMetadata result) {
								showTrackInfo(item, result);
							}
						};
						Downloader downloader = new Downloader(receiver);
						trackInfoTask = downloader;
						downloader.execute(new String[]{ item.uri });
					} else {

						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					final TrackInfoTask.TrackInfoListener receiver = new TrackInfoTask.TrackInfoListener() {
						@Override
						public void onTrackInfoReceived(StreamMetadata result) {
							showTrackInfo(item, result);
						}
					};
					// Assets are opened from the playlist folder when it is set, e.g. folder
					// "music" and uri "a.mp3" give "music/a.mp3". Other sources use a stream
					// metadata task.
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(receiver);
						trackInfoTask = assetInfoTask;
						try {
							String uri = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							assetInfoTask.execute(new AssetFileDescriptor[]{ afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
										final Toast toast = Toast.makeText(Audio314915.this,
												R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
										toast.show();
									}
								});
							}
						}
					} else {
						StreamMetadataTask streamMetadataTask = new StreamMetadataTask(receiver);
						trackInfoTask = streamMetadataTask;
						streamMetadataTask.execute(new String[]{ item.uri });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
							final Toast toast = Toast.makeText(Audio314915.this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subMenuItem;
		MenuItem menuItem;
		boolean selected;
		int id;

		// Checks the submenu entry that matches the stored shuffle and repeat modes, so the menu
		// reflects changes made with the indicator buttons.
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final int onId = R.id.shuffle_mode_on;
				final int offId = R.id.shuffle_mode_off;
				id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? offId : onId;
				subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null) {
					selected = true;
					subMenuItem.setChecked(selected);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null) {
					selected = true;
					subMenuItem.setChecked(selected);
				}
			}
		}

		boolean defaultResult = super.onPrepareOptionsMenu(menu);

		return defaultResult;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed after a restart: an expanded status triggers
		// another expansion, a saved one a reload with a one-day max age.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio314915_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {

				final long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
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

		// Set when the activity is being recreated for a configuration change; onPause resets it.
		retainingInstance = true;

		final Object nonConfigurationInstance = super.onRetainCustomNonConfigurationInstance();
		return nonConfigurationInstance;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
		}

		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// last stored value is kept.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}

		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);

		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);

		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);

		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);

		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);

		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		outState.putBoolean(PROGRESS_PENDING_KEY, progressPending);
		outState.putBoolean(REFRESH_VISIBLE_KEY, refreshAction);

		outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The play mode preference is read on every start.
		playerType = PodcastPreferences.getPlayMode(this);

		// Binding with the START action; bindRequested stops playTrackAt from binding a second
		// time before the connection arrives.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent;
			intent = new Intent(AUDIO_START_ACTION, null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered here and set to null in onStop, so each start registers them
		// again exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter(STATE_CHANGED_ACTION);
			audioServiceFilter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
			audioServiceFilter.addAction(POSITION_CHANGED_ACTION);
			audioServiceFilter.addAction(TRACK_CHANGED_ACTION);
			audioServiceFilter.addAction(AUDIO_SERVICE_ERROR_ACTION);
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter(RINGTONE_SET_ACTION);
			setRingtoneFilter.addAction(SET_RINGTONE_ERROR_ACTION);
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(PLAYLIST_LOADED_ACTION);
			playlistManagerFilter.addAction(PLAYLIST_NOT_LOADED_ACTION);
			playlistManagerFilter.addAction(PLAYLIST_SAVED_ACTION);
			playlistManagerFilter.addAction(PLAYLIST_EXPANDED_ACTION);
			playlistManagerFilter.addAction(PLAYLIST_ERROR_ACTION);
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Until the service connection arrives the bar stays disabled; onServiceConnected calls
		// this again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Expandable playlists are written back unless the manager is already saving.
		if (playlistExpandable) {
			boolean isSaving = Audio314915_PlaylistManager.isSaving(this);
			if (!isSaving) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also covers a bind still awaiting its connection, and resets both flags so
		// onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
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

		// Cached views are dropped so the next start looks them up again and refreshes the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int primarySwatchColor, int textColor) {
		// -1 means no swatch and leaves the controls' background alone; textColor -1 makes
		// applyToolbarColors fall back to the theme.
		if (primarySwatchColor != -1) {
			toolbarColor = primarySwatchColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (RINGTONE_SET_ACTION.equals(action)) {

			} else if (SET_RINGTONE_ERROR_ACTION.equals(action)) {

			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isplaying is computed before the local playlist is replaced: true when the service
			// has no playlist or holds one isSameAs the old local playlist. The loaded playlist
			// then takes the stored modes, since preferences win over the file.
			if (PLAYLIST_LOADED_ACTION.equals(action)) {
				boolean isplaying = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist importedPlaylist = Audio314915_PlaylistManager.getCurrentPlaylist();
				if (importedPlaylist != null) {
					playlist = importedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Written back so the applied modes and synced state are stored in the
					// playlist file.
					savePlaylist();

					// When the service was following this screen, it takes the new playlist
					// instance.
					if (isplaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();
					if ((audioService != null) && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {

				// No saved playlist could be used, so it is rebuilt through expansion.
				expandPlaylist();
			} else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
				// Same install steps as the loaded case, without saving, since expansion was asked
				// to save on its own; the progress display ends here.
				boolean isplaying = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist importedPlaylist = Audio314915_PlaylistManager.getCurrentPlaylist();
				if (importedPlaylist != null) {
					playlist = importedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isplaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if (PLAYLIST_SAVED_ACTION.equals(action)) {
			} else if (PLAYLIST_ERROR_ACTION.equals(action)) {
				// The status string must name a PlaylistStatus constant; only ERROR_EXPANDING
				// changes the screen, by ending the progress display.
				String statusAsString = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
				if (statusAsString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusAsString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this playlist.
			if (isPlayingCurrentPlaylist()) {

				if (STATE_CHANGED_ACTION.equals(action)) {
					String stateAsString =
							intent.getStringExtra(EXTRA_STATE);
					final int DEFAULT_PLAYER_TYPE = 0;
					intent.getIntExtra(EXTRA_PLAYER_TYPE, DEFAULT_PLAYER_TYPE);
					// The state extra must name a PlaybackState constant, as valueOf throws
					// otherwise.
					switch (AudioService.PlaybackState.valueOf(stateAsString)) {
					// Preparing resets time to 0:00, shows pause, stops the blink and takes the
					// title from the service.
					case Preparing: {
						if (audioService != null) {
							String track = audioService.getNowPlayingText();
							setTrackTitle(track);
						}
						updatePlayPauseButtons(true);
						if ((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							final int PLAY_FROM_START = 0;
							seekBar.setProgress(PLAY_FROM_START);
						}
						setCurrentTimeText("0:00");
						break;
					}
					// Stopped resets time and buttons, stops the blink, and blanks the title
					// unless it is the no_track text.
					case Stopped: {
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							final int PLAY_FROM_START = 0;
							seekBar.setProgress(PLAY_FROM_START);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						String track = statusText;
						if ((track != null) &&
								!track.equals(getString(R.string.no_track))) {
							track = "";
							setTrackTitle(track);
						}
						break;
					}
					// Playing calls updateSeekBar, which restarts the one-second progress loop.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if ((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
					}
					// The list is redrawn after any state change so row indicators follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (POSITION_CHANGED_ACTION.equals(action)) {
					if (seekBar != null) {
						final int DEFAULT_POSITION = 0;
						// A missing position extra reads as 0.
						int position = intent.getIntExtra(EXTRA_SEEK_POSITION, DEFAULT_POSITION);
						seekBar.setProgress(position);
						String currentTime = TimeFormatter.format(position);
						setCurrentTimeText(currentTime);
					}
				} else if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
					// An empty or missing text becomes the no_track text. While the service is
					// stopped, a new text is blanked unless the shown title is the no_track text.
					String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
					if ((text != null) && (text.length() != 0)) {
						if ((audioService != null) &&
								(audioService.getState() == AudioService.PlaybackState.Stopped)) {
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					} else {
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				} else if (TRACK_CHANGED_ACTION.equals(action)) {

				} else if (AUDIO_SERVICE_ERROR_ACTION.equals(action)) {
					// Errors replace the title text; a missing message leaves it unchanged.
					String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	/**
	 * Runs on a background thread and reads the owner's fields directly, so it is started only
	 * after the cache service is bound. It reconciles each playlist row's cache entry with
	 * playback and reports whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio314915 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cacheChanged = false;
			boolean isPlaylistPlaying = false;

			if ((owner.playlist != null) && (owner.audioCacheService != null)) {
				// A flagged entry keeps its flag only when on Wi-Fi and its file exists; every
				// other flagged entry is unflagged.
				final boolean deleteOrphans = NetworkState.isWifi();
				final boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (owner.audioService != null) {
					isPlaylistPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in as the
					// current item so no row is treated as current.
					AudioItem currentItem =
							(isPlaylistPlaying) ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int playlistCount = owner.playlist.size();
					for (int i = 0; (i < playlistCount) && !isCancelled(); i++) {
						final AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (owner.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.flagged) {
									if (!deleteOrphans || !fileExists(owner, uri)) {
										owner.audioCacheService.setFlag(uri, false);
										cacheChanged = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading when downloads are allowed and
								// the row is cacheable and not a live stream.
								if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable()) {
										if (!item.source.isLiveStream()) {
											final boolean storeOnExternal = false;
											final boolean playAfterCaching = false;
											owner.audioCacheService.download(item.uri, storeOnExternal,
													playAfterCaching);
										}
									}
								} else if ((state == CacheItem.CacheState.PLAYING) ||
										(state == CacheItem.CacheState.STREAMING)) {
									// Entries marked playing or streaming that are not the current
									// row are set to STOPPED.
									if (!isPlaylistPlaying || !isCurrent) {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										cacheChanged = true;
									}
								}
							}
							// The current row's entry takes STREAMING, PLAYING or PAUSED from the
							// service's state; a stopped service leaves it unchanged.
							if (isPlaylistPlaying && isCurrent) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										cacheChanged = true;
									} else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										cacheChanged = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					int playlistCount = owner.playlist.size();
					// Without a playback service only the flag check runs.
					for (int i = 0; (i < playlistCount) && !isCancelled(); i++) {
						final AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (owner.audioCacheService.hasItem(uri)) {
								boolean isFlagged = owner.audioCacheService.getItem(uri).flagged;
								if (isFlagged) {

									if (!deleteOrphans || !fileExists(owner, uri)) {
										owner.audioCacheService.setFlag(uri, false);
										cacheChanged = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (owner.playlist != null) {
					AudioCacheService service = owner.audioCacheService;
				}
			}
			Boolean result = new Boolean(cacheChanged);
			return result;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheChanged = (Boolean) result;
			// The list is redrawn only when the task was not cancelled and at least one entry
			// changed.
			if (!isCancelled() && cacheChanged && (owner.recyclerView != null)) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Each run flips the elapsed-time text between visible and invisible; BlinkTimer drives the
	 * repeats.
	 */
	private Runnable blinkRunnable = new Runnable() {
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
	};

	/**
	 * Field initializers run in textual order, so this must stay below blinkRunnable, which would
	 * otherwise still be null here.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(blinkRunnable);

	private static final int MENU_POSITION_0 = 0;
	/**
	 * Context menu group ids; onContextItemSelected switches on these, so each must stay distinct.
	 */
	private static final int GROUP_ID_RINGTONE = 1;
	private static final int GROUP_ID_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ID_ALARM_SOUND = 3;
	private static final int GROUP_ID_SHARE = 4;
	private static final int GROUP_ID_TRACK_INFO = 6;
	/**
	 * Request code for the write-settings screen result, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Name of the shared preferences file holding the shuffle and repeat modes; the list position
	 * uses the activity-private preferences instead.
	 */
	private static final String PREFS_FILENAME = "com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioActivity";
	/**
	 * Package-visible dialog ids used with showDialog and removeDialog.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
	/**
	 * Preference keys for the list position, modes, player state and current track.
	 */
	private static final String PREFS_LIST_INDEX = "listIndex";
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final int GROUP_ID_PLAY_FROM_START = 14;
	private static final int GROUP_ID_RESUME = 15;
	private static final int GROUP_ID_PAUSE = 16;
	private static final int GROUP_ID_STOP = 17;
	private static final int GROUP_ID_REWIND_TO_BEGINNING = 18;
	private static final int GROUP_ID_CACHE_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_ID_CACHE_DOWNLOAD = 12;
	private static final int GROUP_ID_CACHE_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_ID_CACHE_DELETE = 19;
	/**
	 * Intent extra keys for the playback and cache services; the services must read the same
	 * strings.
	 */
	private static final String EXTRA_AUTOPLAY = "com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.AUTOPLAY";
	private static final String EXTRA_PLAYER_TYPE = "com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI";
	private static final String EXTRA_TRACK_INDEX = "com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.TRACK_INDEX";
	private static final String EXTRA_STATE = "com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.SEEK_POSITION";
	private static final String CACHE_DOWNLOAD_ACTION = "com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.action.DOWNLOAD";
	private static final String CACHE_DELETE_ACTION = "com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.action.DELETE";
	/**
	 * Action strings sent to the services and broadcast back; the receivers' filters in onStart
	 * must list the same ones.
	 */
	private static final String AUDIO_START_ACTION = "com.SolviLin.Ringtones.Mobile.Legends.Offline.audio.action.START";
	private static final String STATE_CHANGED_ACTION = "com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.STATE_CHANGED";
	private static final String POSITION_CHANGED_ACTION = "com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.POSITION_CHANGED";
	private static final String TRACK_CHANGED_ACTION = "com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.TRACK_CHANGED";
	private static final String RINGTONE_SET_ACTION = "com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.RINGTONE_SET";
	private static final String SET_RINGTONE_ERROR_ACTION = "com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.ERROR";
	/**
	 * The playlist manager's actions, broadcasts and extras; PLAYLIST_FILENAME names the saved
	 * playlist file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio314915_playlist.json";
	private static final String LOAD_PLAYLIST_ACTION = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314915.PlaylistManager.action.LOAD";
	private static final String SAVE_PLAYLIST_ACTION = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314915.PlaylistManager.action.SAVE";
	private static final String EXPAND_PLAYLIST_ACTION = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314915.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_LOADED_ACTION = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314915.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_ACTION = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314915.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_ACTION = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314915.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR_ACTION = "com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314915.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_EXTRA_FILENAME = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_EXTRA_STATUS = "com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.STATUS";
	/**
	 * Activity-side sound types, also used as permission request codes; they differ from
	 * RingtoneManager's constants and are mapped before use.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 3;
	/**
	 * Cache file requested from the cache service on connection.
	 */
	private static final String CACHE_FILENAME = "Audio314915_cache.dat";
	/**
	 * Bundle keys for the saved dialog, menu and title state; onCreate must read back the same
	 * keys onSaveInstanceState writes.
	 */
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String PROGRESS_PENDING_KEY = "StartProgressWhenActionReady";
	private static final String REFRESH_VISIBLE_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	private static final String NOW_PLAYING_TEXT_CHANGED_ACTION = "com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String AUDIO_SERVICE_ERROR_ACTION = "com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.ERROR";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.ERROR_MESSAGE";
	private static final String STATUS_TEXT = "StatusText";
}
