package com.welleBex;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with one MediaPlayer. It is started with the actions below and
 * bound through LocalBinder, and it reports what it does through local broadcasts (category
 * DEFAULT).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State { Preparing, Playing, Paused, Stopped }

	// Actions
	static final String ACTION_START = "com.sampleapp.audio.action.START";
	static final String ACTION_PLAY = "com.sampleapp.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.sampleapp.audio.action.PAUSE";
	static final String ACTION_STOP = "com.sampleapp.audio.action.STOP";
	static final String ACTION_NEXT = "com.sampleapp.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "com.sampleapp.audio.action.PREVIOUS";

	// Extras of PLAY
	static final String EXTRA_TRACK_INDEX = "com.sampleapp.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.sampleapp.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.sampleapp.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.sampleapp.extra.PLAYLIST_LOAD_INTENT";

	// Broadcasts and their extras
	static final String BROADCAST_STATE_CHANGED = "com.sampleapp.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.sampleapp.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.sampleapp.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.sampleapp.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.sampleapp.broadcast.ERROR";
	static final String EXTRA_STATE = "com.sampleapp.extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.sampleapp.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = "com.sampleapp.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.sampleapp.extra.ERROR_MESSAGE";

	/**
	 * The running service, which the playlist managers reach through onPlaylistLoaded and
	 * onPlaylistExpanded. Null when none runs.
	 */
	private static AudioService instance;

	/**
	 * Retries of the current track. Callers reset it; nothing here retries.
	 */
	public int retryCount;

	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private State state = State.Stopped;
	private Playlist playlist;
	/**
	 * The track in the player while Preparing, Playing or Paused; null when Stopped.
	 */
	private AudioItem currentItem;
	/**
	 * The repeat mode while there is no playlist; a playlist carries its own.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	/**
	 * Kept for callers; nothing here pauses playback by itself, so nothing resumes it.
	 */
	private boolean resumeRequested;
	private int playerType;
	/**
	 * A PLAY that waits for the playlist with this id, and the track it plays then.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	/**
	 * A PAUSE that came while Preparing: the track stays Paused once prepared.
	 */
	private boolean pauseWhenPrepared;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START only starts the service
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		}
		else if (ACTION_PAUSE.equals(action)) {
			if (state == State.Playing) {
				player.pause();
				setState(State.Paused);
			}
			else if (state == State.Preparing) {
				pauseWhenPrepared = true;
			}
		}
		else if (ACTION_STOP.equals(action)) {
			pendingPlaylistId = null;
			stopPlayback();
		}
		else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.size() > 0) {
				playlist.moveNext(Playlist.MoveReason.MANUAL);
				startTrack(playlist.getCurrentItem());
			}
		}
		else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.size() > 0) {
				playlist.movePrevious();
				startTrack(playlist.getCurrentItem());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// With the player gone no track is loaded
		if (player != null) {
			player.release();
			player = null;
		}
		currentItem = null;
		state = State.Stopped;
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * A playlist manager has loaded a playlist (called on its worker thread).
	 */
	static void onPlaylistLoaded(Playlist loaded) {
		postTakeOver(loaded);
	}

	/**
	 * A playlist manager has expanded a playlist (called on its worker thread).
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		postTakeOver(expanded);
	}

	private static void postTakeOver(final Playlist newPlaylist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (instance != null) {
					instance.takeOver(newPlaylist);
				}
			}
		});
	}

	/**
	 * A waiting PLAY for this playlist's id plays its track from it (once it has that track). A
	 * playlist that matches the service's replaces it, keeping the current track current.
	 */
	private void takeOver(Playlist newPlaylist) {
		if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id) && newPlaylist.isValidIndex(pendingTrackIndex)) {
			pendingPlaylistId = null;
			playlist = newPlaylist;
			playTrack(pendingTrackIndex);
		}
		else if (playlist != null && playlist.matches(newPlaylist)) {
			AudioItem current = playlist.getCurrentItem();
			if (current != null) {
				newPlaylist.setCurrentIndex(newPlaylist.indexOfUri(current.uri));
			}
			playlist = newPlaylist;
		}
	}

	private void play(Intent intent) {
		pauseWhenPrepared = false;
		int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		if (trackIndex == -1) {
			// No track chosen (the play button on a playlist without a current track): the
			// playlist's current track, or the first
			trackIndex = (playlist != null && playlist.getCurrentIndex() != -1) ? playlist.getCurrentIndex() : 0;
		}
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// Not our playlist: have it loaded, and play once it arrives through onPlaylistLoaded
			pendingPlaylistId = playlistId;
			pendingTrackIndex = trackIndex;
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				try {
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e) {
					// Nobody loads it then; the PLAY waits for a later load of that playlist
				}
			}
			return;
		}
		pendingPlaylistId = null;
		playTrack(trackIndex);
	}

	/**
	 * Makes the track at index current and plays it: resumes it when it is the paused track,
	 * otherwise starts it from the beginning. Nothing happens without such a track.
	 */
	private void playTrack(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		if (state == State.Paused && item.matches(currentItem)) {
			player.start();
			setState(State.Playing);
			return;
		}
		startTrack(item);
	}

	/**
	 * Loads the item into the player and prepares it; onPrepared starts it.
	 */
	private void startTrack(AudioItem item) {
		boolean trackChanged = !item.matches(currentItem);
		pauseWhenPrepared = false;
		currentItem = item;
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		player.reset();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			if (item.isAsset()) {
				// Assets live in assets/<folder>/
				String folder = playlist.folder;
				AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else {
				// Remote files and live streams play from their uri
				player.setDataSource(item.uri);
			}
		}
		catch (IOException e) {
			fail("Unable to play " + getNowPlayingText() + ": " + e.getMessage());
			return;
		}
		player.prepareAsync();
		if (trackChanged) {
			broadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		}
		setState(State.Preparing);
		sendNowPlayingText();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (pauseWhenPrepared) {
			pauseWhenPrepared = false;
			setState(State.Paused);
			return;
		}
		mp.start();
		setState(State.Playing);
	}

	/**
	 * The track has ended: the repeat mode decides what plays next.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist == null) {
			stopPlayback();
			return;
		}
		switch (getRepeatMode()) {
			case ONE_TRACK:
				startTrack(currentItem);
				break;

			case ALL_TRACKS:
				playlist.moveNext(Playlist.MoveReason.COMPLETION);
				startTrack(playlist.getCurrentItem());
				break;

			default:
				// OFF: on to the next track, and stop after the last one (the list then starts
				// over at the first)
				int index = playlist.getCurrentIndex();
				playlist.moveNext(Playlist.MoveReason.COMPLETION);
				if (playlist.getCurrentIndex() > index) {
					startTrack(playlist.getCurrentItem());
				}
				else {
					stopPlayback();
				}
				break;
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("Unable to play " + getNowPlayingText() + " (error " + what + ", " + extra + ")");
		return true;
	}

	/**
	 * Stops, then reports the error, so that the message is the last thing a screen shows.
	 */
	private void fail(String message) {
		stopPlayback();
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void stopPlayback() {
		if (player != null) {
			player.reset();
		}
		currentItem = null;
		setState(State.Stopped);
		sendNowPlayingText();
	}

	private void setState(State newState) {
		state = newState;
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void sendNowPlayingText() {
		Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcast(intent);
	}

	private static Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void broadcast(Intent intent) {
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setResumeRequested(boolean resumeRequested) {
		this.resumeRequested = resumeRequested;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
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

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	/**
	 * True while a live stream plays.
	 */
	public boolean isStreaming() {
		return isPlaying() && currentItem.type.isLiveStream();
	}

	/**
	 * True while a prepared track is in the player: Playing or Paused.
	 */
	public boolean isTrackLoaded() {
		return state == State.Playing || state == State.Paused;
	}

	/**
	 * The current track's title, or its uri when it has none; "" when no track is current.
	 */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
	}

	/**
	 * The track in the player, null when Stopped.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * Moves within the loaded track and reports the new position.
	 */
	public void seekTo(int position) {
		if (!isTrackLoaded()) {
			return;
		}
		player.seekTo(position);
		Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		broadcast(intent);
	}

	/**
	 * The length of the loaded track in milliseconds, -1 when none is loaded.
	 */
	public int getDuration() {
		return isTrackLoaded() ? player.getDuration() : -1;
	}

	/**
	 * The position in the loaded track in milliseconds, -1 when none is loaded.
	 */
	public int getCurrentPosition() {
		return isTrackLoaded() ? player.getCurrentPosition() : -1;
	}

	public State getState() {
		return state;
	}
}
