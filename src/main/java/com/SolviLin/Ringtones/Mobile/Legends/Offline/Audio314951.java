/*
 * Shows a fixed list of audio tracks and plays them through a bound AudioService. From each
 * track's context menu the user can set it as ringtone, notification or alarm sound, share it,
 * view its track info, or manage its cached copy. onCreate either builds the playlist straight
 * from resource arrays or asks the playlist manager service to load or expand it, and the
 * manager's broadcasts then push the result into the adapter and the audio service. onStart binds
 * the audio and cache services and registers three receivers, and onStop undoes each of these.
 * Playback changes come back through AudioServiceReceiver and a one-second progressUpdater, which
 * drive the seek bar, the time labels and the play/pause buttons. Shuffle and repeat modes are
 * kept in shared preferences and read back whenever a playlist is built or a menu is prepared.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.SolviLin.Ringtones.Mobile.Legends.Offline.CacheItem.CacheState;
import com.SolviLin.Ringtones.Mobile.Legends.Offline.Playlist.RepeatMode;
import com.SolviLin.Ringtones.Mobile.Legends.Offline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Uses a RecyclerView to display a playlist of audio files|streams.
 * 
 * Uses the AudioService to play tracks and show playback status on the
 * seek bar (progress) and status text (track title) widgets.
 */
