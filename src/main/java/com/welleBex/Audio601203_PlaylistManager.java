/*
 * Runs playlist work one intent at a time on an IntentService worker thread: LOAD reads a saved
 * playlist and checks its age, EXPAND builds a full playlist from the loaded one plus four
 * string-array resources, and SAVE writes the loaded playlist back to a file. Results travel as
 * local broadcasts, and the AudioService is told of each loaded or expanded playlist. The static
 * loadedPlaylist is the handoff between steps, so EXPAND and SAVE need a finished LOAD or a
 * setLoadedPlaylist call first. Each step records its progress through setStatus, both in a field
 * and in shared preferences, so other components can poll it with the static getStatus helpers.
 * CANCEL is handled on the main thread by setting flags that the worker checks after loading or
 * expanding.
 */
package com.welleBex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class loads, expands and saves playlists in the background. Expanding turns the raw
 * content of the audio file list into the titles and tracks themselves.
 */
public class Audio601203_PlaylistManager extends IntentService 
{
	/**
	 * Assigned in onCreate; every broadcast in this class goes through it, so results stay inside
	 * the app process.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Written on the main thread by CANCEL and read on the worker thread, hence volatile; nothing
	 * in this class sets it back to false, so it stays true for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts carry its name, and
	 * onDestroy reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for a load or, after savePlaylist, for a save; onDestroy uses status to
	 * tell which.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance and is shared with callers; LOAD and EXPAND
	 * replace it, EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist;

// -- Constructors

	public Audio601203_PlaylistManager() 
	{
		// The name given to the IntentService worker thread.
		super("Audio601203_PlaylistManager");
	}

// -- Service methods	

    static void setLoadedPlaylist(Playlist playlist)
    {
    	// Lets other classes seed the playlist that EXPAND and SAVE operate on without running
    	// LOAD.
    	loadedPlaylist = playlist;
    }
    
    static Playlist getLoadedPlaylist()
    {
    	return loadedPlaylist;
    }
    
	@Override
	public void onCreate() 
	{
		super.onCreate();

		// sends this manager's result broadcasts
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING, the loader field holds the save in progress, so it is left running; an
		// expander is cancelled either way.
		if (status != PlaylistStatus.SAVING)	// a running save is not interrupted
		{
			if (loader != null && (loader.isPending() || loader.isRunning())) 
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) 
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread right away, while
			// onHandleIntent would queue CANCEL behind the work it is meant to stop.
			if ("com.sampledev.Audio601203.PlaylistManager.action.CANCEL".equals(action)) 
			{
				cancelled = true;

				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 

				if (expander != null) expander.cancel();

				stopSelf();
			}
		}

		// The CANCEL intent still reaches super, so it is queued as well; onHandleIntent's CANCEL
		// branch ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if ("com.sampledev.Audio601203.PlaylistManager.action.LOAD".equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.sampledev.PlaylistManager.extra.FILENAME");
				// With no extra the limit is one day; createLoadIntent always sends 0, which turns
				// the age check off.
				final long maxAgeMillis = intent.getLongExtra("com.sampledev.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				Playlist playlist = null;
				// Fail safe: validate and only load what looks like a valid filename
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation from any of the three sources wins over the load result; an
					// expander left from an earlier EXPAND on this instance counts too.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// A null playlist without a cancel means loadPlaylist already set STALE,
						// NOT_FOUND or ERROR_LOADING, and that status rides along so receivers can
						// tell why.
						Intent broadcast = new Intent();
						broadcast.setAction("com.sampledev.Audio601203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.sampledev.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.sampledev.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(broadcast);
					}
					else if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.sampledev.Audio601203.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending so a receiver calling getLoadedPlaylist finds it;
						// the broadcast carries only the id.
						setLoadedPlaylist(playlist);
						broadcast.putExtra("com.sampledev.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.sampledev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if ("com.sampledev.Audio601203.PlaylistManager.action.EXPAND".equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null, unexpandedPlaylist = loadedPlaylist;
				String playlistId = null;
				if (unexpandedPlaylist != null)
				{
					playlistId = unexpandedPlaylist.id;
					
					// Missing extras default to 0, which is passed unchanged to getStringArray
					// below.
					final int filesResId = intent.getIntExtra("com.sampledev.PlaylistManager.extra.FILES_RES_ID", 0 );
					final int titlesResId = intent.getIntExtra("com.sampledev.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.sampledev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					final int trackTypesResId = intent.getIntExtra("com.sampledev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.sampledev.PlaylistManager.extra.FILENAME");
					// Saves only when the flag is set and the filename is not empty; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) == false && intent.getBooleanExtra("com.sampledev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					playlist = null;
					// A cancel that arrived before expansion starts ends the intent here without
					// building anything.
					if (cancelled)
					{
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else
					{
						if (unexpandedPlaylist != null)
						{
							final Resources resources = this.getResources();
							if (resources != null)
							{
								// The expander may be cancelled while it runs
								expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
								if (expander != null)
								{
									final String[] files = resources.getStringArray(filesResId );
									final String[] titles = resources.getStringArray(titlesResId );
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId );
									// Set the missing metadata fields
									expander.title = unexpandedPlaylist.title;
									expander.description = unexpandedPlaylist.description;
									expander.creator = unexpandedPlaylist.creator;
									expander.version = unexpandedPlaylist.version;
									
									playlist = expander.expand(
											files, titles, descriptions, trackTypes
											).build();
								}
							}
						}
					}

					// A cancelled expansion is reported as cancelled even when expand returned a
					// playlist.
					if (expander != null && expander.isCancelled()) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (playlist != null)
						{
							// Order: status EXPANDED, notify the AudioService, replace the static
							// playlist and broadcast, then save.
							setStatus(PlaylistStatus.EXPANDED);

							// Hand the expanded playlist to the audio service
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction("com.sampledev.Audio601203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								setLoadedPlaylist(playlist);
								broadcast.putExtra("com.sampledev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								localBroadcastManager.sendBroadcast(broadcast);
							}

							// savePlaylist ends in SAVED or ERROR_SAVING, so after a save the
							// stored status no longer reads EXPANDED.
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// No loaded playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.sampledev.Audio601203.PlaylistManager.action.SAVE".equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);

				// Writes whatever playlist is currently static; with none loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.sampledev.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.sampledev.Audio601203.PlaylistManager.action.CANCEL".equals(action)) 
			{
				// handled in onStartCommand()
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
		Playlist playlist = null;

		// Kept in the field so CANCEL and onDestroy can reach it while load runs.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				final long loadStartedAt = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancel leaves status at LOADING for onHandleIntent to report; only a failure
				// sets ERROR_LOADING here.
				if (loader.isCancelled() || loader.hasFailed())
				{
					// A cancel is reported by the caller; a failure ends as ERROR_LOADING
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// Example: start 1,000,000 and saved 900,000 give an age of 100,000, fresh
					// under a one-day limit of 86,400,000; a negative age, a save time after the
					// start, counts as stale, and a limit of 0 or below skips the check.
					long playlistAge = loadStartedAt - loader.savedTimeMillis;
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Hand the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) 
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// for this branch to compile and run.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException  e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean isSuccessful = false;
		
		if (playlist != null)
		{
			if (filename != null && !"".equals(filename) )
			{
				setStatus(PlaylistStatus.SAVING);

				// Replaces any load loader with one wrapping the playlist to write; onDestroy
				// leaves it alone while status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) 
				{
					try
					{
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
						isSuccessful = true;
					} 
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		// Every path short of a completed save, whether a null playlist, a null or empty filename
		// or an IOException, ends here.
		if (isSuccessful == false)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field serves this instance; the preference makes the status visible to getStatus
		// callers elsewhere.
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences prefs = this.getSharedPreferences( "com.sampledev.Audio601203.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step; this
				// runs on the worker thread.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN; 
		final SharedPreferences prefs = context.getSharedPreferences( "com.sampledev.Audio601203.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			// valueOf needs the stored string to match a constant name; setStatus only ever writes
			// names.
			result = PlaylistStatus.valueOf( prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
		}
		return result;
	}

    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the stored status, which persists after the service stops, so it may reflect an
        // earlier run.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
        		|| 
        	status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
        		|| status == PlaylistStatus.EXPANDING;
    }
    
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(
				"com.sampledev.Audio601203.PlaylistManager.action.LOAD", 
				null, 
				context, 
				Audio601203_PlaylistManager.class);
		loadIntent.putExtra("com.sampledev.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 skips the staleness check
		loadIntent.putExtra("com.sampledev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		return loadIntent;
	}
	
    private void broadcastSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.sampledev.Audio601203.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.sampledev.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }
	
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast;
        broadcast = new Intent();
 		broadcast.setAction("com.sampledev.Audio601203.PlaylistManager.broadcast.ERROR");
 		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
 		// The status name lets receivers of the single ERROR action tell load, expand, save and
 		// cancel outcomes apart.
 		broadcast.putExtra("com.sampledev.PlaylistManager.extra.STATUS", status.name());

 		// Supporting info on the error, if applicable
 		if (filename != null)
 		{
 			broadcast.putExtra("com.sampledev.PlaylistManager.extra.FILENAME", filename);
 		}
 		if (playlistId != null)
 		{
 			broadcast.putExtra("com.sampledev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
 		}
 		
    	localBroadcastManager.sendBroadcast(broadcast);
    }
    
	public static String getActionPrefix()
	{
        // Action and broadcast names begin with this prefix; the extra keys use a different one.
        return "com.sampledev.Audio601203.PlaylistManager.";
	}
}
