/*
 * Background service that owns one MediaPlayer and plays from a Playlist it shares with the
 * screens. Commands arrive in onStartCommand and change the playlist's current index before
 * playCurrent builds a new player. MediaPlayer callbacks then drive the state forward: Preparing,
 * then Playing on onPrepared, then the next track or Stopped on onCompletion or onError. Every
 * state change is mirrored into playlist.playbackState and announced by a broadcast limited to
 * this app's package. Seeking, position and duration work only while a track is prepared.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the shared playlist with a MediaPlayer. The player screens bind to it and send it
 * commands as started intents (the actions behind the get*Action getters); it tells them what it
 * does through broadcasts. It keeps the playlist object it is given, and that object's current
 * index and playback state, up to date.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener {

  /** What the player does; sent by name in STATE_CHANGED. */
  public enum PlaybackState {
    Preparing,
    Playing,
    Paused,
    Stopped
  }

  private static final String PKG = "com.SolviLin.Ringtones.Mobile.Legends.Offline";
  private static final String ACTION_PLAY = PKG + ".audio.action.PLAY";
  private static final String ACTION_PAUSE = PKG + ".audio.action.PAUSE";
  private static final String ACTION_STOP = PKG + ".audio.action.STOP";
  private static final String ACTION_PREVIOUS = PKG + ".audio.action.PREVIOUS";
  private static final String ACTION_NEXT = PKG + ".audio.action.NEXT";
  private static final String BROADCAST_STATE_CHANGED = PKG + ".broadcast.STATE_CHANGED";
  private static final String BROADCAST_POSITION_CHANGED = PKG + ".broadcast.POSITION_CHANGED";
  private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
      PKG + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String BROADCAST_TRACK_CHANGED = PKG + ".broadcast.TRACK_CHANGED";
  private static final String BROADCAST_ERROR = PKG + ".broadcast.ERROR";
  private static final String EXTRA_TRACK_INDEX = PKG + ".extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = PKG + ".extra.PLAYER_TYPE";
  private static final String EXTRA_STATE = PKG + ".extra.STATE";
  private static final String EXTRA_CURRENT_ITEM = PKG + ".extra.CURRENT_ITEM";
  private static final String EXTRA_SEEK_POSITION = PKG + ".extra.SEEK_POSITION";
  private static final String EXTRA_NOW_PLAYING_TEXT = PKG + ".extra.NOW_PLAYING_TEXT";
  private static final String EXTRA_ERROR_MESSAGE = PKG + ".extra.ERROR_MESSAGE";

  /** Reset to 0 by the screens whenever they hand over a playlist; nothing reads it. */
  public int startIndex;

  private boolean autoPlay;
  /** The PLAYER_TYPE of the last command, echoed in STATE_CHANGED. */
  private int playerType;
  private Playlist playlist;
  private AudioItem currentItem;
  private PlaybackState state = PlaybackState.Stopped;
  private MediaPlayer player;
  /** Kept for when there is no playlist to hold it. */
  private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // Commands without PLAYER_TYPE keep the last value.
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
      String action = intent.getAction();
      if (ACTION_PLAY.equals(action)) {
        // A missing index gives -1, which play() treats as invalid.
        play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
      } else if (ACTION_PAUSE.equals(action)) {
        togglePause();
      } else if (ACTION_STOP.equals(action)) {
        stopPlayback();
      } else if (ACTION_PREVIOUS.equals(action)) {
        // previous() and advance() report whether they moved. When they don't, nothing happens and
        // the current track keeps playing.
        if (playlist != null && playlist.previous()) {
          playCurrent();
        }
      } else if (ACTION_NEXT.equals(action)) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
          playCurrent();
        }
      }
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // Frees the native player when the service ends, whatever state it is in.
    releasePlayer();
    super.onDestroy();
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getPreviousAction() {
    return ACTION_PREVIOUS;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  /** The playlist played from; may be null. */
  public Playlist getPlaylist() {
    return playlist;
  }

  /** Keeps the playlist object itself; playback goes on as it is. */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  /** Whether a hand-over may start playback; the screens always pass false. */
  public void setAutoPlay(boolean autoPlay) {
    this.autoPlay = autoPlay;
  }

  public PlaybackState getState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  public boolean isPreparing() {
    return state == PlaybackState.Preparing;
  }

  /** Whether a track is loaded: preparing, playing or paused. */
  public boolean hasTrack() {
    return state != PlaybackState.Stopped;
  }

  /** The item being played, or null. */
  public AudioItem getCurrentItem() {
    return currentItem;
  }

  /** Whether the current item is played from the network. */
  public boolean isStreaming() {
    return currentItem != null && !currentItem.isAsset();
  }

  /** The current item's title (its uri when untitled), or the no_track text. */
  public String getNowPlayingText() {
    if (currentItem == null) {
      return getString(R.string.no_track);
    }
    return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
  }

  /** The playback position in ms; -1 when nothing is prepared. */
  public int getPosition() {
    // Preparing does not count as prepared: the player cannot report a position or duration before
    // onPrepared.
    return isPrepared() ? player.getCurrentPosition() : -1;
  }

  /** The track's length in ms; -1 when unknown. */
  public int getDuration() {
    return isPrepared() ? player.getDuration() : -1;
  }

  /** Seeks a prepared track that is not a live stream, and tells the screens. */
  public void seekTo(int millis) {
    // Live streams have no fixed timeline to seek in.
    if (isPrepared() && !currentItem.source.isLiveStream()) {
      player.seekTo(millis);
      Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
      intent.putExtra(EXTRA_SEEK_POSITION, millis);
      broadcast(intent);
    }
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    // The mode is stored in both places, so it survives while there is no playlist and still
    // reaches a playlist that is already set.
    this.repeatMode = repeatMode;
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : repeatMode;
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    // Callbacks from a player that has since been replaced are ignored.
    if (mp == player) {
      mp.start();
      setState(PlaybackState.Playing);
    }
  }

  /** At the end of a track the playlist's repeat and shuffle modes choose the next one. */
  @Override
  public void onCompletion(MediaPlayer mp) {
    if (mp == player) {
      // Whether another track follows is decided by advance(TRACK_ENDED); when it returns false,
      // playback stops and the service stops itself.
      if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
        playCurrent();
      } else {
        stopPlayback();
      }
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    if (mp == player) {
      fail();
    }
    // Returning true marks the error as handled, so MediaPlayer does not go on to call
    // onCompletion as well.
    return true;
  }

  /**
   * Plays item index of the playlist; an invalid index plays the first track. The current track,
   * when paused, resumes instead.
   */
  private void play(int index) {
    if (playlist == null) {
      return;
    }
    // Resume only when paused at the same index on the same track. For example, paused at index 2:
    // PLAY with 2 resumes, while PLAY with 3 starts track 3 from the beginning.
    if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
        && AudioItem.sameTrack(playlist.getItem(index), currentItem)) {
      player.start();
      setState(PlaybackState.Playing);
      return;
    }
    if (playlist.isValidIndex(index)) {
      playlist.setCurrentIndex(index);
    } else {
      // Moves the index before the start so that advance() lands on the first track. Its result is
      // not checked: if nothing is found, playCurrent sees a null item and stops.
      playlist.setCurrentIndex(-1);
      playlist.advance(Playlist.AdvanceReason.MANUAL);
    }
    playCurrent();
  }

  private void togglePause() {
    // In Preparing or Stopped this does nothing.
    if (state == PlaybackState.Playing) {
      player.pause();
      setState(PlaybackState.Paused);
    } else if (state == PlaybackState.Paused) {
      player.start();
      setState(PlaybackState.Playing);
    }
  }

  /** Starts preparing the playlist's current item: an asset from the playlist's folder, else its url. */
  private void playCurrent() {
    // The old player is released before the new one is made, so only one native player exists at a
    // time.
    releasePlayer();
    AudioItem item = playlist.getCurrentItem();
    if (item == null) {
      stopPlayback();
      return;
    }
    currentItem = item;
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    // The screens hear TRACK_CHANGED and the new text before the Preparing state, and currentItem
    // is already the new track in all three broadcasts.
    broadcast(new Intent(BROADCAST_TRACK_CHANGED));
    sendNowPlayingText();
    setState(PlaybackState.Preparing);
    try {
      if (item.isAsset()) {
        String folder = playlist.folder;
        AssetFileDescriptor fd =
            getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        try {
          player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
          // The descriptor is closed whether or not setDataSource throws.
          fd.close();
        }
      } else {
        player.setDataSource(item.uri);
      }
      // Preparation runs asynchronously; playback begins in onPrepared.
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      fail();
    }
  }

  /** Stops and releases the player; the playlist keeps its current index. */
  private void stopPlayback() {
    releasePlayer();
    // currentItem is cleared before setState, so STATE_CHANGED carries no item and the now-playing
    // text goes out empty.
    currentItem = null;
    setState(PlaybackState.Stopped);
    sendNowPlayingText();
    // stopSelf ends only the started state; the service stays alive while screens are bound to it.
    stopSelf();
  }

  /** Stops after a player error; the message comes last so the screens keep showing it. */
  private void fail() {
    stopPlayback();
    Intent intent = new Intent(BROADCAST_ERROR);
    intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track));
    broadcast(intent);
  }

  private boolean isPrepared() {
    return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  private void setState(PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      // The playlist object shared with the screens always reflects the service's state.
      playlist.playbackState = newState;
    }
    Intent intent = new Intent(BROADCAST_STATE_CHANGED);
    intent.putExtra(EXTRA_STATE, newState.name());
    intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
    // The item is sent as a parcel and is null after a stop.
    intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
    broadcast(intent);
  }

  /** The current item's text; empty when there is none. */
  private void sendNowPlayingText() {
    Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    intent.putExtra(EXTRA_NOW_PLAYING_TEXT, currentItem == null ? "" : getNowPlayingText());
    broadcast(intent);
  }

  private void broadcast(Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // setPackage limits delivery to receivers in this app.
    intent.setPackage(getPackageName());
    sendBroadcast(intent);
  }
}