public class Audio314951 extends AndromoActivity
							implements View.OnClickListener,
										PlaylistAdapter.TrackClickListener, 
										PlaylistAdapter.TrackContextMenuListener {
	
	/**
	 * Bundle key under which lastBad7Html is saved in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	/**
	 * Item whose track info was asked for from the context menu. onPrepareDialog reads it to start
	 * the fetch, and it is cleared when the fetch ends, fails or is cancelled. It is saved in the
	 * bundle so a recreated activity still knows about it, and its presence makes onCreate load
	 * the playlist with a max age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Compared with an item's URI in isDifferentFromLast. A live stream whose URI equals this
	 * value gets empty metadata instead of a new fetch. In this class it is set only from the
	 * saved bundle.
	 */
	volatile String lastBad7Html;
	/**
	 * The running track info task, if any. The progress dialog's cancel listener and onDestroy
	 * cancel it; showTrackInfo drops the reference once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays need the playlist manager
	 * to expand them. onRestart uses it to decide on reloading and onStop uses it to decide on
	 * saving.
	 */
	private boolean playlistExpandable;
	/**
	 * Vertical scroll offset of the track info dialog's scroll view. It is saved on recreation and
	 * reapplied in onPrepareDialog, and showTrackInfo resets it to 0 for each new result.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown in the track info dialog. showTrackInfo fills it, the bundle preserves it, and
	 * onPrepareDialog reads it; the same holds for the album, artist, shoutcast, description and
	 * year fields. An empty or null value hides that row, except the title, which falls back to a
	 * placeholder string.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private int toolbarColor;
	String trackInfoYear;
	/**
	 * -1 means no theme has been chosen yet; onCreate replaces it with the default theme id. Share
	 * texts use it as a fallback name.
	 */
	int themeId = -1;
	/**
	 * Ringtone request (1 ringtone, 2 notification, 3 alarm) that is waiting for a permission
	 * screen or dialog to return. -1 means nothing is pending. It is set together with
	 * pendingTrackPosition, and every path that ends the request resets both.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index of the track for the pending ringtone request, or -1 when none.
	 */
	private int pendingTrackPosition = -1;
	
	/**
	 * Preference key for the shuffle mode name in the shared preferences file used by
	 * setShuffleMode and getShuffleMode.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	
	/**
	 * Preference key for the repeat mode name in the same preferences file.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Bundle key for pendingTrackInfoItem.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	
	private static boolean initialized = true;
    
    /**
     * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
	
	/**
	 * Managed dialog id passed to showDialog and removeDialog for the dialog that displays fetched
	 * track info.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	
	/**
	 * Managed dialog id for the indeterminate progress dialog. Its onPrepareDialog branch starts
	 * the track info fetch.
	 */
	static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
	
	/**
	 * Bundle key recording that the track info dialog was open.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    
	/**
	 * Display rotation captured at the end of onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	
    /**
     * Last text passed to setTrackTitle. It is saved and restored across recreation and compared
     * with the no-track string to decide when a stopped player clears the title.
     */
    private String statusText;
	
	/**
	 * Bundle key for startProgressWhenReady, so a refresh that was still running stays visible
	 * after recreation.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	
	/**
	 * Bundle key for needRefreshAction.
	 */
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	
	/**
	 * Tint for the play, pause, prev and next buttons, the title and the time labels, in ARGB.
	 * applyThemeColors overrides it from the toolbar theme or the swatch.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Tint for the shuffle and repeat indicators while their mode is off. applyThemeColors derives
	 * it from accentColor and the toolbar theme.
	 */
	private int defaultIconColor = 0xDFFFFFFF;
	
	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop. playTrack checks
	 * it to choose between binding and refreshing the seek bar.
	 */
	private boolean serviceBound = false;
	
	/**
	 * Play mode read from preferences in each onStart.
	 */
	private PlayerType playerPreference = PlayerType.STREAM;
    
    private boolean cacheServiceBound;
    
    private boolean refreshPending;
    
    /**
     * Set before every bindService call so onStart does not bind a second time before the
     * connection callback arrives. onStop unbinds when either this or serviceBound is set, which
     * releases a bind whose callback never came.
     */
    private boolean bindRequested = false;
    
    /**
     * Switches for the context menu entries and the share action. onCreateTrackContextMenu,
     * onContextItemSelected and onCreateOptionsMenu check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    
    /**
     * Visibility phase of the current time label while blinking: true means the next tick shows
     * it.
     */
    private boolean blinkOn = false;
    
    boolean showingTrackInfo;
    
    /**
     * Created with the activity on the main thread, so the runnables posted by showTrackInfo and
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
	
    /**
     * One Toast reused by showToast, so quick successive feedback replaces the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    
    protected RecyclerView recyclerView;

    /**
     * Toggles the visibility of the current time text view
     * while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
        	// Each tick flips between visible and invisible. The blink starts on a Paused
        	// broadcast and is stopped with the label forced visible on Playing, Stopped and
        	// Preparing.
        	if (currentTimeView != null) {
        		if (blinkOn)
        			currentTimeView.setVisibility(View.VISIBLE);
        		else
        			currentTimeView.setVisibility(View.INVISIBLE);
        		blinkOn = !blinkOn;
        	}
        }
    });
    
    /**
     * Shared by refreshAdapter, which scrolls to the saved index, and savePlaylistState, which
     * reads the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when both describe the same list, so both then share one current index and order.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Only cleared in the cache service's onServiceDisconnected.
     */
    private CacheSession cacheSession;
    
    /**
     * Started in the cache service connection callback and cancelled and dropped in onStop.
     */
    private CacheStatusTask cacheStatusTask;
    
    @Override
    public String[] getParentClassNamesArray() {
        // Classes of possible parent screens, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }
    
    @Override
    protected boolean isDetailActivity() {
    	return false;
    }
    
    @Override
    protected void setContentView() {
    	// Called by the base class to inflate the main layout before onCreate looks up its views.
    	setContentView(R.layout.audio_main);
    }
    
    /**
     * The refresh item from the options menu, used to expand or collapse its action view as a
     * progress indicator. It is null before the menu is created and when the refresh item is
     * removed.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Set when expandRefreshAction runs before the menu exists; onCreateOptionsMenu then expands
     * the refresh item as soon as it finds it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    
    /** 
     * Continues setting a ringtone after the user returns
     * from the write settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode,
    								int resultCode,
									Intent resultData) {
    	// Request code 50 is the system write settings screen opened by
    	// requestWriteSettingsPermission. When the user granted the permission and a request is
    	// still pending, it goes on to the storage permission step; otherwise the pending request
    	// is dropped.
    	switch (requestCode) {
	    	case 50: {
	            if (canWriteSettings()) {
	            	if ((pendingRequestCode != -1) &&
	            		(pendingTrackPosition != -1))
	            		setRingtoneWhenPermitted(pendingRequestCode, pendingTrackPosition);
	            } else {
	            	pendingRequestCode = -1;
	            	pendingTrackPosition = -1;
	            }
	            break;
	    	}
    	}
        // Result codes are passed on to the base class in every case, including 50.
        super.onActivityResult(requestCode, resultCode, resultData);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    private boolean configChanging;
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio314951_activity_title);
        // The music controls come from a ViewStub. When inflation yields no view the stub is
        // hidden so it takes no space.
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
	        controls.setLayoutResource(R.layout.music_controls);
	        // With View.NO_ID the inflated controls keep the id from their own layout.
	        controls.setInflatedId(View.NO_ID);
	        View controlsView = controls.inflate();
	        if (controlsView == null)
	        	controls.setVisibility(View.GONE);
        }
        // Buttons that are not found are skipped, so a layout without some controls still works.
        if (playButton == null)
        	playButton = findViewById(R.id.play);
        if (playButton != null)
        	playButton.setOnClickListener(this);
        if (pauseButton == null)
        	pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);
       	ImageButton prev = findViewById(R.id.prev);
       	if (prev != null)
       		prev.setOnClickListener(this);
       	ImageButton next = findViewById(R.id.next);
       	if (next != null)
       		next.setOnClickListener(this);
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        	shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        	repeatIndicator.setOnClickListener(this);
        // The recycler view must exist in the layout; later code such as playTrack reads its
        // adapter without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only the first creation resolves the default theme; a value already set is kept.
        if (themeId == -1)
        	themeId = ThemeHelper.getDefaultThemeId(this);
        // Restores track info text, dialog flags and the title so an open info dialog or pending
        // fetch can continue after recreation.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
        	lastBad7Html = savedInstanceState.getString(LAST_BAD_7_HTML);
        	pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	// The restored title is written back to the view at once, so the title does not flash
        	// empty.
        	if (statusText != null)
        		setTrackTitle(statusText);
        	startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
        	needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // refreshAdapter and onServiceConnected start track 0 when this is set; each creation
        // starts without that request.
        refreshPending = false;
        // When the manager is not busy the playlist is either loaded from its saved copy
        // (expandable case) or built here. When the manager is already loading, its broadcast will
        // deliver the list instead.
        if (!Audio314951_PlaylistManager.isLoading(this)) {
        	playlistExpandable = 
        			Playlist.isExpandable(this,
        						R.array.Audio314951_track_types,
        						R.array.Audio314951_track_files);
        	if (playlistExpandable) {
        		needRefreshAction = true;
        		// The max age is one day in milliseconds (24 × 60 × 60 × 1000 = 86 400 000). When
        		// track info is showing or pending it is 0, which the manager receives instead.
        		loadPlaylistWithMaxAge((showingTrackInfo || (null != pendingTrackInfoItem)) ? 0L : 86400000L);
        	} else {
        		// A list that is not expandable is built at once from the four resource arrays,
        		// with the stored shuffle and repeat modes, and shown without waiting for any
        		// broadcast.
        		Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
        		String playlistName = "Audio314951/playlist_795394_647135_314951";
        		b.path = playlistName;
        		Playlist.PlaylistExpander expander =
        				b.addTracks(this, R.array.Audio314951_track_files,
        					R.array.Audio314951_track_titles,
        					R.array.Audio314951_track_descriptions,
        					R.array.Audio314951_track_types);
        		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        		expander.shuffleMode = getShuffleMode();
        		expander.repeatMode = getRepeatMode();
        		expander.className = this.getClass().getName();
        		playlist = expander.build();
        		refreshAdapter();
        	}
        } else {
	        // On recreation the flags came from the bundle, so they are recomputed only on a fresh
	        // start.
	        if (savedInstanceState == null) {
	        	playlistExpandable = 
	        			Playlist.isExpandable(this,
									R.array.Audio314951_track_types,
									R.array.Audio314951_track_files);
	        	needRefreshAction = playlistExpandable;
	        }
        	// An expansion already under way shows its progress on the refresh item, or defers it
        	// until the menu exists.
        	if (Audio314951_PlaylistManager.isExpanding(this))
        		expandRefreshAction();
        }
       	// Hardware volume keys on this screen adjust the music stream.
       	setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        	displayRotation = display.getRotation();
        // -1 makes applyThemeColors take the control colors from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }
    
    @Override
    protected void onUserLeaveHint() {
    	
    }
    
    /**
     * Runs on a worker thread and reconciles each track's cache entry with network and playback
     * state, returning true when any entry was touched. onPostExecute then redraws the list. The
     * activity field must be set before execute. A new task starts on each cache service
     * connection and onStop cancels it.
     */
    final class CacheStatusTask extends AsyncTask<Object, Void, Object> {

    	Audio314951 activity;
    	
        @Override
		protected final Object doInBackground(Object[] params) {
    		boolean changed;
    		// When either the playlist or the cache service is missing, nothing is checked and the
    		// result is false.
    		if ((activity.playlist != null) &&
    		  	(activity.cacheService != null)) {
    			// Streaming of flagged files requires wifi; starting queued downloads requires
    			// NetworkState to allow downloads.
    			boolean streamingAllowed = NetworkState.isWifi();
    			boolean cachingAllowed = NetworkState.isDownloadAllowed();
        	AudioItem currentItem;
        	boolean trackIsCurrentTrack;
            // With the audio service bound, the current item is the service's item only when it
            // plays this same list. Otherwise an empty item is used, which matches no track.
            if (activity.audioService != null) {
                boolean playlistIsCurrentPlaylist = 
                		activity.playlist.isSameAs(activity.audioService.getPlaylist());
                if (playlistIsCurrentPlaylist)
                	currentItem = activity.audioService.getCurrentItem();
                else
                	currentItem = AudioItem.empty();
                int total = activity.playlist.size();
                changed = false;
                // The loop stops early once the task is cancelled, so onStop does not wait for a
                // long list.
                for (int i = 0;
                	 i < total && !this.isCancelled();
                	 ++i) {
                    AudioItem ai = activity.playlist.getItem(i);
                    if (null != ai) {
	                    String uri = ai.uri;
	                    trackIsCurrentTrack = ai.matches(currentItem);
	                    if (activity.cacheService.hasItem(uri)) {
	                    	CacheItem ci = 
	                    			activity.cacheService.getItem(uri);
	                    	// A flagged entry loses its flag when streaming is not allowed or its
	                    	// cached file is missing on disk.
	                    	if (ci.flagged) {
		                    	if (!streamingAllowed ||
		                    		!activity.isCacheFileAvailable(uri))
		                    	{
		                    		activity.cacheService.setFlag(uri, false);
		                    		changed = true;
		                    	}
	                    	}
		                    CacheState state = ci.state;
		                    // A queued entry starts downloading only when downloads are allowed,
		                    // the item is cacheable and it is not a live stream.
		                    if (cachingAllowed &&
		                    	(state == CacheState.QUEUED))
		                    {
		                    	//begin caching file
		                    	if (ai.isCacheable()) {
		                        	if (!ai.source.isLiveStream()) {
		                        		activity.cacheService.download(ai.uri, false, false);
		                        	}
		                        }
		                    }
		                    else if (((state == CacheState.PLAYING) ||
			                    		  (state == CacheState.STREAMING)) &&
		                    		 (!playlistIsCurrentPlaylist || !trackIsCurrentTrack))
		                    {
		                    	//stop caching
			                	activity.cacheService.setStatus(uri, CacheState.STOPPED);
			                    changed = true;
		                    }
	                    } //cache info exists
	                    // The current track's entry mirrors the player: STREAMING while it plays
	                    // from the network, PLAYING while it plays otherwise, PAUSED while paused.
	                    // Any other state leaves the entry alone. Each of these writes counts as a
	                    // change, so the list redraws after every run while the current track
	                    // plays or is paused.
	                    if (playlistIsCurrentPlaylist &&
	                    	trackIsCurrentTrack)
	                    {
			    	        if (activity.audioService.isPlaying()) {
			    	        	if (activity.audioService.isStreaming()) {
			    	        		//playing from stream
				                	activity.cacheService.setStatus(uri, CacheState.STREAMING);
				                    changed = true;
			    	        	} else {
				                	activity.cacheService.setStatus(uri, CacheState.PLAYING);
				                    changed = true;
			    	        	}
			    	        } //playing
			    	        else if (activity.audioService.isPaused()) { //paused
			    	        	activity.cacheService.setStatus(uri, CacheState.PAUSED);
			                    changed = true;
			    	        }
			    	    } //current track
                    }
                } //for tracks
	    	} else {
	    		changed = false;
	    		int total = activity.playlist.size();
	            for (int i = 0;
	               	 i < total && !this.isCancelled();
	               	 ++i) 
	            {
	            	AudioItem ai = activity.playlist.getItem(i);
	                if (null != ai) {
	                    String uri = ai.uri;
		                if (activity.cacheService.hasItem(uri)) {
	                    	CacheItem ci = 
	                    			activity.cacheService.getItem(uri);
	                    	if (ci.flagged) {
		                    	if (!streamingAllowed ||
		                    		!activity.isCacheFileAvailable(uri))
		                    	{
		                    		activity.cacheService.setFlag(uri, false);
		                    		changed = true;
		                    	}
	                    	}
		                } //cache info exists
	                } //ai not null
	            } //for tracks
	    	} //no audio service
    	} else {
        	changed = false;
    	} //either playlist is null or cache service is null
        	return Boolean.valueOf(changed);
        }
    	
        @Override
        protected final void onCancelled() {
        	
        }
        
        @Override
        protected final void onPostExecute(Object result) {
        	// Runs on the main thread. A cancelled task, or one where nothing changed, leaves the
        	// list as it is.
        	Boolean b = (Boolean)result;
	        if (!isCancelled() &&
	        	b &&
	        	(activity.recyclerView != null))
	        {
	        	RecyclerView.Adapter adapter = 
	        			activity.recyclerView.getAdapter();
	        	if (adapter != null)
	        		adapter.notifyDataSetChanged();
	        }
        }
    }
    
    private static String getEventName() {
    	// Returns "audio_event".
    	return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    public final void onTrackClick(int position) {
    	// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    	if (position >= 0) {
    		playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
    	}
    }
    
    private void refreshAdapter() {
		if (recyclerView != null) {
	       	// The first call creates the adapter with this activity as click and context menu
	       	// listener. Later calls only swap in the current playlist, keeping row views and
	       	// listeners.
	       	if (recyclerView.getAdapter() == null) {
	        	recyclerView.setAdapter(
	        			new PlaylistAdapter(this,
	        					    		this,
	        					    		this,
	        					    		playlist,
	        					    		R.layout.audio_list_row_audio314951));
	       	} else {
	       		PlaylistAdapter adapter = 
	       				(PlaylistAdapter)recyclerView.getAdapter();
	       		if (adapter != null)
	       			adapter.setPlaylist(playlist);
	       	}
	        // Scrolls back to the first row saved by savePlaylistState; 0 when nothing was saved.
	        SharedPreferences p = getPreferences(MODE_PRIVATE);
	        if (p != null) {
	        	int listIndex = p.getInt("listIndex", 0);
	        	if (layoutManager != null)
	        		layoutManager.scrollToPosition(listIndex);
	        }
	        // A pending refresh starts track 0 when the service is stopped, or paused on a
	        // different list. It is left alone when the service plays this list or plays another
	        // list. The flag is cleared in any case.
	        if (refreshPending &&
	        	(playlist != null) &&
	        	(audioService != null))
	        {
	        	boolean same = 
	        			playlist.isSameAs(
	        					audioService.getPlaylist());
	        	if (audioService.isStopped() ||
	        		(audioService.isPaused() &&
	        		 !same))
	        	{
	        		playTrack(0);
	        	}
	        	refreshPending = false;
	        }
		}
    }

    /** 
     * Applies the toolbar swatch colors to the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor,
    									int backgroundColor) {
    	// -1 stands for no primary color, so the controls' background is kept. The background
    	// color goes to applyThemeColors, where -1 again means the toolbar theme's foreground.
    	if (primaryColor != -1) {
    		toolbarColor = primaryColor;
			LinearLayout mc = 
					findViewById(R.id.music_controls);
			if (mc != null)
	    		mc.setBackgroundColor(toolbarColor);
    	}
    	applyThemeColors(backgroundColor);
    }
    
    /**
     * Colors the UI controls using the given color.
     * These are the play, pause, prev and next buttons.
     * Also colors the Shuffle and Repeat indicators
     * and the text views.
     * @param color The color for the controls, or -1 to
     *              take it from the toolbar theme.
     */
    @SuppressWarnings("deprecation")
	private void applyThemeColors(int color) {
    	// Accent comes from the given color or, for -1, from the toolbar theme's foreground. A
    	// missing theme attribute (resource id 0) keeps the previous accent.
    	if (color == -1) {
    		int tt = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
    		if (tt != 0) {
    			accentColor = ThemeAttributes.getForegroundColor(ThemeAttributes.resolveTheme(this, tt));
    		}
    	} else {
    		accentColor = color;
    	}
    	// The inactive indicator color starts equal to the accent and is replaced by the theme's
    	// inactive variant of it when a toolbar theme exists.
    	defaultIconColor = accentColor;
   		int tt = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
		if (tt != 0) {
			defaultIconColor = ThemeAttributes.getInactiveColor(ThemeAttributes.resolveTheme(this, tt), accentColor);
		}
    	// Play, pause, prev, next, the title and both time labels use the accent. The shuffle and
    	// repeat indicators use the inactive color until updateShuffleIcon or updateRepeatIcon
    	// marks them active.
    	ImageView v = findViewById(R.id.play);
    	if (v != null)
    		v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	v = findViewById(R.id.pause);
    	if (v != null)
    		v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView tv = findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(accentColor);
    	tv = findViewById(R.id.time_current);
    	if (tv != null)
    		tv.setTextColor(accentColor);
    	v = findViewById(R.id.prev);
		if (v != null)
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		v = findViewById(R.id.next);
		if (v != null)
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView ib = findViewById(R.id.indicator_shuffle);
		if (ib != null)
			ib.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		ImageView iv = findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		tv = findViewById(R.id.time_total);
    	if (tv != null)
    		tv.setTextColor(accentColor);
    }
    
    /**
     * Starts the service that sets the given track as
     * ringtone, notification sound or alarm sound.
     */
    private void setAsRingtone(int trackPosition,
    						   int ringtoneType) {
        // Checks run in this order, each with its own toast on failure: external storage mounted,
        // playlist present, index valid with a non-null item, item not a live stream, and phone
        // service available for the ringtone type. Only when all pass is the set-ringtone service
        // started.
        boolean ExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(state))
    		ExternalStorageAvailable = true;
    	AudioItem ai = null;
    	if (ExternalStorageAvailable) {
    		if (null != playlist) {
    			// An invalid index leaves ai null, which leads to the could-not-get-selected-item
    			// toast.
    			if (playlist.isValidIndex(trackPosition))
    				ai = 
    						playlist.getItem(
    									trackPosition);
    			if (ai != null) {
    				if (ai.source.isLiveStream()) {
    					Toast.makeText(
    								this,
    								this.getString(
												R.string.unable_to_set_live_stream,
    											getRingtoneTypeName(ringtoneType)),
    								Toast.LENGTH_LONG).show();
    					ai = null;
    				} else {
				        // hasPhoneService is true when the device reports a phone type other than
				        // PHONE_TYPE_NONE, or when no TelephonyManager exists. Only the ringtone
				        // kind is refused without one; notification and alarm sounds always go
				        // through.
				        if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
				        {
	    					Toast.makeText(
	    							this,
	    							R.string.unable_to_set_ringtone_on_wifi,
	    							Toast.LENGTH_LONG).show();
	    				} else {
					        // The service receives the item, the playlist's asset folder and the
					        // RingtoneManager type. It reports back through broadcasts that
					        // SetRingtoneReceiver listens for.
					        Intent i = new Intent(this, SetRingtoneService.class);
					        i.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.AUDIO_ITEM", ai);
					        i.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					        i.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					        startService(i);
				        }
    				}
    			} else {
					Toast.makeText(this, 
							R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
    			}
    		} else {
				Toast.makeText(this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
    		} 
    	} else {
			Toast.makeText(this,
							this.getString(
										R.string.unable_to_set_no_external_storage,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
    	}
    }
    
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu,
    			  int trackPosition) {
    	// Group ids carry the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
    	// and item ids carry the track position. onContextItemSelected decodes both. A track with
    	// no item gets a generic header and no info entry, but still gets the other entries.
    	if (playlist != null) {
    		if (playlist.isValidIndex(trackPosition)) {
    			AudioItem ai = playlist.getItem(trackPosition);
	    		if (ai != null) {
	    			menu.setHeaderTitle(ai.title);
	    			menu.add(6, trackPosition, Menu.NONE, R.string.audio_context_menu_track_info);
	    		} else
	    			menu.setHeaderTitle(R.string.audio_context_menu_title);
		    	if (ringtoneMenuEnabled) {
			    	// The ringtone entry appears only on devices that hasPhoneService accepts,
			    	// matching the check in setAsRingtone.
			    	if (hasPhoneService())
			    		menu.add(1, trackPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
		    	}
		    	if (notificationMenuEnabled) {
			    	menu.add(2, trackPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
		    	}
		    	if (alarmMenuEnabled) {
			    	menu.add(3, trackPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		    	}
		    	if (shareMenuEnabled) {
		    		menu.add(4, trackPosition, Menu.NONE, R.string.audio_context_menu_share);
		    	}
    		}
    	}
    }
    
    /**
     * Registered nowhere in this class; its onReceive does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
        		Context context, 
        		Intent intent) {
        }

    }
    
    /**
     * Mirrors the audio service's broadcasts onto the controls. Every broadcast is ignored while
     * the service plays a list other than this one, so playback started from elsewhere does not
     * move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, 
        					 Intent intent) {
	    	String action = intent.getAction();
        	if (!isCurrentPlaylistPlaying()) {
        		return;
        	}
        	if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.STATE_CHANGED".equals(action)) {
        		// The STATE extra must hold the name of a PlaybackState constant; valueOf rejects
        		// any other value, including null. The player type extra is read but not used.
        		String state = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.STATE");
        		intent.getIntExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.PLAYER_TYPE",
        											0);
				switch (AudioService.PlaybackState.valueOf(state)) {
		        	// Playing refreshes the seek bar, which also restarts the progress updater,
		        	// shows the pause button and stops the blink with the time label visible.
		        	case Playing:
		        		updateSeekBar();
		        		updatePlayPauseButtons(true);
						if ((blinkTimer != null) &&
							(currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
		        		break;
		        	// Paused shows the play button and starts blinking the current time.
		        	case Paused:
		        		updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
		        		break;
		        	// Stopped resets progress and time to zero and shows play. It clears the title
		        	// unless the title is already the no-track text, so that text stays visible.
		        	case Stopped:
						if (seekBar == null)
		    				seekBar = findViewById(R.id.seekbar);
		        		if (seekBar != null) 
		        			seekBar.setProgress(0);
			   	         setCurrentTime("0:00");
		        		updatePlayPauseButtons(false);
						if ((blinkTimer != null) &&
							(currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if ((statusText != null) &&
							!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
		        		break;
		        	// Preparing takes the title from the service and shows pause, because playback
		        	// is about to start. It resets the position, since the new track starts at
		        	// zero.
		        	case Preparing:
		        		if (audioService != null)
		        			setTrackTitle(audioService.getNowPlayingText());
				          updatePlayPauseButtons(true);
						if ((blinkTimer != null) &&
							(currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
		    	        	seekBar.setProgress(0);
		    	        setCurrentTime("0:00");
		        		break;
		        	default:
		        		break;
				}
        		// The rows are redrawn after any state change so the playing marker follows the
        		// service.
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null)
        			adapter.notifyDataSetChanged();
        	} else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.POSITION_CHANGED".equals(action)) {
		        // The position extra uses the same units as the seek bar maximum, which
		        // updateSeekBar takes from the service's duration.
		        if (seekBar != null) {
		    	    int position = 
		    	    		intent.getIntExtra(
		    	    				"com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.SEEK_POSITION",
									0); 
		            seekBar.setProgress(position);
		            setCurrentTime(TimeFormatter.format(position));
		        }
        	} else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		        String msg = 
						intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no-track string. While the service is
				// stopped and the title shows something other than that string, a new text blanks
				// the title instead.
				if ((msg == null) ||
					 (msg.length() == 0)) 
				{
					msg = getString(R.string.no_track);
				} else {
					if ((audioService != null) && 
						(audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						!statusText.equals(getString(R.string.no_track)))
					{
						msg = "";
					}
				}
		    	setTrackTitle(msg);
        	} else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.TRACK_CHANGED".equals(action)) {
			} else if  ("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.ERROR".equals(action)) {
	    		// An error message replaces the title; a broadcast without a message changes
	    		// nothing.
	    		String msg = 
	    				intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.ERROR_MESSAGE");
	    		if (msg != null)
	    	        setTrackTitle(msg);
			}
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, 
 					         Intent intent) {
	    	String action = intent.getAction();
	        // Both results are received, but neither updates the screen.
	        if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        	//nothing to do
	        } else if  ("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.ERROR".equals(action)) {
	        	//nothing to do
	        }
        }
    }
    
    
    private void showConfirmDialog(String confirmStr,
						    	   DialogInterface.OnClickListener okClickListener,
						    	   DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons, so callers tell OK from Cancel by the which
		// argument. Back or touching outside goes to the cancel listener.
		final AlertDialog dialog = 
				new AlertDialog.Builder(this)
				.setMessage(confirmStr)
				.setPositiveButton(android.R.string.ok, okClickListener)
				.setNegativeButton(android.R.string.cancel, okClickListener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

    /**
     * Hands the playlist over to the audio service, moving the
     * current track of the new playlist to the track the service plays.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
    	// Does nothing unless both the service and the new list exist. A service without a
    	// playlist simply receives the new one.
    	if ((audioService != null) &&
    		(newPlaylist != null)) 
    	{
    		Playlist activePlaylist = audioService.getPlaylist();
    		if (activePlaylist != null) {
    			Playlist.prepare();
    			// When the service plays an unrelated list, the method returns without handing
    			// anything over, so that playback is not disturbed.
    			if (!activePlaylist.sameAs(playlist)) {
    				if (!activePlaylist.isSameAs(newPlaylist))
    					return;
					// Example: the service plays the item at index 3 and the reloaded list has it
					// at index 5. getItem(3) is a different track, so indexOf finds 5 and the new
					// list's cursor moves there.
					int currentTrackIndex = activePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it points at the item the
					// service is actually playing in the new list too. Otherwise the item is searched for in the new
					// list, first by equality and then by URI. If both searches fail the index is
					// -1 and the new list's index is left alone.
					if ((currentTrackIndex == -1) ||
						!AudioItem.sameTrack(newPlaylist.getItem(currentTrackIndex), 
													  audioService.getCurrentItem()))
					{
						AudioItem ais = audioService.getCurrentItem();
						if (ais != null) {
	    					currentTrackIndex = newPlaylist.indexOf(ais);
	    					if (currentTrackIndex == -1)
	    				    	currentTrackIndex = newPlaylist.indexOfUri(ais.uri);
						}
						else
							currentTrackIndex = -1;
					}
				    if (newPlaylist.isValidIndex(currentTrackIndex))
				    	newPlaylist.setCurrentIndex(currentTrackIndex);
    			}
    			// The new list also takes over the service's playback state, which
    			// savePlaylistState later stores.
    			newPlaylist.playbackState = 
    					audioService.getState();
    		}
    		// The service always gets the new list here and restarts from index 0 of its start
    		// logic.
    		audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
    	}
    }

	public class PlaylistManagerReceiver extends BroadcastReceiver {

    	/**
    	 * Handles broadcasts from the playlist manager:
    	 * playlist loaded, not loaded, saved, expanded
    	 * and error.
    	 */
        @Override
        public void onReceive(Context context, 
        		 Intent intent) {
	    	// PLAYLIST_LOADED and PLAYLIST_EXPANDED run the same steps. The local playlist
	    	// variable shadows the field, which is reached through Audio314951.this.
	    	String action = intent.getAction();
	    	if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	    		// Computed before the field is replaced: true when the service has no playlist or
	    		// plays the old version of this list. Only then is the new instance handed to the
	    		// service again below.
	    		boolean samePlaylist = 
						(audioService != null) &&
						((audioService.getPlaylist() == null) ||
						 audioService.getPlaylist().isSameAs(playlist));
	    		// The stored modes override whatever modes the loaded file carried.
	    		RepeatMode r = getRepeatMode();
	    		ShuffleMode s = getShuffleMode();
	    	    Playlist playlist = 
	    	    		Audio314951_PlaylistManager.getPlaylist();
	    	    if (playlist != null) {
	    	    	Audio314951.this.playlist = playlist;
		    		Audio314951.this.playlist.repeatMode = r;
		    		Audio314951.this.playlist.shuffleMode = s;
		    		syncServicePlaylist(Audio314951.this.playlist);
			    	refreshAdapter();
			    	updateShuffleIcon(getShuffleMode());
		            updateRepeatIcon(getRepeatMode());
		            // The loaded list is written straight back through the playlist manager.
		            savePlaylist();
		            if (samePlaylist) {
		                audioService.setPlaylist(playlist);
			            audioService.startIndex = 0;
		            }
		            updateSeekBar();
					// If the reloaded list is the one the service has paused, the time label
					// starts blinking again.
					if ((audioService != null) &&
						(isCurrentPlaylistPlaying()) &&
						(audioService.getState() == AudioService.PlaybackState.Paused))
		        	{
						if (blinkTimer != null)
							blinkTimer.start();
		        	}
	    	    } //playlist not null
	    	} else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	    		// No usable saved copy exists, so the list is rebuilt from the resource arrays.
	    		expandPlaylist();
	    	} else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	    		boolean samePlaylist = 
						(audioService != null) &&
						((audioService.getPlaylist() == null) ||
						 audioService.getPlaylist().isSameAs(playlist));
	    		// Same as the loaded case except that no save is requested here: the expand
	    		// request already asked the manager to save after expanding.
	    		RepeatMode r = getRepeatMode();
	    		ShuffleMode s = getShuffleMode();
	    	    Playlist playlist = 
	    	    		Audio314951_PlaylistManager.getPlaylist();
	    	    if (playlist != null) {
	    	    	Audio314951.this.playlist = playlist;
		    		Audio314951.this.playlist.repeatMode = r;
		    		Audio314951.this.playlist.shuffleMode = s;
		    		syncServicePlaylist(Audio314951.this.playlist);
			    	refreshAdapter();
			    	updateShuffleIcon(getShuffleMode());
		            updateRepeatIcon(getRepeatMode());
		            if (samePlaylist) {
		                audioService.setPlaylist(playlist);
			            audioService.startIndex = 0;
		            }
	    	    } //playlist not null
    	    	// The refresh progress ends after an expansion even when the manager returned no
    	    	// playlist.
    	    	collapseRefreshAction();
	    	} else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	    	} else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314951.PlaylistManager.broadcast.ERROR".equals(action)) {
	    		// The status extra must be a PlaylistStatus name. Only ERROR_EXPANDING stops the
	    		// refresh progress; other errors leave it running.
	    		String statusStr = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.STATUS");
		        if (statusStr != null) {
		        	PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
		        	switch (status) {
		        		case ERROR_EXPANDING:
		        			collapseRefreshAction();
		        			break;
		        		default:
		        			break;
		        	}
		        }
	    	}
	    }
    }
    
    private void showToast(String msg) {
		// Null or empty messages are ignored.
		if ((msg != null) &&
			(msg.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
    	
    }
    
    private boolean canWriteSettings() {
    	boolean result;
    	// From API 23 (M) writing system settings needs the user's explicit grant; earlier
    	// versions grant it at install, so the check is true.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	result =
	    		Settings.System.canWrite(this);
    	} else {
    		result = true;
    	}
    	return result;
    }
    
    private void requestWriteSettingsPermission(int requestCode,
    										   int trackPosition) 
    {
    	// The request is remembered before the dialog shows, so onActivityResult can continue it
    	// after the settings screen.
    	pendingRequestCode = requestCode;
    	pendingTrackPosition = trackPosition;
    	String confirmStr = 
    			getString(R.string.write_settings_permission_request);
    	DialogInterface.OnClickListener onClickListener = 
    			new DialogInterface.OnClickListener() {
    		@Override
    		public final void onClick(DialogInterface dialog, int which) {
    			switch (which) {
    			// OK opens the system write settings screen for this package. The result comes
    			// back to onActivityResult with code 50.
    			case DialogInterface.BUTTON_POSITIVE:
	    			final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	   				intent.setData(Uri.parse("package:com.SolviLin.Ringtones.Mobile.Legends.Offline"));
	    			startActivityForResult(intent,
	    								   50);
	    			break;
	    		// Any other button drops the pending request.
	    		default:
	    	        pendingRequestCode = -1;
	    	        pendingTrackPosition = -1;
	    			break;
    			} //which
    		}
    	};
    	DialogInterface.OnCancelListener onCancelListener = 
    			new DialogInterface.OnCancelListener() {
    		@Override
    		public final void onCancel(DialogInterface dialog) {
    	        pendingRequestCode = -1;
    	        pendingTrackPosition = -1;
    		}
    	};
    	showConfirmDialog(confirmStr, 
    			onClickListener, 
    			onCancelListener);
    }
    
    /**
     * Request codes 1, 2 and 3 stand for ringtone,
     * notification sound and alarm sound.
     */
    private void setRingtoneWhenPermitted(int requestCode,
    									  int trackPosition) {
    	// This is the second gate after write settings: external storage write permission. The
    	// request is recorded first because both the rationale dialog and the system prompt return
    	// asynchronously.
    	pendingRequestCode = requestCode;
    	pendingTrackPosition = trackPosition;
        int permissionCheck = ContextCompat.checkSelfPermission(this, 
    					Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale is due, a dialog explains it first, and the
			// permission is requested only after OK. The pendingRequestCode becomes the request
			// code, so onRequestPermissionsResult can map it back to a ringtone type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
																	Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
		        // Show an explanation to the user; the permission is
		        // requested when the user accepts it.
				DialogInterface.OnClickListener positiveOnClickListener = 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
					        	// request the permission.
								ActivityCompat.requestPermissions(Audio314951.this, 
																  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																  pendingRequestCode);
								break;
							default:
				            	pendingRequestCode = -1;
				            	pendingTrackPosition = -1;		        	
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = 
						new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
		            	pendingRequestCode = -1;
		            	pendingTrackPosition = -1;
					}
				};
				String promptStr = this.getString(R.string.file_save_permission_request);
		    	showConfirmDialog(promptStr, 
		    					  positiveOnClickListener,
		    					  onCancelListener);		        
			} else {
	        	// request the permission.
				ActivityCompat.requestPermissions(this, 
												  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												  requestCode);
			}
		} else {
			// With the permission already granted, the request runs at once and the pending values
			// are cleared. Unknown codes do nothing but are still cleared.
			switch (requestCode) {
				case 1:
					setAsRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
			    	setAsRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
        	pendingRequestCode = -1;
        	pendingTrackPosition = -1;
		}
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
								    		String permissions[],
								    		int[] grantResults) {
		// Codes 1 to 3 match the request codes used above. The track comes from
		// pendingTrackPosition, because the callback carries only the code.
		switch (requestCode) {
			case 1: {
		        // If request is cancelled, the result arrays are empty.
		        if ((grantResults.length > 0) &&
				    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
		        {
			    	setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
		        }
		        break;
			}
			case 2: {
		        // If request is cancelled, the result arrays are empty.
		        if ((grantResults.length > 0) &&
				    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
		        {
			    	setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
		        }
		        break;
			}
			case 3: {
		        // If request is cancelled, the result arrays are empty.
		        if ((grantResults.length > 0) &&
				    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
		        {
			    	setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
		        }
		        break;
			}
			default:
		        super.onRequestPermissionsResult(requestCode,
									    		 permissions,
									    		 grantResults);
				break;
		}
    	// The pending request is cleared after every result, granted or not, including codes
    	// passed to the base class.
    	pendingRequestCode = -1;
    	pendingTrackPosition = -1;
    }
    
    /**
     * Updates the seek bar and the current time once a
     * second while a track is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
        	// Does nothing while the service or the seek bar is missing. onStop nulls the seek
        	// bar, which ends the loop while the activity is stopped.
        	if (audioService != null) {
	        	if (seekBar != null) {
        			int currentPosition =
        					audioService.getPosition();
					// A position of -1 means the service has none yet, and the time shows 0:00.
					if (currentPosition != -1) {
			            seekBar.setProgress(currentPosition);
			            setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
			            seekBar.setProgress(currentPosition);
			            setCurrentTime("0:00");
					}
                    // The update reschedules itself every 1000 ms only while playing. Once
                    // playback pauses or stops the loop ends, and updateSeekBar starts it again.
                    if (audioService.isPlaying())
                    	seekBar.postDelayed(progressUpdater, 1000);
	        	}
        	}
        }
    };
    
    private String getRingtoneTypeName(int ringtoneType) {
    	String result;
    	// Only the three RingtoneManager types have a name; any other value throws
    	// IllegalArgumentException.
    	switch (ringtoneType) {
	    	case RingtoneManager.TYPE_RINGTONE:
	    		result = getString(R.string.ringtone);	    			
	    		break;
	    	case RingtoneManager.TYPE_NOTIFICATION:
	    		result = getString(R.string.notification_sound);
	    		break;
	    	case RingtoneManager.TYPE_ALARM:
	    		result = getString(R.string.alarm_sound);
	    		break;
	    	default:
	    		throw new IllegalArgumentException("Invalid type: "+ringtoneType);
    	}
    	return result;
    }
    
    private String describeTrack(AudioItem track) {
    	String result;
    	// Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)". A remote item then
    	// gets a space and its URI appended. Without a title the URI alone is used, and with
    	// neither an empty string. Every result is wrapped in the listening-to format string.
    	if (track != null) {
    		if ((track.title != null) &&
    			(track.title.length() > 0))
    		{
    			String artist = track.artist;
    			String album  = track.album;
    			String year = track.year;
    			boolean haveArtist = ((artist != null) &&
										(artist.length() > 0));
				boolean haveAlbum = ((album != null) &&
										(album.length() > 0));
				boolean haveYear = ((year != null) &&
											(year.length() > 0));
				result = track.title;
    			// Parentheses are added only when at least one of artist, album or year is
    			// non-empty, and the present ones are joined with ", ".
    			if (haveArtist ||
    				haveAlbum ||
					haveYear) 
    			{
    				result += " (";
    				if (haveArtist) {
    					result += artist;
	    				if (haveAlbum) {
	    					result += ", " + album;
	    				}
						if (haveYear) {
							result += ", " + year;
						}
    				}
    				else if (haveAlbum) {
    					result += album;
						if (haveYear) {
							result += ", " + year;
						}
    				} else if (haveYear) {
    					result += year;
    				}
    				result += ")";
    			}
				if (track.isRemote()) {
					if (result.length() > 0)
						result += " ";
					result += track.uri;
				}
    		} else {
    			if ((track.uri != null) &&
    				(track.uri.length() > 0))
    			{
    				result = track.uri;
    			} else
    				result = "";
    		}
    	} else {
    		result = "";
    	}
    	return getString(R.string.listening_to, result);
    }
    
    /**
     * Saves the index of the first visible item and the
     * play state in the shared preferences.
     * Index is used to position the recycler view
     * in the list when the adapter is refreshed.
     */
    private void savePlaylistState() {
    	// NO_POSITION, which occurs for an empty or unlaid list, is stored as 0 so refreshAdapter
    	// always gets a valid start.
    	if (layoutManager != null) {
	    	int index = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (index == RecyclerView.NO_POSITION)
	    		index = 0;
	        SharedPreferences p = getPreferences(MODE_PRIVATE);
	        if (p != null) {
	        	SharedPreferences.Editor editor = p.edit();
	        	if (editor != null) {
	        		editor.putInt("listIndex", index);
	        		// Playback state name and current index are stored only when a playlist
	        		// exists. commit writes synchronously, which matters because this runs in
	        		// onPause and before a refresh.
	        		if (playlist != null) {
	        			editor.putString("playerState", playlist.playbackState.name());
	        			editor.putInt("currentTrack", playlist.getCurrentIndex());
	        		}
	        		editor.commit();
	        	}
	        }
    	}
    }
    
    private void loadPlaylistWithMaxAge(long maxAge) {
        // Asks the playlist manager to load the saved JSON file if it is no older than maxAge
        // milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
        // PlaylistManagerReceiver.
        Intent i = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314951.PlaylistManager.action.LOAD",
        						null, 
        						this, 
        						Audio314951_PlaylistManager.class);
        String playlistFileName = "Audio314951_playlist.json";
        i.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", 
     		   	   playlistFileName);
        i.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }
    
    @SuppressWarnings("deprecation")
    private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton ib = findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			// Shuffle on keeps the current drawable and tints it with the accent. Off or any other
			// mode resets the drawable and uses the inactive tint.
			switch (mode) {
				case SEQUENTIAL:
					Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);		    		
					ib.setImageDrawable(d);
					ib.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		    		break;
				case SHUFFLE:
					ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;			
				default:
					d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					ib.setImageDrawable(d);
					ib.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		    		break;
			}
		}    	
    }
    
    @SuppressWarnings("deprecation")
    private void updateRepeatIcon(RepeatMode mode) {
		ImageView iv = findViewById(R.id.indicator_repeat);
		if (iv != null) {
			// OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon
			// in the accent, and ALL_TRACKS the plain icon in the accent, so off and all-tracks
			// differ only by color.
			switch (mode) {
				case OFF:
					Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);		    		
					iv.setImageDrawable(d);
					iv.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;			
				case ONE_TRACK:
					d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					iv.setImageDrawable(d);
					iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;			
				case ALL_TRACKS:
					d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					iv.setImageDrawable(d);
					int tint = ThemeAttributes.resolveColor(this, R.attr.colorPrimary);
					iv.setColorFilter(tint);
					iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;			
				default:
					d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					iv.setImageDrawable(d);
					iv.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
	    		break;	
			}
		}    	
    }
    
    private void setShuffleMode(ShuffleMode mode, String feedback) {
    	if (playlist != null) {
    		// Shuffling the activity's list first lets the service's list skip its own shuffle
    		// when it already has the same order. This keeps the two orders matching, for example
    		// when both fields refer to one instance.
    		playlist.shuffleMode = mode;
    		if (mode == ShuffleMode.SHUFFLE)
    			playlist.shuffle();
    	}
    	Playlist servicePlaylist;
    	if (audioService != null)
    		servicePlaylist = audioService.getPlaylist();
    	else
    		servicePlaylist = null;
    	if (servicePlaylist != null) {
    		servicePlaylist.shuffleMode = mode;
    		if ((mode == ShuffleMode.SHUFFLE) &&
    			((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
    			servicePlaylist.shuffle();
    	}
    	updateShuffleIcon(mode);
    	// The modes live in a named preferences file shared by getShuffleMode and getRepeatMode,
    	// separate from the activity preferences that savePlaylistState uses.
    	SharedPreferences prefs = getSharedPreferences("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioActivity",
    			MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(PLAYLIST_MODE, mode.name());
    			editor.commit();
    		}
    	}
    	// Menu paths pass null and stay silent; the indicator button passes text that is shown as
    	// a toast.
    	if ((feedback != null) && (feedback.length() > 0))
    		showToast(feedback);
    }
    
    private void setRepeatMode(RepeatMode mode, String feedback) {
    	// The service gets the mode even when it plays another list.
    	if (audioService != null)
    		audioService.setRepeatMode(mode);
    	if (playlist != null)
    		playlist.repeatMode = mode;
    	updateRepeatIcon(mode);
    	SharedPreferences prefs = getSharedPreferences("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioActivity",
    			MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(REPEAT_MODE, mode.name());
    			editor.commit();
    		}
    	}
    	if ((feedback != null) && (feedback.length() > 0))
    		showToast(feedback);
    }
    
    private RepeatMode getRepeatMode() {
    	RepeatMode mode = null;
    	SharedPreferences prefs = getSharedPreferences("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioActivity",
    			MODE_PRIVATE);
    	// The stored name wins, and OFF is the default when nothing was stored. valueOf throws on
    	// an unknown name, so the fallback chain below runs only when the preferences are
    	// unavailable.
    	if (prefs != null)
    		mode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
    	if (mode == null) {
    		if (playlist != null)
    			mode = playlist.repeatMode;
    		else if (audioService != null)
    			mode = audioService.getRepeatMode();
    		else
    			mode = RepeatMode.OFF;
    	}
    	return mode;
    }
    
    private ShuffleMode getShuffleMode() {
    	ShuffleMode mode = null;
    	SharedPreferences prefs = getSharedPreferences("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioActivity",
    			MODE_PRIVATE);
    	// Same rule as getRepeatMode: the stored name, else SEQUENTIAL; the fallbacks apply only
    	// without preferences.
    	if (prefs != null)
    		mode = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
    	if (mode == null) {
    		if (playlist != null)
    			mode = playlist.shuffleMode;
    		else if (audioService != null)
    			mode = audioService.getShuffleMode();
    		else
    			mode = ShuffleMode.SEQUENTIAL;
    	}
    	return mode;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio314951_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Audio";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
	    	// The shuffle entries leave result false, so the base class also sees these items.
	    	case R.id.shuffle_mode_off:
	    		setShuffleMode(ShuffleMode.SEQUENTIAL, null);
	    		break;
	    	case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
	    		break;
	    	case R.id.repeat_mode_off:
	    		// Repeat entries take effect only once a playlist exists; otherwise the item goes
	    		// on to the base class.
	    		if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
			    	result = true;
	    		}
	    		break;
	    	case R.id.repeat_mode_single:
	    		if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
			    	result = true;
	    		}
	    		break;
	    	case R.id.repeat_mode_all:
	    		if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
			    	result = true;
	    		}
	    		break;
		    case R.id.share:
		    	{
		    		// The share text comes from the service's now-playing text plus the URI of a
		    		// remote item. Without a loaded track it comes from the list's current item,
		    		// and as a last resort from the theme name.
		    		String trackTitle = "";
		            if ((audioService != null) && 
		            	(audioService.hasTrack()))
		            {
		    			String mt = audioService.getNowPlayingText();
		    	        if ((mt != null) && 
		    	            (mt.length() > 0) &&
				            !mt.equals(getString(R.string.no_track)))
		    	        {
		                    trackTitle = getString(R.string.listening_to, 
		                    		mt);
		    	        }
				        AudioItem ai = audioService.getCurrentItem();
				        if ((ai != null) &&
				        	(ai.isRemote()))
				        {
				        	if (trackTitle.length() > 0) 
				        		trackTitle += " ";
				        	trackTitle += ai.uri;
				        }
		            } else if ((playlist != null) &&
						(playlist.getCurrentIndex() != -1))
				    {
	    	    		trackTitle = describeTrack(playlist.getCurrentItem());
				    }
		            String shareText = (trackTitle.length() == 0)
		            		? getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId))
		            		: trackTitle;
		            Intent sendIntent = new Intent(Intent.ACTION_SEND);
		            sendIntent.setType("text/plain");
		            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		            startActivity(sendIntent);
		            result = true;
		    	}
		        break;
	    	case R.id.refresh:
	    		// Refresh stores the scroll position first so the rebuilt list reopens at the same
	    		// row, then re-expands from resources.
	    		savePlaylistState();
	    		expandPlaylist();
	            getEventName();
	            getActivityTitleForAnalytics();
	            result = true;
	    		break;
	    	case R.id.goto_current_track:
		    	// This entry only reports that there is no current track.
		    	Toast.makeText(this, 
		    			R.string.no_current_track, 
		    			Toast.LENGTH_LONG).show();
		    	result = true;
	    		break;
    		case R.id.stop:
                // Stop is sent as an intent to the service class, so the service handles it
                // through its start command.
                if (audioService != null) {
                	Intent i = new Intent(audioService.getStopAction(), 
    					null, 
    					this, 
    					audioService.getClass());
    				startService(i);
                }
                result = true;
    			break;
		    default:
		    	break;
        }
        if (result)
        	return true;
        return
        	super.onOptionsItemSelected(item);
    }
    
    private void expandPlaylist() {
        // Built with the application context. Expansion runs in the playlist manager service and
        // reports back as PLAYLIST_EXPANDED or ERROR.
        Intent i = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314951.PlaylistManager.action.EXPAND",
        						null, 
        						getApplicationContext(), 
        						Audio314951_PlaylistManager.class);
        String playlistName = "Audio314951/playlist_795394_647135_314951";
		// The manager's shared playlist slot is seeded with an empty list carrying the path, modes
		// and class name. The track resource ids travel in the intent so the service adds the
		// tracks itself.
		Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
		b.path = playlistName;
		b.expandMode = Playlist.ExpandMode.AUTOMATIC;
		b.shuffleMode = getShuffleMode();
		b.repeatMode = getRepeatMode();
		b.className = this.getClass().getName();
		Audio314951_PlaylistManager.setPlaylist(b.build());
        i.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILES_RES_ID", 
        		   R.array.Audio314951_track_files);
        i.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TITLES_RES_ID", 
  		   		   R.array.Audio314951_track_titles);
        i.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
   		   		   R.array.Audio314951_track_descriptions);
        i.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
   		   		   R.array.Audio314951_track_types);
        String playlistFileName = "Audio314951_playlist.json";
        i.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", 
        		   playlistFileName);
        // The manager is asked to save the result, which is why the expanded branch of the
        // receiver requests no save.
        i.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
   		   	   	   true);
        startService(i);
        // The refresh item shows progress until PLAYLIST_EXPANDED or ERROR_EXPANDING collapses it.
        expandRefreshAction();
    }
    
    @Override
    protected void onRestoreInstanceState(
    		Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
	private boolean isCurrentPlaylistPlaying() {
		// True whenever the bound service holds this same list, whether it is playing, paused or
		// stopped.
		return
				(audioService != null) && 
						((playlist != null) && 
							 (playlist.isSameAs(audioService.getPlaylist()))); 
	}
	
	private boolean hasPhoneService() {
		boolean result;
		TelephonyManager m = 
				(TelephonyManager)
						getSystemService(Context.TELEPHONY_SERVICE);
		// A device without a TelephonyManager counts as having phone service.
		if (m != null)
			result = m.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		else
			result = true;
		return result;
	}
	
	private boolean isCacheFileAvailable(String uri) {
		// The cache service must be bound, because it maps a URI to its cache file path; null or
		// empty URIs count as missing.
		return (cacheService != null) &&
				(uri != null) &&
				(uri.length() > 0) &&
				new File(cacheService.getPath(uri)).exists();
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible. Pause shows only when playing is reported and
		// the service holds this list.
		boolean showPause = playing && isCurrentPlaylistPlaying();
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	private void setTotalTime(String time) {
		// The view is looked up lazily, so calls made before the controls exist or after onStop
		// cleared the fields still work.
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}
	
	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	private void setTrackTitle(String title) {
		// The text is recorded even when no view is found, so it can be saved and shown later.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	
	private void playTrack(int position) {
		// The index is moved even when playback cannot start. The item is read from the adapter at
		// the same position.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem ai = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
		if ((ai != null) && (audioService != null)) {
			// The service gets this list and the play action carries the chosen index. Auto-play
			// is turned off before the play intent is sent.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent i = new Intent(audioService.getPlayAction(),
									null,
									this,
									audioService.getClass());
			i.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.TRACK_INDEX", position);
			startService(i);
			// Clearing the cached view makes the next updateSeekBar fetch the title from the
			// service again.
			trackTitleView = null;
			// Without a binding, the same intent is used to bind, and the connection callback
			// refreshes the seek bar; with one, it is refreshed at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
    
    private void updateSeekBar() {
    	// Looked up on every call because onStop clears the field.
    	seekBar =
			findViewById(R.id.seekbar);
	    if (seekBar != null) {
		    	boolean isCurrentPlaylistPlaying = 
		    			isCurrentPlaylistPlaying();
		        // The seek bar is disabled while the service is unbound or plays another list, so
		        // dragging cannot seek someone else's track.
		        if ((audioService == null) || 
			        !isCurrentPlaylistPlaying)
		        {
		        	seekBar.setEnabled(false);
		        } else {
		        	seekBar.setEnabled(true);
		        	// The maximum comes from the service's duration, so seek bar progress and
		        	// service positions share units. Without a track only the progress is reset.
		        	if (audioService.hasTrack()) {
						seekBar.setMax(audioService.getDuration());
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
                	    int total = audioService.getDuration();
                	    // A duration of -1 is shown as 0:00 total.
                	    if (total != -1) {
                	    	setTotalTime(TimeFormatter.format(total));
                	    } else {
                	    	setTotalTime("0:00");
                	    }
                        // While playing, the one-second progress loop is started.
                        if (audioService.isPlaying())
                        	seekBar.postDelayed(progressUpdater, 1000);
		        	} //initialized
		        	else {
		        		//not initialized
		        		seekBar.setProgress(0);
		        	}
		        	seekBar.setOnSeekBarChangeListener(
		        			new SeekBar.OnSeekBarChangeListener() {
		        		@Override    
		        		public final void onProgressChanged(
		        				SeekBar seekBar, 
		        				int progress,
		        				boolean fromUser) 
		        		{
		        			// Only user drags seek, and only on this screen's own list. The time
		        			// label follows the thumb either way.
		        			if (fromUser &&
		        					audioService != null) {
		        				if (isCurrentPlaylistPlaying()) {
		        					audioService.seekTo(progress);
		        				}
	        			        setCurrentTime(TimeFormatter.format(progress));
	        				}
		        		}	
		
		        		@Override    
		        		public final void onStartTrackingTouch(SeekBar seekBar) 
		        		{
		        		}	
		
		        		@Override    
		        		public final void onStopTrackingTouch(SeekBar seekBar) 
		        		{
		        		}	
		        	});
		        	// The buttons are synced last, after the service state has been read.
		        	updatePlayPauseButtons(audioService.isPlaying());
		        }
	    	} //non-null seekbar
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
	    // Only expandable lists are refreshed on return. An EXPANDED status triggers a new
	    // expansion, a SAVED status reloads the saved copy if it is under a day old, and any other
	    // status changes nothing.
	    if (playlistExpandable ) {
	    	AdManager.resume();
	        PlaylistStatus status = Audio314951_PlaylistManager.getStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
	        	expandPlaylist();
	        } else if (status == PlaylistStatus.SAVED) {
	        	loadPlaylistWithMaxAge(86400000L);
	        } 
	    }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
    }
    
    private void savePlaylist() {
        // The current list is placed in the manager's shared slot before the SAVE request, because
        // the service reads it from there. The PLAYLIST_SAVED reply is not acted on.
        Intent i = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314951.PlaylistManager.action.SAVE",
									null, 
									this, 
									Audio314951_PlaylistManager.class);
        String playlistFileName = "Audio314951_playlist.json";
        i.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.PlaylistManager.extra.FILENAME", 
     		   	   playlistFileName);
		Audio314951_PlaylistManager.setPlaylist(playlist);
        startService(i);                	
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        playerPreference = PodcastPreferences.getPlayMode(this);
        // The bind uses the START action with player type 0. bindRequested stays set until onStop,
        // so repeated starts before the callback do not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.audio.action.START",
            						null, 
            						Audio314951.this, 
            						AudioService.class);
            i.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.PLAYER_TYPE", 
					   0);
            bindService(i, 
            			audioServiceConnection, 
            			Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start until its connection arrives. Its connection
        // callback starts the cache status task.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when null. onStop unregisters and nulls them, so every
        // start and stop pair registers each receiver exactly once.
        if (audioReceiver == null) {
	        IntentFilter filter = 
	            	new IntentFilter("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.STATE_CHANGED");
	        filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.POSITION_CHANGED");
	        filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.TRACK_CHANGED");
	        filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null)
	          registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
	        IntentFilter filter = 
	            	new IntentFilter("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null)
	          registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
	        IntentFilter filter = 
	            	new IntentFilter("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314951.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314951.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.Audio314951.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null)
	          registerReceiver(playlistReceiver, filter);
        }
        // Sets the controls from whatever is known now; with the service not yet connected, the
        // seek bar stays disabled until onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are stored on every pause.
        savePlaylistState();
        configChanging = false;
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on each stop unless the manager is already saving.
        if (playlistExpandable && !Audio314951_PlaylistManager.isSaving(this)) {
	    	savePlaylist();
        }
        if (cacheStatusTask != null) {
        	cacheStatusTask.cancel(true);
        	cacheStatusTask = null;
        }
        // Unbinding while bindRequested is still set also releases a bind whose connection never
        // arrived.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
    	    serviceBound = false;
    	    bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        // Views are dropped so later lookups fetch them again. The refresh progress is collapsed
        // because the receiver that would end it is gone.
        trackTitleView = null;
	    seekBar = null;
	    collapseRefreshAction();
    }
    
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
	        @Override
	        public final void onServiceConnected(ComponentName className, 
	        									 IBinder service) {
	        	// The binder exposes the service through its serviceReference field.
	        	audioService = 
	        			(AudioService)((ServiceBinder)service).serviceReference.get();
	            serviceBound = true;
	            updateSeekBar();
				// Coming back to a paused player resumes the blink right away.
				if ((audioService != null) &&
					(audioService.getState() == AudioService.PlaybackState.Paused))
	        	{
					if (blinkTimer != null)
						blinkTimer.start();
	        	}
	    		if ((playlist != null) &&
	    			(audioService != null))
	    		{
	    			// When the service holds a non-empty list that is the same as this one, the
	    			// service's instance is adopted so both share one cursor and order. When its
	    			// list is missing or empty, this list is handed over. A different non-empty
	    			// list is left playing.
	    			Playlist activePlaylist = audioService.getPlaylist();
	    			if ((activePlaylist != null) &&
	    				(activePlaylist.size() != 0))
	    			{
			    		if (playlist.isSameAs(activePlaylist)) {
				    		playlist = activePlaylist;
			                audioService.startIndex = 0;
			                audioService.setAutoPlay(false);
			        		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			        		if (adapter != null)
			        			adapter.setPlaylist(playlist);
			    		}
	    			} else {
		                audioService.setPlaylist(playlist);
			            audioService.startIndex = 0;
			            audioService.setAutoPlay(false);				    		
	    			}
			        // A refresh that waited for the service starts track 0 now.
			        if (refreshPending) {
	    				playTrack(0);
	    				refreshPending = false;
	    			}
	    		}
	    		// The indicators reflect the stored modes once the service is available.
	    		updateShuffleIcon(getShuffleMode());
	            updateRepeatIcon(getRepeatMode());
	        }
	
	        @Override
	        public final void onServiceDisconnected(
	        		ComponentName className) {
	            serviceBound = false;
	        }
	    };

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
	        @Override
	        public final void onServiceConnected(ComponentName className, 
	        									 IBinder service) {
	        	// The cache file for this screen is requested before the status task starts, since
	        	// the task reads entries from the service.
	        	cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
	            cacheServiceBound = true;
	    		cacheService.requestCache("Audio314951_cache.dat");
	    		cacheStatusTask = new CacheStatusTask();
	    		cacheStatusTask.activity = Audio314951.this;
	    		cacheStatusTask.execute();
	        }
	
	        @Override
	        public final void onServiceDisconnected(
	        		ComponentName className) {
	        	cacheServiceBound = false;
	        	// Clears the session reference together with the bound flag.
	        	cacheSession = null;
	        }
	    };
    
    /** Called when the user clicks one of the music control buttons.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
	                // Play hands this list to the service and starts it at the list's current
	                // index, or at 0 without a list.
	                if (audioService != null) {
	                   	audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent i = new Intent(audioService.getPlayAction(), 
                        						null, 
                        						Audio314951.this, 
                        						audioService.getClass());
                        i.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.TRACK_INDEX", 
                        		(playlist != null) ? playlist.getCurrentIndex() : 0);
                        i.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.PLAYER_TYPE", 0);
                        startService(i);
			            getEventName();
			            getActivityTitleForAnalytics();
	                }
	                break;
                case R.id.pause:
	                if (audioService != null) {
	                	Intent i = new Intent(audioService.getPauseAction(), 
	        					null, 
	        					Audio314951.this, 
	        					audioService.getClass());
	        			startService(i);
	                }
	                break;
                case R.id.stop:
	                if (audioService != null) {
	                	Intent i = new Intent(audioService.getStopAction(), 
	        					null, 
	        					Audio314951.this, 
	        					audioService.getClass());
	        			startService(i);
	                }
	                break;
                case R.id.prev:
                	// When the service holds this list, the service moves to the previous track.
                	// Otherwise only the local cursor moves and the rows are redrawn, without
                	// playback.
                	if (isCurrentPlaylistPlaying()) {
                    	Intent i = new Intent(audioService.getPreviousAction(), 
            					null, 
            					this, 
            					audioService.getClass());
            			startService(i);
                	} else {
                		if (playlist != null) {
		                	playlist.previous();
			                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
			                	if (adapter != null)
			                		adapter.notifyDataSetChanged();
                		} else
					    		Toast.makeText(Audio314951.this, 
	        			    			R.string.error_no_playlist, 
	        			    			Toast.LENGTH_LONG).show();
                	}
                	break;
                case R.id.next:
                	// Next follows the same rule as prev, delegating to the service or moving the
                	// local cursor with a MANUAL advance.
                	if (isCurrentPlaylistPlaying()) {
                    	Intent i = new Intent(audioService.getNextAction(), 
            					null, 
            					this, 
            					audioService.getClass());
            			startService(i);
                	} else {
                		if (playlist != null) {
			                playlist.advance(Playlist.AdvanceReason.MANUAL);
		                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                	if (adapter != null)
		                		adapter.notifyDataSetChanged();
                		} else
				    		Toast.makeText(Audio314951.this, 
	        			    			R.string.error_no_playlist, 
	        			    			Toast.LENGTH_LONG).show();
                	}
                	break;
                case R.id.indicator_shuffle:
                {
                	// The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the
                	// new mode with a toast.
                	ShuffleMode mode = getShuffleMode();
		    		if (mode == ShuffleMode.SEQUENTIAL) {
		            	String feedback = 
		            			getString(R.string.audio_shuffle_is_on);
						setShuffleMode(ShuffleMode.SHUFFLE, feedback);
		    		} else {
		            	String feedback = 
		            			getString(R.string.audio_shuffle_is_off);
						setShuffleMode(ShuffleMode.SEQUENTIAL, feedback);
		    		}
                }
	         		break;
                case R.id.indicator_repeat:
                {
		    		// The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast
		    		// for each step.
		    		RepeatMode r = getRepeatMode();
		    		String feedback;
		    		switch (r) {
			    		case OFF:
			    			feedback = getString(R.string.repeating_current_song);
							setRepeatMode(RepeatMode.ONE_TRACK, feedback);
			    			break;
			    		case ONE_TRACK:
			    			feedback = getString(R.string.repeating_all_songs);
							setRepeatMode(RepeatMode.ALL_TRACKS, feedback);
			    			break;
			    		case ALL_TRACKS:
			    			feedback = getString(R.string.repeat_is_off);
							setRepeatMode(RepeatMode.OFF, feedback);
					    	break;
			    		default:
			    			break;
		    		}
                }
	         		break;
            }
        }
    }

	private boolean isDifferentFromLast(String url) {
		// A null URL counts as not different, so it never triggers a fetch.
		return ((url != null) && !url.equals(lastBad7Html));
	}

	/**
	 * Drops the pending fetch and the previous item's track info, as showTrackInfo does when a
	 * fetch ends.
	 */
	static void clearTrackInfo(Audio314951 activity) {
		// Static helper that takes the activity explicitly and resets every track info field to
		// empty.
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = "";
	}

	/**
	 * Dialog 2 is built again by the next showDialog, and onPrepareDialog puts the trackInfo
	 * fields in its views.
	 */
	static void refreshTrackInfoFields(Audio314951 activity) {
		// Removing dialog 2 discards its cached instance, so the next showDialog creates it anew.
		activity.removeDialog(TRACK_INFO_DIALOG_ID);
	}

	/**
	 * The next track info opens scrolled to the top, as in showTrackInfo.
	 */
	static void resetTrackInfoView(Audio314951 activity) {
		// Static helper that resets the stored scroll offset of the track info view.
		activity.trackInfoScrollY = 0;
	}

    /** Shows the track info dialog for the given item,
     * filled in with the given stream metadata.
     */
    void showTrackInfo(
    		final AudioItem ai,
    		final StreamMetadata md) {
    	// The pending state is cleared at once so a second result or a cancel sees nothing
    	// pending. The dialog work is posted so it runs on the main thread.
    	trackInfoTask = null;
    	pendingTrackInfoItem = null;
    	if (handler != null) {
	    	handler.post(new Runnable() {
	        	@Override
	            public final void run() {
	        		// The progress dialog is removed, not only dismissed, so the next request
	        		// creates a fresh one and restarts the fetch.
	        		removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
	        		trackInfoTitle = "";
	        		trackInfoShoutcast = "";
	        		// Metadata is compared by reference with the shared empty instance, and an
	        		// empty result shows only the item title. With a stream title, the item title
	        		// and the stream title are separated by a blank line.
	        		if ((md != null) &&
	        			(md != StreamMetadata.empty()))
	        		{
			            String newline = System.getProperty("line.separator");
			            if (md.getStreamTitle().length() > 0) {
			            	trackInfoTitle = ai.title + 
			            			newline +
			            			newline + 
			            			md.getStreamTitle();
			            } else {
			            	trackInfoTitle = ai.title;
			            }
			    	    // A non-zero status reads online, zero reads offline. Listener counts,
			    	    // peak, maximum and bitrate follow on separate lines.
			    	    trackInfoShoutcast = (md.status != 0) ? 
			    	    				getString(R.string.metadata_status_online) :
			    	    				getString(R.string.metadata_status_offline);
			                trackInfoShoutcast +=
			                        newline +
			                        getString(R.string.metadata_current_listeners,
			                                    Integer.valueOf(md.currentListeners),
			                                    Integer.valueOf(md.uniqueListeners)) +
			                                newline +
			                                getString(R.string.metadata_peak_listeners,
			                                    Integer.valueOf(md.peakListeners)) +
			                                newline +
			                                getString(R.string.metadata_max_listeners,
			                                    Integer.valueOf(md.maxListeners)) +
			                                newline +
			                            getString(R.string.metadata_bitrate,
			                                    Integer.valueOf(md.bitrate));
	        		} else {
	        			trackInfoTitle = ai.title;
	        		}
    				// Artist, album and year are cleared here, so their rows are hidden in the
    				// dialog.
    				trackInfoArtist = "";
    				trackInfoAlbum = "";
    				trackInfoYear = "";
                trackInfoDescription = ai.description;
                trackInfoScrollY = 0;
                // showingTrackInfo marks the dialog as open for onPrepareDialog and for saving
                // across recreation.
                showingTrackInfo = true;
	        		showDialog(TRACK_INFO_DIALOG_ID);
	    		  isDifferentFromLast(ai.uri);
	            }
	        });
	    } //null handler
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
    	// When sharing is enabled, the share item always sits in the toolbar with its icon;
    	// otherwise it is removed.
    	if (shareActionEnabled) {
    		MenuItem mi = menu.findItem(R.id.share);
    		if (mi != null) {
	        	mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	if (mi != null) {
	        		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        		mi.setIcon(R.drawable.ic_share_black_24dp);
	    		}
	    	}
    	} else {
    		menu.removeItem(R.id.share);
    	}
    	// Only screens that own an expandable list keep the refresh item. A refresh started before
    	// the menu existed begins showing its progress here.
    	if (needRefreshAction) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
	    	if (startProgressWhenReady)
	    		expandRefreshAction();
    	} else {
    		//is not source of playlist; cannot refresh
			refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Cancelling the progress dialog stops a running fetch and removes the dialog, so the
            // next request starts fresh. Without a running task the cancel does nothing extra.
            case GETTING_TRACK_INFO_DIALOG_ID:
        	    ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info)); 
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                		new DialogInterface.OnCancelListener() {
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
                dialog = pd;
        	    break;
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = 
                			LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView =
                			inflater.inflate(
                					R.layout.audio_track_info,
                					null);
                dialog =
                		new AlertDialog.Builder(this)
	        				.setCancelable(true)
	        				.setView(trackInfoView)
	                        .setPositiveButton(android.R.string.ok, 
	                        		new DialogInterface.OnClickListener() {
	                                    @Override
	                                    public final void onClick(
	                                    		DialogInterface dialogInterface,
	                                    		int i) {
	                                    	// OK and cancel both clear showingTrackInfo, so a
	                                    	// recreated activity does not reopen the dialog.
	                                    	showingTrackInfo = false;
	                                    }
	                                })
	                        .setOnCancelListener(
	                            new DialogInterface.OnCancelListener () {
	                                @Override
	                                public final void onCancel(DialogInterface dialog) {
	                                	showingTrackInfo = false;
	                                }
	                            })
	                        .create();
        	    break;
        	default:
        	    dialog = super.onCreateDialog(id);
        	    break;
        	}
    	return dialog;    	
    }
    
    @Override
    protected void onPrepareDialog(int id,
    							   Dialog dialog) {
    	// Runs on every showDialog for these ids. For the progress dialog this is where the fetch
    	// starts.
    	super.onPrepareDialog(id, dialog);
        switch(id) {
	        case GETTING_TRACK_INFO_DIALOG_ID:
	        {
	        	final AudioItem ai = pendingTrackInfoItem;
	        	if (ai != null) {
	            	// For a live stream, metadata is fetched unless its URI equals lastBad7Html;
	            	// in that case empty metadata is shown at once. Every result goes to
	            	// showTrackInfo.
	            	if (ai.source.isLiveStream()) {
		                if (isDifferentFromLast(ai.uri)) {
		                	pendingTrackInfoItem = ai;
		                    TrackInfoTask.TrackInfoListener listener = 
		                    		new TrackInfoTask.TrackInfoListener() {
		                        @Override
		                        public final void onTrackInfoReceived(StreamMetadata md) {
		                        	showTrackInfo(ai, md);
		                        }
		                	};
		                    Downloader d = new Downloader(listener);
		                    trackInfoTask = d;
		                    d.execute(ai.uri);
		                } else {
		                	showTrackInfo(ai, StreamMetadata.empty());
		                }
	            	} else {
	                	pendingTrackInfoItem = ai;
	                    TrackInfoTask.TrackInfoListener listener = 
	                    		new TrackInfoTask.TrackInfoListener() {
	                        @Override
	                        public final void onTrackInfoReceived(
	                        		StreamMetadata md) {
	                        	showTrackInfo(ai, md);
	                        }
	                	};
	            		// An asset is read through a file descriptor from the app's assets. Other
	            		// non-live items are fetched with StreamMetadataTask by URI.
	            		if (ai.isAsset()) {
	            			AssetInfoTask ait = new AssetInfoTask(listener);
		            		trackInfoTask = ait;
		            		try {
                                String file = ai.uri;
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder "a" and URI "b.mp3" open "a/b.mp3". A playlist
                                // still loading after a restore has no folder yet.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    file = playlist.folder + "/" + file;
                                }
			            		ait.execute(Audio314951.this.getAssets().openFd(file));
							} catch (IOException e) {
								// If the asset cannot be opened, the request is dropped and the
								// progress dialog is removed on the main thread.
								e.printStackTrace();
					    		trackInfoTask = null;
					        	pendingTrackInfoItem = null;
					        	if (handler != null) {
					        		handler.post(new Runnable() {
					                	@Override
					                    public final void run() {
					        				removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
										}
					                });
					        	} //non-null handler
							}
	            		} //asset
	            		else {
	    	                StreamMetadataTask st = new StreamMetadataTask(listener);
	    	                trackInfoTask = st;
	    	                st.execute(ai.uri);
	            		}
	            	} //not a live stream
	        	} //non-null pending item
	        	else if (handler != null) {
                	handler.post(new Runnable() {
                    	@Override
                        public final void run() {
            				Toast.makeText(Audio314951.this, 
				    			   			R.string.no_track_info, 
				    			   			Toast.LENGTH_LONG).show();
	        				removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
	    				}
	                });
                }
	        }
	        	break;
	        case TRACK_INFO_DIALOG_ID:
	        {
	        	// Fields are written only while the dialog is marked as showing. Each section's
	        	// heading, divider and text appear together, and only when its field is non-empty.
	        	if (showingTrackInfo) {
	        		if (trackInfoView != null) {
	        			TextView tv = trackInfoView.findViewById(R.id.title_text);
		        		if (tv != null) {
		        			// An empty title falls back to the no-title string instead of hiding
		        			// the row.
		        			if ((trackInfoTitle != null) && 
		        				(trackInfoTitle.length() > 0))
			        			tv.setText(trackInfoTitle);
		        			else
		        				tv.setText(getString(R.string.track_has_no_title));
		        		}
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
		        		tv = trackInfoView.findViewById(R.id.artist_text);
		        		if ((trackInfoArtist != null) && 
			        			(trackInfoArtist.length() > 0))
		        		{
		        			if (heading != null)
		        				heading.setVisibility(View.VISIBLE);
		        			if (line != null)
		        				line.setVisibility(View.VISIBLE);
		        			if (tv != null) {
		        				tv.setText(trackInfoArtist);
		        				tv.setVisibility(View.VISIBLE);
		        			}
		        		} else {
		        			if (heading != null)
		        				heading.setVisibility(View.GONE);
		        			if (line != null)
		        				line.setVisibility(View.GONE);
		        			if (tv != null)
		        				tv.setVisibility(View.GONE);
		        		}
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        tv = trackInfoView.findViewById(R.id.album_text);
		        		if ((trackInfoAlbum != null) && 
			        			(trackInfoAlbum.length() > 0))
		        		{
		        			if (heading != null)
		        				heading.setVisibility(View.VISIBLE);
		        			if (line != null)
		        				line.setVisibility(View.VISIBLE);
		        			if (tv != null) {
		        				tv.setText(trackInfoAlbum);
		        				tv.setVisibility(View.VISIBLE);
		        			}
		        		} else {
		        			if (heading != null)
		        				heading.setVisibility(View.GONE);
		        			if (line != null)
		        				line.setVisibility(View.GONE);
		        			if (tv != null)
		        				tv.setVisibility(View.GONE);
		        		}
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        tv = trackInfoView.findViewById(R.id.year_text);
		        		if ((trackInfoYear != null) && 
			        			(trackInfoYear.length() > 0))
		        		{
		        			if (heading != null)
		        				heading.setVisibility(View.VISIBLE);
		        			if (line != null)
		        				line.setVisibility(View.VISIBLE);
		        			if (tv != null) {
		        				tv.setText(trackInfoYear);
		        				tv.setVisibility(View.VISIBLE);
		        			}
		        		} else {
		        			if (heading != null)
		        				heading.setVisibility(View.GONE);
		        			if (line != null)
		        				line.setVisibility(View.GONE);
		        			if (tv != null)
		        				tv.setVisibility(View.GONE);
		        		}
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
		        		tv = trackInfoView.findViewById(R.id.shoutcast_text);
		        		if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
		        		{
		        			if (heading != null)
		        				heading.setVisibility(View.VISIBLE);
		        			if (line != null)
		        				line.setVisibility(View.VISIBLE);
		        			if (tv != null) {
		        				tv.setText(trackInfoShoutcast);
		        				tv.setVisibility(View.VISIBLE);
		        			}
		        		} else {
		        			if (heading != null)
		        				heading.setVisibility(View.GONE);
		        			if (line != null)
		        				line.setVisibility(View.GONE);
		        			if (tv != null)
		        				tv.setVisibility(View.GONE);
		        		}
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
		        		tv = trackInfoView.findViewById(R.id.description_text);
		        		if ((trackInfoDescription != null) && 
			        			(trackInfoDescription.length() > 0))
		        		{
		        			if (heading != null)
		        				heading.setVisibility(View.VISIBLE);
		        			if (line != null)
		        				line.setVisibility(View.VISIBLE);
		        			if (tv != null) {
		        				tv.setText(trackInfoDescription);
		        				tv.setVisibility(View.VISIBLE);
				        		final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
				        		if (scrollView != null) {
				        			// The scroll is posted so it runs after the text is laid out.
				        			// Only the description branch restores the offset.
				        			scrollView.post(new Runnable() {
				        				@Override
				        				public final void run() {
				        					scrollView.scrollTo(0,  trackInfoScrollY);
				        				}
				        			});
				        		}
		        			}
		        		} else {
		        			if (heading != null)
		        				heading.setVisibility(View.GONE);
		        			if (line != null)
		        				line.setVisibility(View.GONE);
		        			if (tv != null)
		        				tv.setVisibility(View.GONE);
		        		}
	        		} //non-null view
	        	} //showing track info
	        }
	        	break;
		}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// A fetch still running is cancelled so its listener cannot show a dialog on a destroyed
    	// activity.
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	pendingTrackInfoItem = null;
        audioService = null;
        // Stopping the blink ends its callbacks, which write to this activity's views.
        blinkTimer.stop();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked entries in the shuffle and repeat submenus follow the stored modes. Unknown
        // repeat modes check the off entry.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
	        SubMenu subMenu = mi.getSubMenu();
	        if (subMenu != null) {
	        	ShuffleMode shuffleMode = getShuffleMode();
	        	int shuffleItemId;
	        	if (shuffleMode == ShuffleMode.SEQUENTIAL)
	        		shuffleItemId = R.id.shuffle_mode_off;
	        	else
	        		shuffleItemId = R.id.shuffle_mode_on;
		        mi = subMenu.findItem(shuffleItemId);
		        if (mi != null) {
		        	mi.setChecked(true);
		        }
	        }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
	        SubMenu subMenu = mi.getSubMenu();
	        if (subMenu != null) {
	        	RepeatMode repeatMode = getRepeatMode();
	        	int repeatItemId;
	        	switch (repeatMode) {
	        		case OFF:
	        			repeatItemId = R.id.repeat_mode_off;
	        			break;
	        		case ALL_TRACKS:
	        			repeatItemId = R.id.repeat_mode_all;
	        			break;
	        		case ONE_TRACK:
	        			repeatItemId = R.id.repeat_mode_single;
	        			break;
	        		default:
	        			repeatItemId = R.id.repeat_mode_off;
	        			break;
	        	}
		        mi = subMenu.findItem(repeatItemId);
		        if (mi != null) {
		        	mi.setChecked(true);
		        }
	        }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when present, so a restore reads null otherwise.
        if (pendingTrackInfoItem != null)
        	outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        outState.putString(LAST_BAD_7_HTML, lastBad7Html);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; in other cases
        // no offset is saved and a restore gets 0.
        if (showingTrackInfo &&
        	(trackInfoView != null))
        {
        	View sv = trackInfoView.findViewById(R.id.scrollview);
    		if (sv != null) {
    			trackInfoScrollY = sv.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
        
    private void expandRefreshAction() {
        // When the menu is not created yet, the request is remembered in startProgressWhenReady
        // and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
        	MenuItemCompat.expandActionView(refreshMenuItem);
    		startProgressWhenReady = false;
    	} else {
    		startProgressWhenReady = true;
    	}
    }
    
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
        	MenuItemCompat.collapseActionView(refreshMenuItem);
        }
		// The deferred request is cleared even without a menu item, so a refresh that already
		// ended is not replayed later.
		startProgressWhenReady = false;
    }
    
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		// The item id carries the track position and the group id carries the action. A position
		// of -1 and unknown groups go to the base class.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1: {
					// Ringtone, notification and alarm pass through two gates: the write settings
					// permission first, then storage permission in setRingtoneWhenPermitted.
					if (ringtoneMenuEnabled) {
				        if (canWriteSettings()) {
					    	setRingtoneWhenPermitted(1, 
					    			position);
				        } else {
					    	requestWriteSettingsPermission(1, 
					    			position);		    		
				        }
					}
					break;
				}
				case 2: {
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
					    	setRingtoneWhenPermitted(2, 
					    			position);
				        } else {
					    	requestWriteSettingsPermission(2, 
					    			position);		    		
				        }
					}
					break;
				}
				case 3: {
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
					    	setRingtoneWhenPermitted(3, 
					    			position);
				        } else {
					    	requestWriteSettingsPermission(3, 
					    			position);		    		
				        }
					}
					break;
				}
				case 4: {
					if (shareMenuEnabled) {
				        Intent intent = null;
					    AudioItem ai;
					    // Sharing uses describeTrack's text, or the theme name when that text is
					    // empty. A missing playlist or item gives an error toast instead.
					    if (playlist != null) {
					    	ai = playlist.getItem(position);
					    	if (ai != null) {
					    		String trackDescription = 
					    				describeTrack(ai);
					    		String shareText;
						    	if (trackDescription.length() == 0) {
									String title = ThemeHelper.getThemeName(this, 
																 themeId);
						    		shareText = getString(R.string.listening_to, title);
						    	} else
					    		shareText = trackDescription;
						        intent = new Intent(Intent.ACTION_SEND);
						        intent.setType("text/plain");
						        intent.putExtra(Intent.EXTRA_TEXT, shareText);
					    	} //audio item
					    	else {
				    			Toast.makeText(this, 
		        			    			R.string.error_could_not_get_selected_item, 
		        			    			Toast.LENGTH_LONG).show();
					    	}
					    } else {
			    			Toast.makeText(this, 
	        			    			R.string.error_no_playlist, 
	        			    			Toast.LENGTH_LONG).show();
					    }
				        if (intent != null)
				        	startActivity(intent);
					}
					break;
				}
				case 6: {
					if (playlist != null) {
				    	AudioItem ai = playlist.getItem(position);
				    	if (ai != null) {
			            	// The selected item becomes the pending request, and opening the
			            	// progress dialog triggers the fetch in onPrepareDialog.
			            	ai.source.isLiveStream();
		            		pendingTrackInfoItem = ai;
		            		showDialog(GETTING_TRACK_INFO_DIALOG_ID);
				    	}
					}
					break;
				}
				case 11: {
			    	if (playlist != null) {
				    	AudioItem ai = playlist.getItem(position);
			            if (ai != null) {
			            	// Groups 11 and 12 start a download of a cacheable, non-live track,
			            	// with auto-play on and off respectively. Without a bound cache
			            	// service, the request goes to the service by intent.
			            	if (ai.isCacheable() && !ai.source.isLiveStream()) {
			            		//start caching
			            		if (cacheService != null) {
			            			cacheService.download(ai.uri, false, true);
			            		} else {
				            		Intent i = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.action.DOWNLOAD",
				            								null, 
				            								getApplicationContext(), 
				            								AudioCacheService.class);
				            		i.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI", 
				            				   ai.uri);
				            		i.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.AUTOPLAY", 
				            				   true);
				            		startService(i);
			            		}
			                    getEventName();
			                    getActivityTitleForAnalytics();
			            	}
			            }
					}
					break;
				}
				case 12: {
			    	if (playlist != null) {
				    	AudioItem ai = playlist.getItem(position);
			            if (ai != null) {
			            	if (ai.isCacheable() && !ai.source.isLiveStream()) {
			            		//start caching
			            		if (cacheService != null) {
				            		cacheService.download(ai.uri, false, false);
			            		} else {
				            		Intent i = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.action.DOWNLOAD",
							            						null, 
							            						getApplicationContext(), 
							            						AudioCacheService.class);
				            		i.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI", 
				            				   ai.uri);
				            		i.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.AUTOPLAY", 
				            				   false);
				            		startService(i);
			            		}
			            	}
			            }
					}
					break;
				}
				case 13: {
			    	if (playlist != null) {
			    		// Cancelling a download needs the bound cache service; otherwise nothing
			    		// happens.
			    		if (cacheService != null) {
					    	AudioItem ai = playlist.getItem(position);
				            if (ai != null) {
				            	cacheService.cancelDownload(ai.uri);
				            }
			    		}
		            }
					break;
				}
				// Groups 14 and 15 both play the track at the position.
				case 14: {
    				playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					if ((audioService != null) &&
						(playlist != null))
		    	    {
		    	    	// Pause and stop act only on the track that is current in the list the
		    	    	// service holds; other rows are ignored.
		    	    	boolean isCurrentTrack = 
		    	    			playlist.isSameAs(
		    	    					audioService.getPlaylist()) &&
		    	    					playlist.isCurrentIndex(position);
		    	    	if (isCurrentTrack) {
		    	            audioService.startIndex = 0;
							audioService.setAutoPlay(false);
		    	    		startService(new Intent(audioService.getPauseAction(), 
										null, 
										Audio314951.this, 
										audioService.getClass()));
		    	    	} 
		    	    }
					break;
				}
				case 17: {
					if ((audioService != null) &&
						(playlist != null))
		    	    {
		    	    	boolean isCurrentTrack = 
		    	    			playlist.isSameAs(
		    	    					audioService.getPlaylist()) &&
		    	    					playlist.isCurrentIndex(position);
		    	    	if (isCurrentTrack) {
		    	            audioService.startIndex = 0;
							audioService.setAutoPlay(false);
		    	    		startService(new Intent(audioService.getStopAction(), 
										null, 
										Audio314951.this, 
										audioService.getClass()));
		    	    	}
		    	    }
					break;
				}
				case 18: {
					if ((audioService != null) &&
						(playlist != null))
		    	    {
						boolean needUpdate;
		    	    	boolean isCurrentTrack = 
		    	    			playlist.isSameAs(
		    	    					audioService.getPlaylist()) &&
		    	    					playlist.isCurrentIndex(position);
		    	    	// Restart seeks the current track to 0 and resets its cached progress. For
		    	    	// another track only the cached progress is reset, and only with a bound
		    	    	// cache service; the rows are redrawn when anything was reset.
		    	    	if (isCurrentTrack) {
		    	            audioService.startIndex = 0;
							audioService.setAutoPlay(false);
		    	    		audioService.seekTo(0);
		    	    		if (cacheService != null)
		    	    			cacheService.setProgress(playlist.getUri(position), 0);
		    	    		needUpdate = true;
		    	    	} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							needUpdate = true;
		    	    	} else {
		    	    		needUpdate = false;
		    	    	}
						if (needUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
		    	    }
					break;
				}
				case 19: {
			    	if (playlist != null) {
				    	AudioItem ai = playlist.getItem(position);
			            if (ai != null) {
				    		// Deleting a cached file goes to the bound service directly, or
				    		// through a DELETE intent when it is not bound.
				    		if (cacheService != null) {
				            	cacheService.deleteFile(ai.uri);
				    		} else {
			            		Intent i = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.action.DELETE",
			            								null, 
			            								getApplicationContext(), 
			            								AudioCacheService.class);
			            		i.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI", 
			            				   ai.uri);
			            		startService(i);
				    		}
			            }
		            }
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}   
			}
		}
		else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
}
