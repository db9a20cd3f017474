/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. LOAD reads a file, rejects it when it is older
 * than a maximum age, and stores the result in the static currentPlaylist. EXPAND builds a new
 * playlist from that one plus four string-array resources, and SAVE writes currentPlaylist to a
 * file, so both rely on a playlist having been set first. Every status change goes both to a
 * volatile field and to SharedPreferences, which the static readStatus helpers read without
 * touching the service. CANCEL is acted on in onStartCommand on the main thread, where it flags
 * the loader or expander the worker is using.
 */
package com.welleBex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Saves, loads, & expands current playlist in a background thread.
 * IntentService automatically handles multiple start requests; only handling
 * one at a time is sufficient here.
 */
public class Audio601197_PlaylistManager extends IntentService {

    /**
     * Sends the result broadcasts; set once in onCreate() and not changed after.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread. savePlaylist reuses it for writing, so it holds whichever load or save ran
     * last.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Assigned before expand() runs, so a CANCEL or onDestroy on the main thread can cancel an
     * expansion in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status. broadcastError sends its name, and onDestroy checks it to
     * leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never cleared in this class, so LOAD and EXPAND requests still queued in
     * the same service instance end as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so the playlist outlives each service instance that IntentService creates and
     * destroys as its queue fills and drains. LOAD and EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Audio601197_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio601197_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any request is delivered, so broadcastManager is set before the
        // first broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save is left to finish, because loader also serves saves; only a load in progress is
        // marked cancelled. Expansions are cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, before it is queued, so CANCEL
        // can reach a load or expansion the worker is still running. stopSelf() then leads to
        // onDestroy.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.example.Audio601197.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.example.Audio601197.PlaylistManager.action.LOAD".equals(action)) {
                Playlist newly_loaded_playlist;
                // LOADING is written first so that isLoadingOrExpanding reports true while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                		"com.example.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long max_age_millisecs = intent.getLongExtra(
                		"com.example.PlaylistManager.extra.MAX_AGE_MILLISECS",
                		DateUtils.DAY_IN_MILLIS);
                // A null or empty filename ends the request with ERROR_LOADING and a broadcast
                // with STATUS, plus FILENAME when the name is empty rather than null.
                if (filename != null && !"".equals(filename)) {
                	newly_loaded_playlist = loadPlaylist(filename, max_age_millisecs);
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, /* playlist_id */ null);
                	return;
                }
                // Cancellation is checked only after loadPlaylist returns. A CANCEL therefore
                // drops even a successfully read playlist: currentPlaylist is left unchanged, and
                // the ERROR broadcast carries STATUS CANCELLED_LOADING and the filename.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, /* playlist_id */ null);
                } else {
                    if (newly_loaded_playlist != null) {
                        if (newly_loaded_playlist != null) {
                            Intent out_intent = new Intent();
                            out_intent.setAction(
                            		"com.example.Audio601197.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            out_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist() see the new one. The status stays
                            // FRESH, as loadPlaylist set it.
                            currentPlaylist = newly_loaded_playlist;
                            out_intent.putExtra("com.example.PlaylistManager.extra.FILENAME",
                            		filename);
                            out_intent.putExtra(
                            		"com.example.PlaylistManager.extra.PLAYLIST_ID",
                            		newly_loaded_playlist.id);
                            broadcastManager.sendBroadcast(out_intent);
                        }
                    } else {
                        // A null result without cancellation carries whatever status loadPlaylist
                        // left, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell
                        // an old file from a missing one.
                        Intent out_intent = new Intent();
                        out_intent.setAction(
                                "com.example.Audio601197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        out_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        out_intent.putExtra("com.example.PlaylistManager.extra.STATUS",
                                status.name());
                        out_intent.putExtra("com.example.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastManager.sendBroadcast(out_intent);
                    }
                }
            } else if ("com.example.Audio601197.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newly_expanded_playlist = null;
                // Reads the static field once, so the id, metadata and expansion all come from the
                // same playlist even if another caller replaces it meanwhile.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(/* filename */ null, /* playlist_id */ null);
                	return;
                }
                // Each resource id defaults to 0 when its extra is absent.
                // Resources.getStringArray throws Resources.NotFoundException for an id it cannot
                // find.
                int files_resource_id = intent.getIntExtra(
                        "com.example.PlaylistManager.extra.FILES_RES_ID", 0);
                int titles_resource_id = intent.getIntExtra(
                        "com.example.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptions_resource_id = intent.getIntExtra(
                        "com.example.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int track_types_resource_id = intent.getIntExtra(
                        "com.example.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(
                        "com.example.PlaylistManager.extra.FILENAME");
                // A null filename still passes the empty-string test. With SAVE_AFTER_EXPANDING
                // true, the save is then attempted and savePlaylist reports ERROR_SAVING.
                boolean save_after_expanding = (!"".equals(filename) && intent.getBooleanExtra(
                        "com.example.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ));
                // A CANCEL received while earlier requests were queued stops the expansion before
                // the expander is built.
                if (cancelled) {
                	newly_expanded_playlist = null;
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(/* filename */ null, playlist.id);
                    return;
                } else  if (playlist != null) {
                	Resources resources = getResources();
	                if (resources != null) {
	                	// Stored in the field before expand() so that the main thread can cancel
	                	// it mid-run.
	                	expander = new Playlist.PlaylistExpander(playlist.id,
	                			playlist.name);
	                	if (expander != null) {
		                    String[] resFiles = resources.getStringArray(files_resource_id);
		                    String[] resTitles = resources.getStringArray(titles_resource_id);
		                    String[] resDescs = resources.getStringArray(descriptions_resource_id);
		                    String[] resTrackTypes = resources.getStringArray(track_types_resource_id);
		                    // The expander takes title, description, creator and version from the
		                    // source playlist so that the built playlist keeps them.
		                    expander.title = playlist.title;
		                    expander.description = playlist.description;
		                    expander.creator = playlist.creator;
		                    expander.version = playlist.version;
		                    newly_expanded_playlist = expander.expand(resFiles, resTitles, resDescs, resTrackTypes).build();
	                	}
	                }
                }
                // Cancellation wins over a result. If expand() was cancelled, any built playlist
                // is discarded and CANCELLED_EXPANDING is sent with the source id.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(/* filename */ null,
                            playlistId);
                } else if (newly_expanded_playlist != null) {
                    // AudioService is told before currentPlaylist is replaced and before the
                    // broadcast goes out.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newly_expanded_playlist);
                    if (newly_expanded_playlist != null) {
                        Intent out_intent = new Intent();
                        out_intent.setAction(
                        		"com.example.Audio601197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        out_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newly_expanded_playlist;
                        out_intent.putExtra(
                        		"com.example.PlaylistManager.extra.PLAYLIST_ID",
                        		newly_expanded_playlist.id);
                        broadcastManager.sendBroadcast(out_intent);
                    }
                    // Saving afterwards moves the status on to SAVED or ERROR_SAVING, so
                    // readStatus no longer reports EXPANDED once the save ends.
                    if (save_after_expanding) { savePlaylist(newly_expanded_playlist, filename); }
                } else {
                	// Reached when getResources() returned null or the build produced no playlist.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(/* filename */ null,
                    		playlistId);
                }
            } else if ("com.example.Audio601197.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before validation so that onDestroy leaves the loader alone. A
                // null currentPlaylist or a missing filename ends as ERROR_SAVING, with the
                // filename in the broadcast.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(
                        "com.example.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.example.Audio601197.PlaylistManager.action.CANCEL".equals(action)) {
                // Don't do anything here; cancellation is handled in onStartCommand().
            }
        }
    }
    
    /**
     * Returns the loaded playlist only when the file read was not cancelled, did not fail and is
     * fresh enough. Otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist newly_loaded_playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
            	// The current time is taken before reading, so the age is measured from when the
            	// request started.
            	long time_now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load sets no status here. onHandleIntent then sees
                // loader.isCancelled() and reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
	                // Example: with the one-day default of 86,400,000 ms, a file saved 90,000,000
	                // ms before time_now is STALE. A negative age, meaning a saved time in the
	                // future, is STALE too. A max age of 0 or less skips the check.
	                long playlist_age_millisecs = time_now - loader.savedTimeMillis;
	                if (max_age_millisecs > 0 && 
	                      (playlist_age_millisecs < 0
	                       || playlist_age_millisecs > max_age_millisecs)) {
	                    setStatus(PlaylistStatus.STALE);
	                } else {
	                    newly_loaded_playlist = loader.createPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	                    // AudioService gets the playlist before onHandleIntent makes it current
	                    // and broadcasts it.
	                    AudioService.onPlaylistLoaded(newly_loaded_playlist);
	                }
	            } else if (loader.hasFailed()) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	            }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first.
                // A missing file gets its own NOT_FOUND status rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newly_loaded_playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // Validation failures and write failures both lead to one ERROR_SAVING broadcast at the
        // end.
        boolean must_broadcast_error = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            must_broadcast_error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for writing. Because status is SAVING, onDestroy will not
            // mark it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // PLAYLIST_SAVED carries only the filename.
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    must_broadcast_error = true;
                }
            } else {
                return;
            }
        }
        if (must_broadcast_error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, /* playlist_id */ null);
        }
    }
    
    private void setStatus(PlaylistStatus new_status) {
        // The field and the preference are updated together. The field serves this instance's
        // broadcasts, and the preference serves readStatus in other components.
        status = new_status;
        saveStatus(/* name = */ "STATUS", /* value = */ new_status);    	
    }
    
    private void saveStatus(String name, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(
        		"com.example.Audio601197.PlaylistManager",
        		MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit() writes synchronously, on the worker thread where every setStatus call
                // runs, so readStatus sees the new value as soon as setStatus returns.
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when nothing was ever saved; otherwise it returns the last persisted status,
     * which outlives the service. After a finished load, for example, it reads FRESH, STALE or an
     * error rather than LOADING. saveStatus writes enum names, which valueOf maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
        		"com.example.Audio601197.PlaylistManager",
        		MODE_PRIVATE);
        if (preferences != null) {
        	if (preferences.contains("STATUS")) {
        		String status_string = preferences.getString(
        				"STATUS",
        				PlaylistStatus.UNKNOWN.name());
        		status = PlaylistStatus.valueOf(status_string);
        	}
        }
    	return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING); }
    
    /**
     * True only while a LOAD or EXPAND is under way, judged by the last persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING 
    			||  status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING 
    			|| status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Sets MAX_AGE_MILLISECS to 0, which turns off the staleness check, so a file of any age
     * loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(
    			"com.example.Audio601197.PlaylistManager.action.LOAD",
    			/* uri = */ null,
    			context,
    			Audio601197_PlaylistManager.class);
    	intent.putExtra("com.example.PlaylistManager.extra.FILENAME",
    			filename);
    	intent.putExtra("com.example.PlaylistManager.extra.MAX_AGE_MILLISECS",
    			0L);
    	return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.Audio601197.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * STATUS comes from the status field, so callers set the error status before calling. FILENAME
     * and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction("com.example.Audio601197.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.example.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            intent.putExtra("com.example.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Prefix of the action and broadcast names; the extra keys use a different prefix.
     */
    public static String getActionPrefix() { return "com.example.Audio601197.PlaylistManager."; }
}
