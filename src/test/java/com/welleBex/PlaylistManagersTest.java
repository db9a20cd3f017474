/*
 * Runs the same LOAD, SAVE, EXPAND and CANCEL checks on each of the four playlist manager classes
 * in turn, each described by an M holding its class, action and extra prefixes, static playlist
 * accessors and status reader. listen registers one receiver for a manager's broadcasts, intent
 * builds its starting Intent with prefixed extras, and Host.run runs the IntentService until it
 * stops itself. answer waits for a broadcast and joins all that were heard with the status read
 * afterwards, for example "PLAYLIST_SAVED -> SAVED". The receiver reads the shared manager field,
 * so listen must come before intent or answer is used for a manager.
 */
package com.welleBex;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each of the four playlist managers (four copies of the code), started by Intent as
 * Android starts it, answers LOAD, EXPAND, SAVE and CANCEL with its broadcasts and its status.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
	/** One manager: its class, action and extra prefixes, static playlist and status reader. */
	static final class M {
		final Class<? extends IntentService> type;
		/**
		 * Actions are named prefix + "action." + name and broadcasts prefix + "broadcast." + name;
		 * extra keys are extra + name, and extra prefixes differ between managers.
		 */
		final String prefix, extra;
		final Consumer<Playlist> set;
		final Supplier<Playlist> get;
		/**
		 * Reads the status the manager last recorded, given the application context; two managers
		 * call it readStatus and two getStatus.
		 */
		final Function<ContextWrapper, PlaylistStatus> status;

		M(Class<? extends IntentService> type, String prefix, String extra, Consumer<Playlist> set, Supplier<Playlist> get,
				Function<ContextWrapper, PlaylistStatus> status) {
			this.type = type;
			this.prefix = prefix;
			this.extra = extra;
			this.set = set;
			this.get = get;
			this.status = status;
		}
	}

	/**
	 * Audio601203 keeps its playlist through setLoadedPlaylist and getLoadedPlaylist, the other
	 * three through setCurrentPlaylist and getCurrentPlaylist.
	 */
	static final M[] MANAGERS = {
			new M(Audio601197_PlaylistManager.class, Audio601197_PlaylistManager.getActionPrefix(), "com.example.PlaylistManager.extra.",
					Audio601197_PlaylistManager::setCurrentPlaylist, Audio601197_PlaylistManager::getCurrentPlaylist, Audio601197_PlaylistManager::readStatus),
			new M(Audio600303_PlaylistManager.class, Audio600303_PlaylistManager.getActionPrefix(), "com.welleBex.PlaylistManager.extra.",
					Audio600303_PlaylistManager::setCurrentPlaylist, Audio600303_PlaylistManager::getCurrentPlaylist, Audio600303_PlaylistManager::readStatus),
			new M(Audio601191_PlaylistManager.class, Audio601191_PlaylistManager.getActionPrefix(), "com.welleBex.PlaylistManager.extra.",
					Audio601191_PlaylistManager::setCurrentPlaylist, Audio601191_PlaylistManager::getCurrentPlaylist, Audio601191_PlaylistManager::getStatus),
			new M(Audio601203_PlaylistManager.class, Audio601203_PlaylistManager.getActionPrefix(), "com.sampledev.PlaylistManager.extra.",
					Audio601203_PlaylistManager::setLoadedPlaylist, Audio601203_PlaylistManager::getLoadedPlaylist, Audio601203_PlaylistManager::getStatus),
	};

	private final Application app = RuntimeEnvironment.getApplication();
	private final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
	private final List<String> heard = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getStringExtra(manager.extra + "STATUS");
			// Cutting the prefix and "broadcast." leaves the short name, so a PLAYLIST_NOT_LOADED
			// broadcast with STATUS STALE is heard as "PLAYLIST_NOT_LOADED STALE", and one without
			// STATUS as its name alone.
			heard.add(intent.getAction().substring(manager.prefix.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
		}
	};
	private M manager;

	@After
	public void tearDown() {
		broadcasts.unregisterReceiver(receiver);
	}

	/** Listens to the broadcasts of this manager only. */
	private void listen(M m) {
		// Dropping the receiver first keeps it from hearing the previous manager's broadcasts,
		// which would then be cut with the wrong prefix length.
		broadcasts.unregisterReceiver(receiver);
		manager = m;
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
			filter.addAction(m.prefix + "broadcast." + name);
		}
		// A filter matches only Intents whose categories it all lists, so the default category
		// lets broadcasts that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasts.registerReceiver(receiver, filter);
	}

	/** The Intent a caller starts the manager with: an action and pairs of extra name and value. */
	private Intent intent(String action, Object... extras) {
		// Extras come as name and value pairs; an odd count fails on the missing value.
		Intent intent = new Intent(manager.prefix + "action." + action, null, app, manager.type);
		for (int i = 0; i < extras.length; i += 2) {
			String key = manager.extra + extras[i];
			Object value = extras[i + 1];
			// The boxed type picks the putExtra overload, so 1L is stored as a long and resource
			// ids as ints; any other value is cast to String.
			if (value instanceof Long) {
				intent.putExtra(key, (long) value);
			}
			else if (value instanceof Integer) {
				intent.putExtra(key, (int) value);
			}
			else if (value instanceof Boolean) {
				intent.putExtra(key, (boolean) value);
			}
			else {
				intent.putExtra(key, (String) value);
			}
		}
		return intent;
	}

	/** What the job answered: its broadcasts (with STATUS) and then the status the static helper reads. */
	private String answer() {
		// Through run, Host.run has already waited for the job to stop itself; this wait matters
		// most for cancelled, where nothing else waits before it.
		Host.waitFor(() -> !heard.isEmpty());
		// Broadcasts come first and the status after, for example "PLAYLIST_EXPANDED,
		// PLAYLIST_SAVED -> SAVED"; clearing heard keeps them out of the next answer.
		String answer = String.join(", ", heard) + " -> " + manager.status.apply(app);
		heard.clear();
		return answer;
	}

	private String run(String action, Object... extras) {
		Host.run(intent(action, extras));
		return answer();
	}

	private String file() {
		// Each manager saves to a file named after its class, so one manager's SAVE never feeds
		// another's LOAD.
		return manager.type.getSimpleName() + ".json";
	}

	private static String items(Playlist p) {
		StringBuilder s = new StringBuilder(p.id + ":");
		for (int i = 0; i < p.size(); i++) {
			s.append(' ').append(p.getUri(i)).append('|').append(p.getItem(i).title).append('|').append(p.getItem(i).type);
		}
		return s.toString();
	}

	private static String[] array(int id) {
		return RuntimeEnvironment.getApplication().getResources().getStringArray(id);
	}

	/** The sample tracks of the resource arrays, under the given id. */
	private static Playlist sample(String id, String name) {
		// Built from the same four resource arrays that EXPAND is given, so saved and reloaded
		// playlists can be compared item by item.
		return new Playlist.PlaylistExpander(id, name)
				.expand(array(R.array.Audio601197_track_files), array(R.array.Audio601197_track_titles),
						array(R.array.Audio601197_track_descriptions), array(R.array.Audio601197_track_types))
				.build();
	}

	@Test
	public void savedPlaylistLoadsFreshAndLaterStale() {
		for (M m : MANAGERS) {
			listen(m);
			Playlist saved = sample("Audio601197/saved", "saved");
			m.set.accept(saved);
			// The class name is the failure message, telling which manager failed.
			assertEquals(m.type.getSimpleName(), "PLAYLIST_SAVED -> SAVED", run("SAVE", "FILENAME", file()));
			long savedBy = System.currentTimeMillis();

			// Clearing the static playlist makes what get returns next come from LOAD alone.
			m.set.accept(null);
			assertEquals("PLAYLIST_LOADED -> FRESH", run("LOAD", "FILENAME", file()));
			assertEquals(items(saved), items(m.get.get()));

			// Waiting until the clock is past savedBy + 1 makes the file older than the 1 ms
			// MAX_AGE_MILLISECS, so the same LOAD now answers STALE.
			Host.waitFor(() -> System.currentTimeMillis() > savedBy + 1);
			assertEquals("PLAYLIST_NOT_LOADED STALE -> STALE", run("LOAD", "FILENAME", file(), "MAX_AGE_MILLISECS", 1L));
		}
	}

	@Test
	public void expandBuildsTheTracksFromTheArraysAndSavesThem() {
		// Built directly rather than through Host, because only its playlist is needed here, to
		// see whether an expansion reaches it.
		ServiceController<AudioService> running = Robolectric.buildService(AudioService.class).create();
		AudioService service = running.get();
		for (M m : MANAGERS) {
			listen(m);
			// The running service plays these tracks already: it takes over the expanded playlist.
			service.setPlaylist(sample("Audio601197/playlist_2", null));
			// As the screen asks it: a playlist without tracks, named by its JSON file name.
			Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander(app);
			// Only the JSON file name and title are set; the expected id "Audio601197/playlist_2"
			// and folder "Audio601197" show what the build derives from them.
			empty.jsonFileName = "Audio601197/playlist_2";
			empty.title = "Title";
			m.set.accept(empty.build());

			assertEquals(m.type.getSimpleName(), "PLAYLIST_EXPANDED, PLAYLIST_SAVED -> SAVED",
					run("EXPAND", "FILES_RES_ID", R.array.Audio601197_track_files, "TITLES_RES_ID", R.array.Audio601197_track_titles,
							"DESCRIPTIONS_RES_ID", R.array.Audio601197_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio601197_track_types,
							"FILENAME", file(), "SAVE_AFTER_EXPANDING", true));
			Playlist expanded = m.get.get();
			// Titles come from the titles array and types from the types array: two ASSET tracks,
			// one URL and one STREAM.
			assertEquals("Audio601197/playlist_2: track1.wav|Morning|ASSET track2.wav|Evening|ASSET "
					+ "http://example.org/audio/sample.mp3|Sample download|URL http://example.org:8000/stream|Live radio|STREAM", items(expanded));
			assertEquals("Audio601197 Title", expanded.folder + " " + expanded.title);
			// The service now holds the expanded object itself, matching the id it was playing.
			assertSame(expanded, service.getPlaylist());
			assertTrue(app.getFileStreamPath(file()).exists());
		}
		running.destroy();
	}

	@Test
	public void loadReportsMissingBadAndUnnamedFiles() throws Exception {
		for (M m : MANAGERS) {
			listen(m);
			// A missing file answers PLAYLIST_NOT_LOADED NOT_FOUND, while an empty file name is
			// answered with ERROR instead.
			assertEquals(m.type.getSimpleName(), "PLAYLIST_NOT_LOADED NOT_FOUND -> NOT_FOUND", run("LOAD", "FILENAME", "missing.json"));
			assertEquals("ERROR ERROR_LOADING -> ERROR_LOADING", run("LOAD", "FILENAME", ""));
			// JSON cut off mid-value makes the read fail, which LOAD reports as ERROR_LOADING.
			try (OutputStream out = app.openFileOutput(file(), Context.MODE_PRIVATE)) {
				out.write("{\"id\": \"cut".getBytes("UTF-8"));
			}
			assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING -> ERROR_LOADING", run("LOAD", "FILENAME", file()));
		}
	}

	/**
	 * CANCEL reaches the service (onStartCommand, on the main thread) after the job was started but
	 * before its worker thread took it up; the worker is held still to make that order certain.
	 */
	private String cancelled(Intent job) {
		ServiceController<? extends IntentService> service = Robolectric.buildService(manager.type, job).create();
		// mServiceLooper is IntentService's private worker looper, reached by reflection; pausing
		// it keeps the LOAD or EXPAND job queued while CANCEL is handled.
		ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper"));
		worker.pause();
		service.startCommand(0, 1);
		// CANCEL arrives with startId 2 on the main thread, after the job was queued under startId
		// 1.
		service.get().onStartCommand(intent("CANCEL"), 0, 2);
		// idle runs the queued job, which now meets the cancel; unPause then lets the looper run
		// freely again.
		worker.idle();
		worker.unPause();
		String answer = answer();
		// Destroying the service ends its worker thread, as Host.run does after a job.
		service.destroy();
		return answer;
	}

	@Test
	public void cancelEndsLoadAndExpandAsCancelled() {
		for (M m : MANAGERS) {
			listen(m);
			// A playlist with only an id gives EXPAND a target, as in the expand test.
			m.set.accept(new Playlist.PlaylistExpander("Audio601197/playlist_2", null).build());
			// Both jobs end with an ERROR broadcast whose CANCELLED status the status reader also
			// returns.
			assertEquals(m.type.getSimpleName(), "ERROR CANCELLED_LOADING -> CANCELLED_LOADING", cancelled(intent("LOAD", "FILENAME", file())));
			assertEquals("ERROR CANCELLED_EXPANDING -> CANCELLED_EXPANDING",
					cancelled(intent("EXPAND", "FILES_RES_ID", R.array.Audio601197_track_files, "TITLES_RES_ID", R.array.Audio601197_track_titles,
							"DESCRIPTIONS_RES_ID", R.array.Audio601197_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio601197_track_types)));
		}
	}
}
