/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with play, pause, previous, next, seek, shuffle and repeat controls. The playlist
 * is either built straight from resource arrays or, when expandable, loaded, expanded and saved as
 * JSON by the playlist manager service, which reports back through local broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three
 * receivers; onStop saves an expandable playlist, cancels the cache check, unbinds and
 * unregisters, so the service references can be null between those calls. Row context menus set
 * ringtone, notification or alarm sounds after permission steps, share tracks, drive cache
 * downloads and open a track info dialog filled by background metadata tasks. CacheSyncTask
 * reconciles cache entries with the playlist and playback state each time the cache service
 * connects.
 */
package com.welleBex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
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

import java.io.File;
import java.io.IOException;

/**
 * The audio player activity that plays a playlist of music files.
 */
public class Audio601197 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {
	private static boolean enableFlag = true;
	/**
	 * Static, so one helper serves every instance of this activity; isParentReachable asks it
	 * whether the parent screen can be reached under the "material" key.
	 */
	private static AndromoActivity.ParentActivityHelper parentChecker = new AndromoActivity.ParentActivityHelper();
	/**
	 * The three receivers are registered through it in onStart and unregistered in onStop, so
	 * broadcasts from the playlist manager, the ringtone service and the audio service arrive only
	 * while the activity is started.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The playlist shown in the track list. It is replaced whenever the playlist manager reports
	 * LOADED or EXPANDED, and on service connect it may be swapped for the service's own instance
	 * when the two match, so both then share one object.
	 */
	private Playlist playlist;

	private ServiceTask serviceTask;
	/**
	 * Created each time the cache service connects and cancelled and dropped in onStop, since it
	 * reads this activity's fields from a background thread.
	 */
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
    /**
     * Stays -1 until onCreate resolves it; the share text uses it to look up the app name.
     */
    int themeId = -1;
	/**
	 * Sound type waiting on a permission or settings step: 1 ringtone, 2 notification, 3 alarm, -1
	 * none. The value doubles as the permission request code, and pendingPermissionArg holds the
	 * playlist position it applies to.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionArg = -1;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * True while the track info dialog is open; saved across recreation, and when set onCreate
	 * loads the playlist with a zero max age.
	 */
	boolean showingTrackInfo;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and read by
	 * refreshTrackInfoViews and by onSaveInstanceState for its scroll position.
	 */
	private View trackInfoView;
	private int controlsBackgroundColor;
	/**
	 * Whether the playlist goes through the playlist manager (load, expand, save as JSON) instead
	 * of being built straight from resource arrays; decided in onCreate and kept in instance
	 * state.
	 */
	private boolean playlistExpandable;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast statusToast = null;

	/**
	 * Records a refresh animation request made before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation when it finds this flag set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; only an expandable playlist sets it.
	 */
	private boolean needRefresh;
	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;
	private MenuItem refreshMenuItem;
	private int themeColor = -536870913;
	private int tintColor = -536870913;

	/**
	 * When set, refreshTrackList and the audio service connection start track 0; onCreate clears
	 * it.
	 */
	private boolean playFirstOnConnect;
	/**
	 * serviceBound becomes true in onServiceConnected, while serviceBinding marks a bind already
	 * requested so onStart does not bind a second time before the connection arrives. onStop
	 * clears both.
	 */
	private boolean serviceBound = false;
    private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Track whose info is being fetched. Non-null means a lookup is running; it is saved as
	 * "GettingTrackInfo", and on restore its presence counts as info being shown.
	 */
	AudioItem trackInfoItem;
	private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean blinkVisible = false;
	/**
	 * Created together with the activity, so its posts run on the main thread; metadata callbacks
	 * use it for dialog and toast work.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Index from the launching intent's "AutoPlayTrack" extra, -1 when absent; consumed once by
	 * refreshTrackList or by the audio service connection.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Running metadata task; cancelled in onDestroy or when the progress dialog is cancelled, and
	 * cleared whenever a lookup ends.
	 */
	MetadataTask currentInfoTask;
	/**
	 * isNewTrack compares a live stream's URI with this value, and the stream's metadata is
	 * fetched only when the two differ. Saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Vertical offset of the info dialog's scroll view, saved in onSaveInstanceState and applied
	 * again after the description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * These strings fill the info dialog's sections, and a null or empty one hides its section.
	 * All are saved in instance state so a recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Last text given to setTrackTitle, kept even when no title view exists so it can be saved and
	 * restored.
	 */
	private String statusText;

    // Dialog ids
    static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs: an indeterminate progress dialog while a lookup runs, then the
	 * info dialog with the results.
	 */
	static final int DIALOG_GETTING_INFO = 3;
	/**
	 * Request code for the system write-settings screen, used for all three sound types, not only
	 * alarms.
	 */
	static final int REQUEST_CODE_SET_ALARM_SETTINGS = 50;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity() { return false; }

    /**
     * Evaluates to "audio_event": the lower-cased activity type plus a suffix.
     */
    @SuppressWarnings("ConstantConditions")
	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

	@Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio601197_activity_title);
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @SuppressWarnings("ConstantConditions")
	@SuppressLint("CommitPrefEdits")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio601197_activity_title);

		// Inflate the include layout only when needed
        final ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its own layout instead of taking
            // one from the stub.
            controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			// A null result hides the stub so no empty space is left for the controls.
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
			}
        }

		// Play and pause are kept in fields because updatePlayPauseButtons switches their
		// visibility later; the other controls only need this activity as their click listener.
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

		// Unlike the control buttons, the recycler is used without a null check, so the layout
		// must contain it.
		trackList = findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		// Create the layout manager
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		// Update the theme settings
		if (themeId == -1) {
			themeId = AppTheme.getThemeId(this);
		}

        // Restore the saved state
        boolean showingInfo = false;
		// showingInfo is true when a lookup was still running when the state was saved.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingInfo = (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved status into the title view at once, before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnConnect = false;

		// When the playlist manager is already loading or expanding, its broadcast will deliver
		// the playlist, so only the flags and the refresh animation are restored; otherwise the
		// playlist is requested or built now.
		if (!Audio601197_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check whether the playlist can be expanded
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio601197_track_types, R.array.Audio601197_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, sent to the manager as MAX_AGE_MILLISECS.
				long expirationIntervalMilliseconds = 24 * 60 * 60 * 1000; // 1 day
				if (showingTrackInfo || showingInfo) {
					// Use a zero max age while track info is being shown
					expirationIntervalMilliseconds = 0;
				}
				loadPlaylist(expirationIntervalMilliseconds);
			}
			else {
				// Otherwise build the playlist from the resource arrays
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.jsonFileName = "Audio601197/playlist_2";
				Playlist.PlaylistExpander resourceExpander = expander.addResources(this, R.array.Audio601197_track_files,
						R.array.Audio601197_track_titles,
						R.array.Audio601197_track_descriptions,
						R.array.Audio601197_track_types);
				// The built playlist takes the shuffle and repeat modes stored in preferences and
				// is shown at once, without going through the playlist manager.
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.defaultShuffleMode = getShuffleMode();
				resourceExpander.defaultRepeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshTrackList();
			}
		}
		else {
			// With saved state these flags came from the bundle; without it they are computed the
			// same way as in the branch above.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio601197_track_types, R.array.Audio601197_track_files);
			}
			if (Audio601197_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ads
		AdManager.showAds(this, findViewById(R.id.contentAdLayout));

		// Remember the current display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take its colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Play, pause, previous, next, the title and both time labels get themeColor, while the
	 * shuffle and repeat indicators get tintColor, the colour of their inactive state. A
	 * swatchColor of -1 means the toolbar theme's text colour; when the theme attribute is missing
	 * themeColor keeps its previous value. tintColor is the theme's secondary text colour derived
	 * from themeColor, or themeColor itself without a theme.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
			}
		}
		else {
			themeColor = swatchColor;
		}

		tintColor = themeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarTheme), themeColor);
		}

		ImageView view = findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		view = findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}

	/**
	 * A muted colour of -1 leaves the controls background unchanged; the vibrant colour goes to
	 * applyThemeColors, where -1 again means the toolbar theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
		if (mutedColor != -1) {
			controlsBackgroundColor = mutedColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(vibrantColor);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// The bind request carries the START action and player type 0; with BIND_AUTO_CREATE the
		// service is created if needed, and onServiceConnected follows asynchronously.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
            Intent intent = new Intent("com.sampleapp.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.sampleapp.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound for the cache checks and the download actions; onStop unbinds it.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters and
		// nulls it, so a start never registers one of them twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampleapp.broadcast.STATE_CHANGED");
			filter.addAction("com.sampleapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.sampleapp.broadcast.POSITION_CHANGED");
			filter.addAction("com.sampleapp.broadcast.TRACK_CHANGED");
			filter.addAction("com.sampleapp.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampleapp.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.sampleapp.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.Audio601197.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.Audio601197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.Audio601197.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.Audio601197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.Audio601197.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Before the binding completes, audioService may be null and this resets the controls;
		// onServiceConnected refreshes them again.
		refreshPlaybackState();
	}

	/**
	 * Only an expandable playlist is refreshed on restart: an EXPANDED status expands again, SAVED
	 * loads the JSON with a one-day max age, and any other status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio601197_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long expirationIntervalMilliseconds = 24 * 60 * 60 * 1000; // 1 day
				loadPlaylist(expirationIntervalMilliseconds);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Writes the list scroll position, the player state and the current track to the activity's
	 * own preferences, and resets retainingInstance.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showAds(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

		// Hands the playlist to the manager for saving unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio601197_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The task is cancelled before the cache service is unbound, since it calls cacheService
		// from the background.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing titleView makes the next refreshPlaybackState take its title from the service;
		// the seek bar is looked up again there as well.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels any running metadata lookup and drops the track and service references before the
	 * activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (currentInfoTask != null) {
			currentInfoTask.cancel(true);
			currentInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Flags a configuration-change recreation; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Written only when non-null, so on restore its presence tells onCreate a lookup was
		// running. The scroll offset below is saved only while the info dialog shows; otherwise
		// restore falls back to 0.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The manager's current playlist is first set to an expander-built playlist carrying the saved
	 * shuffle and repeat modes and this class name. The result arrives as PLAYLIST_EXPANDED, or as
	 * ERROR with status ERROR_EXPANDING, and both stop the refresh animation started at the end.
	 */
	private void expandPlaylist() {
        // Ask the playlist manager to expand the playlist from the resource arrays and save it
        Intent intent = new Intent("com.example.Audio601197.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio601197_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.jsonFileName = "Audio601197/playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.defaultShuffleMode = getShuffleMode();
        expander.defaultRepeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio601197_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.example.PlaylistManager.extra.FILES_RES_ID", R.array.Audio601197_track_files);
        intent.putExtra("com.example.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio601197_track_titles);
        intent.putExtra("com.example.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio601197_track_descriptions);
        intent.putExtra("com.example.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio601197_track_types);
        intent.putExtra("com.example.PlaylistManager.extra.FILENAME", "Audio601197_playlist.json");
        intent.putExtra("com.example.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * saved position. With the service bound, a pending autoplay index or playFirstOnConnect
	 * starts playback only when the service is stopped, or paused on another playlist, so a paused
	 * track of this playlist is not restarted. Example: autoPlayTrack 3 while paused on this
	 * playlist plays nothing, and the index is still reset to -1.
	 */
	private void refreshTrackList() {
		// Use the Recycler adapter and assign it to the track list
		if (trackList == null) {
			return;
		}

		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio601197));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// After instantiation, scroll to the previous position if loading cached data
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (playFirstOnConnect) {
				boolean isPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrack(0);
				}
			}
			playFirstOnConnect = false;
		}
	}

	/**
	 * Negative positions, such as RecyclerView's -1 for no position, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The playlist's current index moves first, then the item is resolved through the adapter;
	 * when none comes back the method returns with the index already moved. Before the play action
	 * starts, the service gets this playlist, a zero retry count and no pending resume request.
	 * Clearing titleView makes the next refreshPlaybackState take the now-playing text. Without a
	 * binding, the same play intent is used to bind.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem playItem = null;
		if (adapter != null) {
			playItem = (AudioItem)adapter.getItem(position);
		}
		if (playItem == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setResumeRequested(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.sampleapp.extra.TRACK_INDEX", position);
			startService(playIntent);
			titleView = null;

			// Bind to the service if it is not bound yet
			if (!serviceBound) {
                serviceBinding = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackState();
			}
		}
	}

	/**
	 * Holds the shuffle and repeat modes, apart from the activity's own preferences that hold the
	 * list position.
	 */
	private SharedPreferences getPrefs() {
        return getSharedPreferences("com.sampleapp.AudioActivity", Context.MODE_PRIVATE);
    }

	/**
	 * Applies the mode to the service and the displayed playlist, updates the icon, and stores the
	 * mode name under "REPEAT_MODE" with a synchronous commit. A null or empty message shows no
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode value, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(value);
		}
		if (playlist != null) {
			playlist.repeatMode = value;
		}

		updateRepeatIcon(value);

		// Save repeat state
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", value.name());
				editor.commit();
			}
		}

		// Display a toast
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Shuffling reorders the displayed playlist and redraws the rows. The service's playlist is
	 * shuffled only when hasSameOrder reports a different order from the displayed one, and always
	 * when there is no displayed playlist. Switching to SEQUENTIAL changes only the mode, not the
	 * current order. The mode name is stored under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode value, String toastMessage) {
		Playlist servicePlaylist = null;

		// Update settings in playlist object that the user is manipulating
		if (playlist != null) {
			playlist.shuffleMode = value;
			if (value == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		// Store mode in audio service too
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			// Found it, set the shuffle and reorder
			servicePlaylist.shuffleMode = value;

			// If the caller specified shuffle, and the two playlists don't match, reorder
			if (value == Playlist.ShuffleMode.SHUFFLE) {
				boolean playlistsMatch = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
				if (!playlistsMatch) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(value);

		// Save shuffle state
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", value.name());
				editor.commit();
			}
		}

		// Display a toast
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	// Return the saved repeat mode, falling back to the playlist or the service
	private Playlist.RepeatMode getRepeatMode() {
		// loadRepeatModePref supplies OFF when nothing is stored, so the playlist and service
		// fallbacks apply only when no preferences object is returned.
		Playlist.RepeatMode mode = loadRepeatModePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	// Return the saved shuffle mode, falling back to the playlist or the service
	private Playlist.ShuffleMode getShuffleMode() {
		// loadShuffleModePref supplies SEQUENTIAL when nothing is stored, so the fallbacks apply
		// only when no preferences object is returned.
		Playlist.ShuffleMode mode = loadShuffleModePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatModePref() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException when the stored string is not a RepeatMode
			// constant name.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleModePref() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same rule as the repeat mode: a stored string that is not a ShuffleMode name makes
			// valueOf throw.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	/**
	 * Scrolls to the index saved by saveListPosition, or to the top when none is saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (trackLayoutManager != null) {
				trackLayoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (trackLayoutManager != null) {
			int previousIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which
			// is stored as 0.
			if (previousIndex == -1) previousIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", previousIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Share is forced into the toolbar with its icon when enabled, otherwise removed. The refresh
	 * item survives only with needRefresh; keeping its reference lets startRefreshAnimation attach
	 * the progress view, and a request stored earlier in startProgressWhenReady is carried out
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Keep the refresh menu item only when a refresh is needed
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu items that match the current modes: SEQUENTIAL checks "off" and any other
	 * shuffle mode checks "on"; OFF, ONE_TRACK and ALL_TRACKS each map to their own repeat item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu submenu = shuffleModeItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int resourceId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(resourceId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu submenu = repeatModeItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int resourceId = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						resourceId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resourceId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resourceId = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = submenu.findItem(resourceId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle items leave result false, so after setting the mode the item is also passed to
		// the superclass. Repeat items act only when a playlist exists.
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.goto_current_track:
				// Brings the current track's row into view; the toast only without one
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					trackLayoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;

			case R.id.share:
			{
				// With a track loaded in the service, the text is its now-playing title (skipped
				// when it equals the "no track" placeholder) followed by the URI for URL items.
				// Otherwise the displayed playlist's current track goes through describeTrack, and
				// an empty result falls back to the app name.
				String shareText = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				result = true;
				break;
			}
		}
		return result ? result : super.onOptionsItemSelected(item);
	}

    /**
     * Gate for broadcasts, previous/next routing and seeking: true only when the service is bound
     * and its playlist matches the displayed one.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

	/**
	 * Group ids encode the action and item ids carry the row position, which onContextItemSelected
	 * reads back: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. Track
	 * info appears only when the item exists and the ringtone only when isPhoneDevice holds; an
	 * invalid position gets no items.
	 */
	@Override
	public final void onCreateItemMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

			if (ringtoneMenuEnabled && isPhoneDevice()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
        }
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position, and -1 goes to the superclass. Groups 1 to 3 need
		// write-settings access first and then storage permission through requestSetSound; groups
		// 11 to 19 drive cache downloads and playback for the row. Every handled group returns
		// true, even when it did nothing.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			case 1:
				// Request permission to write settings, if necessary
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestSetSound(1, position);
					}
					else {
						requestWriteSettings(1, position);
					}
				}
				break;

			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestSetSound(2, position);
					}
					else {
						requestWriteSettings(2, position);
					}
				}
				break;

			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestSetSound(3, position);
					}
					else {
						requestWriteSettings(3, position);
					}
				}
				break;

			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String shareText = describeTrack(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 11:
				// Download action
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isDownloadable()) {
							if (!audioItem.type.isLiveStream()) {
								// Try to autoplay the file when the download is done
								int requestCode = RequestCodes.next();
								// Extras are not part of a pending intent's identity, so each
								// download draws new request codes; otherwise a second download
								// would get back the first one's pending intent with its old
								// extras. The play intent carries the reload intent, the playlist
								// id and the manager's action prefix, and the cache service fires
								// it after the download.
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								Intent playFileIntent = new Intent("com.sampleapp.audio.action.PLAY", null, this, AudioService.class);
								playFileIntent.putExtra("com.sampleapp.extra.TRACK_INDEX", position);
								playFileIntent.putExtra("com.sampleapp.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									playFileIntent.putExtra("com.sampleapp.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playFileIntent.putExtra("com.sampleapp.extra.PLAYLIST_MANAGER_PREFIX", Audio601197_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playFileIntent.putExtra("com.sampleapp.extra.TITLE", title);
								}

								// Try to reload the playlist when the download is done
								Intent loadIntent = Audio601197_PlaylistManager.createLoadIntent(this, "Audio601197_playlist.json");
								int loadRequestCode = RequestCodes.next();
								PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
								playFileIntent.putExtra("com.sampleapp.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

								// Create the actual pending intent
								PendingIntent afterIntent = PendingIntent.getService(this, requestCode, playFileIntent, 0);
								if (afterIntent != null) {
									// A bound cache service is called directly; otherwise the same
									// download goes out as a service intent with the pending
									// intent attached.
									if (cacheService != null) {
										cacheService.downloadFile(audioItem.uri, false, true, afterIntent);
									}
									else {
                                        Intent intent = new Intent("com.welleBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.welleBex.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.welleBex.extra.AUTOPLAY", true);
                                        intent.putExtra("com.welleBex.extra.AUTOPLAY_INTENT", afterIntent);
										startService(intent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;

			case 12:
				// Download action without autoplay
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isDownloadable()) {
							if (!audioItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri);
								}
								else {
									Intent intent = new Intent("com.welleBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.welleBex.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.welleBex.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				}
				break;

			case 13:
				// Remove action
				if (playlist != null) {
					// Cancelling needs the bound cache service; without it nothing happens.
					if (cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;

			case 14:
				// Play action
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				// Stream action
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause action
				if (audioService != null && playlist != null) {
					// Pause and stop act only on the row that is the current track of the playlist
					// the service is playing.
					if (playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setResumeRequested(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
				}
				break;

			case 17:
				// Stop action
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setResumeRequested(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
				}
				break;

			case 18:
				// Rewind action
				if (audioService != null && playlist != null) {
					// For the service's current track, playback seeks to 0 and the rows are
					// redrawn; for any row with the cache service bound, its stored file index for
					// the URI is reset to 0.
					boolean invalidate = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setResumeRequested(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setFileIndex(playlist.getUri(position), 0);
						}
						invalidate = true;
					}
					else if (cacheService != null) {
						cacheService.setFileIndex(playlist.getUri(position), 0);
						invalidate = true;
					}
					if (invalidate) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Remove from cache action
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// A bound cache service deletes directly; otherwise a DELETE intent for
						// the URI is sent.
						if (cacheService != null) {
							cacheService.deleteFromCache(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.welleBex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welleBex.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// trackInfoItem must be set before showDialog, because onPrepareDialog
						// reads it to start the lookup.
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_INFO);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * The request is recorded first so the dialog and permission callbacks can finish it. Without
	 * storage permission it either explains first (OK requests it, any other outcome clears the
	 * request) or requests at once, using the sound type as request code so
	 * onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and alarm. With
	 * permission the sound is set now and the request cleared.
	 */
	private void requestSetSound(int type, int position) {
		// Ensure permission
		pendingPermissionRequest = type;
		pendingPermissionArg = position;
		int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionState != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface di, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio601197.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										pendingPermissionArg = -1;
										break;

									default:
										pendingPermissionRequest = -1;
										pendingPermissionArg = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionArg = -1;
							}
						}
				);
			}
			else {
				// Just request
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else {
			switch (type) {
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionArg = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing
	 * without a button reaches the cancel listener.
	 */
	private void showConfirmDialog(String messageText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The permission was granted
					setRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The permission was granted
					setRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The permission was granted
					setRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionArg = -1;
	}

	/**
	 * Request write settings app op.
	 */
	private void requestWriteSettings(int type, int position) {
		// Ensure permission
		pendingPermissionRequest = type;
		pendingPermissionArg = position;
		// OK opens the system screen that lets this package modify system settings; returning from
		// it reaches onActivityResult with REQUEST_CODE_SET_ALARM_SETTINGS, which resumes the
		// pending request. Cancel or dismissal clears it.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, REQUEST_CODE_SET_ALARM_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionArg = -1;
								break;

							default:
								pendingPermissionRequest = -1;
								pendingPermissionArg = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionArg = -1;
					}
				}
		);
	}

	/**
	 * Returns whether this app can write to system settings.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		// Below API 23 (M) the check always passes; from M on Settings.System.canWrite decides.
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Lookup state is cleared at once, and the dialog work is posted to uiHandler so it runs on
	 * the main thread whatever thread calls back. A null result or LoadResult.empty() (compared by
	 * reference) gives only the item title and no status text. Otherwise a song title follows the
	 * item title after a blank line, e.g. "Radio" and "Song" give "Radio", an empty line, "Song",
	 * and five status lines come from the result. Artist, album and year are always blanked.
	 */
	void fetchTrackInfo(AudioItem item, LoadResult result) {
		// No task is fetching track info any more
		currentInfoTask = null;
		trackInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					Audio601197.this.removeDialog(DIALOG_GETTING_INFO);
					if (result != null && result != LoadResult.empty()) {
						String newLine = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewTrack(item.uri);
				}
			});
		}
	}

	/**
	 * True for any non-null URL that differs from lastBadHtml; a null URL never counts as new.
	 */
	private boolean isNewTrack(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Blanks the track info strings and the saved scroll position.
	 */
	void resetTrackInfo() {
		trackInfoTitle = "";
		trackInfoAlbum = "";
		trackInfoArtist = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		trackInfoScrollY = 0;
	}

	/**
	 * Ends the track info lookup: no task is fetching track info any more.
	 */
	void endTrackInfoLookup() {
		currentInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Fills the open track info dialog's views from the trackInfo strings.
	 */
	void refreshTrackInfoViews() {
		// Does nothing unless the info dialog is showing and its view exists.
		if (!showingTrackInfo || trackInfoView == null) {
			return;
		}

		// Hide/show items in the dialog
		TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
		if (titleTextView != null) {
			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
				titleTextView.setText(trackInfoTitle);
			}
			else {
				titleTextView.setText(getString(R.string.track_has_no_title));
			}
		}

		// Each section below (artist, album, year, status, description) shows its heading, divider
		// and text only for a non-empty string and hides all three otherwise.
		View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
		View viewLine = trackInfoView.findViewById(R.id.artist_line);
		TextView textView = trackInfoView.findViewById(R.id.artist_text);
		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			if (viewHeading != null) {
				viewHeading.setVisibility(View.VISIBLE);
			}
			if (viewLine != null) {
				viewLine.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackInfoArtist);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (viewHeading != null) {
				viewHeading.setVisibility(View.GONE);
			}
			if (viewLine != null) {
				viewLine.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		viewHeading = trackInfoView.findViewById(R.id.album_heading);
		viewLine = trackInfoView.findViewById(R.id.album_line);
		textView = trackInfoView.findViewById(R.id.album_text);
		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			if (viewHeading != null) {
				viewHeading.setVisibility(View.VISIBLE);
			}
			if (viewLine != null) {
				viewLine.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackInfoAlbum);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (viewHeading != null) {
				viewHeading.setVisibility(View.GONE);
			}
			if (viewLine != null) {
				viewLine.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		viewHeading = trackInfoView.findViewById(R.id.year_heading);
		viewLine = trackInfoView.findViewById(R.id.year_line);
		textView = trackInfoView.findViewById(R.id.year_text);
		if (trackInfoYear != null && trackInfoYear.length() > 0) {
			if (viewHeading != null) {
				viewHeading.setVisibility(View.VISIBLE);
			}
			if (viewLine != null) {
				viewLine.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackInfoYear);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (viewHeading != null) {
				viewHeading.setVisibility(View.GONE);
			}
			if (viewLine != null) {
				viewLine.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
		textView = trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			if (viewHeading != null) {
				viewHeading.setVisibility(View.VISIBLE);
			}
			if (viewLine != null) {
				viewLine.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackInfoShoutcast);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (viewHeading != null) {
				viewHeading.setVisibility(View.GONE);
			}
			if (viewLine != null) {
				viewLine.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		viewHeading = trackInfoView.findViewById(R.id.description_heading);
		viewLine = trackInfoView.findViewById(R.id.description_line);
		textView = trackInfoView.findViewById(R.id.description_text);
		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			if (viewHeading != null) {
				viewHeading.setVisibility(View.VISIBLE);
			}
			if (viewLine != null) {
				viewLine.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackInfoDescription);
				textView.setVisibility(View.VISIBLE);
				final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// Posted so the saved offset is applied after the new text is laid out; the
					// offset is restored only when a description is shown.
					scrollView.post(new Runnable() {
						@Override
						public final void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		}
		else {
			if (viewHeading != null) {
				viewHeading.setVisibility(View.GONE);
			}
			if (viewLine != null) {
				viewLine.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Managed dialogs: showDialog builds a dialog once and reuses it, removeDialog discards it so
	 * the next showDialog builds a new one, and onPrepareDialog runs before every showing.
	 */
	@SuppressWarnings("deprecation")
	@Override
	@SuppressLint("InflateParams")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_GETTING_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops a running lookup and removes the dialog so
				// it is rebuilt next time.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (currentInfoTask != null) {
							currentInfoTask.cancel(true);
							currentInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				break;

			case DIALOG_TRACK_INFO:
				// Inflated anew whenever the dialog is built, so trackInfoView always refers to
				// the latest dialog's content.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int id) {
								// OK and cancel both clear showingTrackInfo, so
								// refreshTrackInfoViews and onSaveInstanceState treat the dialog
								// as closed.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The info dialog refills its views on each showing; the progress dialog starts a lookup
		// chosen by the track's type.
		if (id == DIALOG_TRACK_INFO) {
			refreshTrackInfoViews();
		}
		else if (id == DIALOG_GETTING_INFO) {
			AudioItem track = trackInfoItem;
            if (track != null) {
                // A live stream's metadata is fetched only for a URL isNewTrack accepts; otherwise
                // the info dialog opens at once with an empty result.
                if (track.type.isLiveStream()) {
                    // If it's a new track, try to get info from Shoutcast
                    if (isNewTrack(track.uri)) {
                        trackInfoItem = track;
                        IcyMetadataTaskListener callback = new IcyMetadataTaskListener() {
                            @Override
                            public final void onTaskCompleted(LoadResult result) {
                                fetchTrackInfo(track, result);
                            }
                        };

                        IcyMetadataTask task = new IcyMetadataTask(callback);
                        currentInfoTask = task;
                        task.execute(track.uri);
                    }
                    else {
                        fetchTrackInfo(track, LoadResult.empty());
                    }
                } else {
                    // Try to get the info from the ID3 tag
                    trackInfoItem = track;
                    // Reads trackInfoItem again on completion, so a lookup cancelled meanwhile
                    // (which clears it) shows nothing. Defaults come from the playlist item, and
                    // tags, when present, supply artist, album and year.
                    MetadataTaskListener callback = new MetadataTaskListener() {
                        @Override
                        public final void onTaskCompleted(Metadata result) {
                            AudioItem track = trackInfoItem;
                            if (track != null) {
                                trackInfoTitle = track.title;
                                trackInfoShoutcast = "";
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = track.description;
                                trackInfoScrollY = 0;
                                if (result != null && result.hasTags()) {
                                    trackInfoArtist = result.getArtist();
                                    trackInfoAlbum = result.getAlbum();
                                    trackInfoYear = result.getYear();
                                }

                                currentInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_INFO);

                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);

                                isNewTrack(track.uri);
                            }
                        }
                    };

                    if (track.isAsset()) {
                        LocalMetadataTask task = new LocalMetadataTask(callback);
                        currentInfoTask = task;

                        String filePath = null;
                        try {
                            filePath = track.uri;
                            // A restored dialog may run before the playlist has loaded; the asset
                            // then cannot be found, and the failure is shown.
                            String folderPath = playlist != null ? playlist.folder : null;
                            // An asset opens from the playlist folder when it has one, e.g. folder
                            // "music" and uri "a.mp3" give "music/a.mp3".
                            if (folderPath != null && !"".equals(folderPath)) {
                                filePath = folderPath + "/" + filePath;
                            }
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(filePath);
                            task.execute(fileDescriptor);
                        } catch (IOException e) {
                            // On failure the lookup state is cleared, and the progress dialog
                            // removal and the toast are posted to the main thread.
                            e.printStackTrace();
                            currentInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                        Toast.makeText(Audio601197.this, String.format("Can't open data source: %s", track.uri), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        currentInfoTask = task;
                        task.execute(track.uri);
                    }
                }
            } else {
                // Dismiss the dialog
                if (uiHandler != null) {
                    // With no track the progress dialog is removed through a post, so the removal
                    // runs after the current showDialog call has finished.
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    });
                }
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the write-settings screen, granted access resumes a pending sound request, which
		// then passes the storage permission step; without access the request is dropped. The
		// superclass is called for every code.
		if (requestCode == REQUEST_CODE_SET_ALARM_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
					requestSetSound(pendingPermissionRequest, pendingPermissionArg);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhoneDevice() {
		// A missing telephony service counts as a phone; otherwise any phone type other than NONE
		// does.
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid position, not a
	 * live stream, and for ringtones a phone device. Only then does SetRingtoneService start with
	 * the item, the playlist folder and the type; its result broadcasts go to SetRingtoneReceiver.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

		if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.sampleapp.SetRingtoneService.AUDIO_ITEM", audioItem);
			intent.putExtra("com.sampleapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.sampleapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		}
		else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Only the three RingtoneManager types have a name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String result;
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /*
	 * Checks if external storage is mounted available
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

	/**
	 * Builds "Title (Album, Artist, Year)" from the fields present, e.g. "Song", no album, artist
	 * "Band" and year "1999" give "Song (Band, 1999)"; the parentheses are dropped when none is
	 * present. URL items get their URI appended after a space, and without a title only the URI is
	 * used. The text is always wrapped in the listening_to string, even when empty.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isUrl()) {
                    title = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                text = title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
		}

		return getString(R.string.listening_to, text);
	}

	@Override
	public void onClick(View view) {
        if (view == null) {
            return;
        }

        // Play sends the current index (0 without a playlist) and player type 0. Previous and next
        // go through the service only when it plays this playlist; otherwise they just move the
        // displayed playlist's selection and redraw the rows. Shuffle toggles between two modes,
        // and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
        int id = view.getId();
        if (id == R.id.play) {
            // Play/resume button
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.sampleapp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.sampleapp.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
        }
		else if (id == R.id.pause) {
            // Pause button
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop) {
			// Stop button
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev) {
			// Previous
			if (isPlayingPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else {
				if (playlist != null) {
					playlist.movePrevious();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			// Next
			if (isPlayingPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else {
				if (playlist != null) {
					playlist.moveNext(Playlist.MoveReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
    }

	/**
	 * Without a menu item yet, the request is stored in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Removes the progress view and drops any stored request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up each time because onStop clears the field. When this playlist is
	 * not playing, the controls reset to zero and the "no track" title. Otherwise the bar's range
	 * is the duration, a -1 position or duration shows "0:00", and progressUpdater starts while
	 * the service plays. The title is replaced only when no title view is cached or no real status
	 * is showing, so an error text survives refreshes.
	 */
	private void refreshPlaybackState() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService == null || !isPlayingPlaylist()) {
			// Clear
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlink();
			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		// Fill in
		seekBar.setEnabled(true);
        if (audioService.isTrackLoaded()) {
            seekBar.setMax(audioService.getDuration());
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormat.format(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int totalTime = audioService.getDuration();
            if (totalTime != -1) {
                setTotalTime(TimeFormat.format(totalTime));
            } else {
                setTotalTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }

		// Listen for progress updates
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			public final void onStopTrackingTouch(SeekBar seekBar) {
			}

			// Only user drags act: the time label follows the thumb, and the service seeks only
			// when it is playing this playlist.
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormat.format(progress));
				}
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.example.Audio601197.PlaylistManager.action.LOAD", null, this, Audio601197_PlaylistManager.class);
		intent.putExtra("com.example.PlaylistManager.extra.FILENAME", "Audio601197_playlist.json");
		intent.putExtra("com.example.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * The playlist travels through the manager's static current-playlist slot, which must be set
	 * before the save action starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.example.Audio601197.PlaylistManager.action.SAVE", null, this, Audio601197_PlaylistManager.class);
		intent.putExtra("com.example.PlaylistManager.extra.FILENAME", "Audio601197_playlist.json");
		Audio601197_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * When both buttons exist, exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Show the pause button only while this playlist is playing
		boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and uses themeColor; every other mode resets the shuffle
	 * drawable with tintColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with themeColor, OFF
	 * and other modes with tintColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so rapid toggles replace its text instead of queueing new toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	private void setTotalTime(String text) {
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

	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void resetBlink() {
		// The blinker may have left the time label invisible, so the label is shown again after
		// stopping.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean cacheFileExists(String path) {
		// False when the cache service is unbound or the path is null or empty.
		return cacheService != null && path != null && path.length() > 0 && new File(path).exists();
	}

	// Hand the given playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service playlist the new one is handed over directly. When the service holds a
		// different playlist that matches the new one, its current track is carried over: the old
		// index is kept if it still points at the item being played, otherwise the item is
		// searched by equality and then by URI. A different, non-matching playlist leaves the
		// service untouched. Otherwise the service's state is copied before the hand-over.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.applyRatings();
				if (!oldPlaylist.sameAs(playlist)) {
					if (!oldPlaylist.matches(newPlaylist)) {
						return;
					}
					int trackIndex = oldPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areEqual(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackIndex = newPlaylist.indexOf(currentTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// On connect, "audio_cache.dat" is selected, "Audio601197_cache.dat" is merged into it,
		// and CacheSyncTask starts; disconnect clears cacheBound and serviceTask.
		public final void onServiceConnected(ComponentName className, IBinder baseBinder) {
            LocalBinder binder = (LocalBinder)baseBinder;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio601197_cache.dat");
			// Check the cache entries against the playlist in the background.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio601197.this;
			cacheSyncTask.execute();
		}

		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			serviceTask = null;
		}
	};

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Refreshes the controls and resumes the blink for a paused track of this playlist, then
		// reconciles playlists: a non-empty service playlist matching the displayed one replaces
		// it, an empty or missing one is replaced by the displayed one, and a different non-empty
		// one is left alone. A pending autoplay index or playFirstOnConnect then plays without the
		// stopped-or-paused check that refreshTrackList applies.
		public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Initial setup
			refreshPlaybackState();
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.State.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// Update the playlist
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist != null && newPlaylist.size() != 0) {
					if (playlist.matches(newPlaylist)) {
						playlist = newPlaylist;
						audioService.retryCount = 0;
						audioService.setResumeRequested(false);
						PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				}
				else {
					// Update the service to match the main playlist
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setResumeRequested(false);
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				}
				else {
					if (playFirstOnConnect) {
						playTrack(0);
						playFirstOnConnect = false;
					}
				}

			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible while a track is
	 * paused; resetBlink stops it.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reschedules itself every second only while the service is playing, so it ends on its own
	 * after pause or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // and again soon
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every action is ignored unless the service is playing the displayed playlist.
			String action = intent.getAction();

			// Verify the broadcast corresponds to the currently-displayed playlist
			if (!isPlayingPlaylist()) {
				return;
			}

			// AudioService.State.valueOf below throws when the state name is missing or unknown.
			if ("com.sampleapp.broadcast.STATE_CHANGED".equals(action)) {
				// If state changed, update UI
				String stateName = intent.getStringExtra("com.sampleapp.extra.STATE");
				intent.getIntExtra("com.sampleapp.extra.PLAYER_TYPE", 0);
				//noinspection EnumSwitchStatementWhichMissesCases
				switch (AudioService.State.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						refreshPlaybackState();
						updatePlayPauseButtons(true);
						resetBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					case Stopped:
                        // On stop, a real title is blanked while the "no track" placeholder stays.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.sampleapp.broadcast.POSITION_CHANGED".equals(action)) {
				// If just position changed, update the seekbar and time
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.sampleapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
			}
			else if ("com.sampleapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.sampleapp.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; while stopped, a real title already showing is
                // blanked instead of replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
			else if ("com.sampleapp.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.sampleapp.broadcast.ERROR".equals(action)) {
				// Errors show in the title slot, where refreshPlaybackState does not overwrite
				// them.
				String errorMessage = intent.getStringExtra("com.sampleapp.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.sampleapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.sampleapp.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.Audio601197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isPlaying is judged against the old playlist before it is replaced: true when
				// the service has no playlist or plays a matching one. The stored modes are read
				// first and carried onto the loaded playlist.
				boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the new playlist
				Playlist newPlaylist = Audio601197_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Replace the playlist
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is written back through the manager, then handed to the
					// service if the service was playing the old one.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlaybackState();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.State.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.example.Audio601197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist could not be loaded from JSON file, so expand it
				expandPlaylist();
			}
			else if ("com.example.Audio601197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as LOADED but without saving or refreshing the playback controls; the
				// refresh animation stops even when no playlist came back.
				boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the new playlist
				Playlist newPlaylist = Audio601197_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Replace the playlist
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.example.Audio601197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.example.Audio601197.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.example.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for an unknown status; only an expansion error stops the
					// refresh animation.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
                            stopRefreshAnimation();
							break;

						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;
					}
				}
			}
		}
	}

	final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {
		Audio601197 activity;

		@Override
		protected final Boolean doInBackground(Object[] objects) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			// Retrieve the cache and check it against the playlist
			if (currentPlaylist != null && activity.cacheService != null) {
				// A cached flag survives only while the cache is enabled. Queued downloads restart
				// while downloads are enabled.
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean downloadEnabled = CachePrefs.isDownloadEnabled();

				// Service may not be bound yet
				if (activity.audioService != null) {
					// With the service bound, a PLAYING or STREAMING entry that is not this
					// playlist's current track becomes STOPPED, and the current track's entry is
					// set to STREAMING, PLAYING or PAUSED from the service state.
					boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());

					// Get the currently-playing item
					AudioItem currentPlaying = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.none();

					// When this playlist is not playing, items are matched against
					// AudioItem.none(). The loop stops early once the task is cancelled.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							boolean isCurrentPlaying = item.matches(currentPlaying);

							// Look up the cache item. This object must not be stored because it can change in the background.
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// Verify that the cache file still exists
								if (cacheItem.cached) {
									// A cached entry loses its flag when the cache is disabled or its
									// file is gone.
									if (!(cacheEnabled && activity.cacheFileExists(cacheItem.path))) {
										activity.cacheService.setFileFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									// A finished download becomes cached only if the cache is enabled
									// and the file exists; otherwise it goes back to READY.
									if (cacheEnabled && activity.cacheFileExists(cacheItem.path)) {
										activity.cacheService.setFileFlag(uri, true);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.Status.READY);
									}
									changed = true;
								}

								// Check state to see if control needs to be reset
								CacheItem.Status state = cacheItem.status;
								if (downloadEnabled && state == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!isPlaying || !isCurrentPlaying)) {
									activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							// Check and update the cache item if needed
							if (isPlaying && isCurrentPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without the service only cached flags and finished downloads are checked;
					// queued downloads and play states are left alone.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.cacheFileExists(cacheItem.path))) {
										activity.cacheService.setFileFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (cacheEnabled && activity.cacheFileExists(cacheItem.path)) {
										activity.cacheService.setFileFlag(uri, true);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.Status.READY);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() { /* do nothing */ }

		@Override
		protected final void onPostExecute(Boolean result) {
			// Skipped when cancelled, when nothing changed, or when the list is gone.
			if (!isCancelled() && result && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

}
