/*
 * Runs AudioCacheService, its FileDownloader, AudioCacheMap and the Audio601197 screen against a
 * loopback HTTP server that serves seeded random bytes, with three special paths: /page.mp3 comes
 * as text/html, /missing.mp3 as a 404 and /slow.mp3 stalls halfway. A local receiver records every
 * cache and progress broadcast in arrival order, and heard and statuses filter that record for the
 * assertions. Tests start the service by Intent or call it directly, drive the screen through
 * context menu groups, and check LRU eviction on a bare map. tearDown counts down the stall latch
 * before stopping the server.
 */
package com.welleBex;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache, driven by Intents and binding as Android would (via Host),
 * against a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Actions are built as CACHE + "action." or CACHE + "broadcast." plus a name, and every extra
	 * key as EXTRA plus a name, so these prefixes must match the ones the service uses.
	 */
	private static final String CACHE = "com.welleBex.AudioCache.", EXTRA = "com.welleBex.extra.";
	private final Host host = new Host();
	private final Application app = host.app;
	/**
	 * 200 KiB, filled from Random(7) in setUp, so every run serves the same bytes and
	 * assertCachedAudio can compare a cached file with them byte for byte.
	 */
	private final byte[] audio = new byte[200 * 1024];
	/**
	 * Holds the /slow.mp3 handler after its first 8192 bytes; cancelsARunningDownload counts it
	 * down after the cancel.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private HttpServer server;
	private String base;
	/**
	 * Set only by launchWithUrlRow, so tearDown closes an activity only in the screen tests.
	 */
	private ActivityController<Audio601197> controller;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new Random(7).nextBytes(audio);
		// Port 0 lets the system pick a free port, which base then reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean html = path.equals("/page.mp3"), slow = path.equals("/slow.mp3");
			exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			// The declared length matches what is written: 16384 for /slow.mp3 (two halves of
			// 8192), audio.length for the rest; /missing.mp3 sends its body under a 404 status.
			exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, slow ? 16384 : audio.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (slow) {
					// Half the body, then a stall until the test lets it go on.
					out.write(audio, 0, 8192);
					out.flush();
					// After 10 seconds without a release, await gives up and the second half is
					// written anyway.
					release.await(10, TimeUnit.SECONDS);
					out.write(audio, 0, 8192);
				}
				else {
					out.write(audio);
				}
			}
			catch (InterruptedException e) {
				// The handler may throw only IOException, so the interrupt from await is wrapped.
				throw new AssertionError(e);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter("com.welleBex.FileDownloader.broadcast.PROGRESS");
		for (String action : Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE")) {
			filter.addAction(CACHE + "broadcast." + action);
		}
		// IntentFilter.match requires every category of an Intent to be in the filter, so a
		// broadcast carrying CATEGORY_DEFAULT is heard only with this line.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		host.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Frees a handler still stalled in /slow.mp3 so it need not wait out its 10 seconds.
		release.countDown();
		server.stop(0);
	}

	private Intent cacheIntent(String action, String extra, String value) {
		// For example cacheIntent("DOWNLOAD", "FROM_URI", u) gives action
		// com.welleBex.AudioCache.action.DOWNLOAD with extra com.welleBex.extra.FROM_URI = u,
		// aimed at AudioCacheService.
		return new Intent(CACHE + "action." + action, null, app, AudioCacheService.class).putExtra(EXTRA + extra, value);
	}

	/** The broadcasts received under an AudioCache action, in order, by their FILE, FILENAME or FROM_URI extra. */
	private List<String> heard(String action) {
		List<String> values = new ArrayList<>();
		for (Intent intent : received) {
			// A name with a dot is taken as a full action, as with the PROGRESS one; a bare name
			// such as DELETED gets the AudioCache broadcast prefix.
			if (intent.getAction().equals(action.contains(".") ? action : CACHE + "broadcast." + action)) {
				String file = intent.getStringExtra(EXTRA + "FILE"), name = intent.getStringExtra(EXTRA + "FILENAME");
				// Adds null when none of the three extras is present.
				values.add(file != null ? file : name != null ? name : intent.getStringExtra(EXTRA + "FROM_URI"));
			}
		}
		return values;
	}

	private List<String> statuses() {
		List<String> values = new ArrayList<>();
		for (Intent intent : received) {
			if (intent.getAction().endsWith("STATUS_CHANGE")) {
				values.add(intent.getStringExtra(EXTRA + "STATUS"));
			}
		}
		return values;
	}

	private void assertCachedAudio(AudioCacheService service, String uri) throws Exception {
		CacheItem item = service.getItem(uri);
		assertTrue(item.cached);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		// The entry's file must sit directly in the cache directory and hold exactly the served
		// bytes.
		assertEquals(new File(service.getCacheDirectory()), new File(item.path).getParentFile());
		assertArrayEquals(audio, Files.readAllBytes(new File(item.path).toPath()));
	}

	@Test
	public void downloadsWithAutoplayThenDeletes() throws Exception {
		AudioCacheService service = host.cache.get();
		String uri = base + "/audio/a.mp3";
		Intent play = new Intent(CACHE + "action.START", null, app, AudioCacheService.class);
		// filterEquals ignores extras, so the check on play later compares action, class and the
		// other filter fields of the started Intent.
		Intent download = cacheIntent("DOWNLOAD", "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, 0));
		// The download starts a FileDownloader; Host.run takes that next started Intent and runs
		// it.
		service.onStartCommand(download, 0, 1);
		Host.run(shadowOf(app).getNextStartedService());

		assertCachedAudio(service, uri);
		assertEquals(Arrays.asList(uri), heard("DOWNLOADING"));
		// Exactly three PROGRESS broadcasts are expected for the 200 KiB body.
		assertEquals(3, heard("com.welleBex.FileDownloader.broadcast.PROGRESS").size());
		assertEquals(Arrays.asList(uri), heard("DOWNLOADED"));
		assertTrue(play.filterEquals(shadowOf(app).getNextStartedService()));
		assertTrue(shadowOf(service).isForegroundStopped());
		// Asked again, the cached file is reported and nothing is fetched or kept in the foreground.
		app.startService(cacheIntent("DOWNLOAD", "FROM_URI", uri));
		host.deliver();
		assertEquals(Arrays.asList(uri), heard("ALREADY_IN_CACHE"));
		assertTrue(shadowOf(service).isForegroundStopped());

		String path = service.getFilePath(uri);
		app.startService(cacheIntent("DELETE", "FROM_URI", uri));
		host.deliver();
		// The deletion finishes later than deliver returns, so the file checks wait for the
		// DELETED broadcast.
		Host.waitFor(() -> !heard("DELETED").isEmpty());
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
		// A deleted entry stays in the map with status READY.
		assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
	}

	@Test
	public void refusesHtmlAndFailedRequests() {
		AudioCacheService service = host.cache.get();
		for (String uri : Arrays.asList(base + "/page.mp3", base + "/missing.mp3")) {
			app.startService(cacheIntent("DOWNLOAD", "FROM_URI", uri));
			host.deliver();
			assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
			assertFalse(service.isCached(uri));
			assertFalse(new File(service.getFilePath(uri)).exists());
		}
		assertEquals(Arrays.asList(base + "/page.mp3", base + "/missing.mp3"), heard("ERROR"));
		List<String> errors = new ArrayList<>();
		for (Intent intent : received) {
			if (intent.getAction().equals(CACHE + "broadcast.ERROR")) {
				errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
			}
		}
		// Each message is passed as the assertion text so a failure shows it; the first must name
		// the content type, the second the status code.
		assertTrue(errors.get(0), errors.get(0).contains("text/html"));
		assertTrue(errors.get(1), errors.get(1).contains("404"));
	}

	@Test
	public void cancelsARunningDownload() {
		AudioCacheService service = host.cache.get();
		String uri = base + "/slow.mp3";
		service.onStartCommand(cacheIntent("DOWNLOAD", "FROM_URI", uri), 0, 1);
		// The running downloader gets the CANCEL itself, as on Android (Host.run would build another one).
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Waits until the handler has sent its first half and stalls, so the cancel arrives
		// mid-download.
		Host.waitFor(() -> service.getItem(uri).status == CacheItem.Status.DOWNLOADING);
		service.cancelDownload(uri);
		// The CANCEL started by cancelDownload goes to the same downloader as start id 2.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		// Lets the stalled body go on, so the downloader can end and stop itself.
		release.countDown();
		Host.waitFor(() -> shadowOf(downloader.get()).isStoppedBySelf());
		downloader.destroy();

		assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertTrue(heard("DOWNLOADED").isEmpty());
		// Exactly three status broadcasts, in this order, with no DOWNLOADED.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses());
	}

	@Test
	public void savesLoadsAndMergesCacheFiles() throws Exception {
		// An earlier instance saves its map; the process then ends, and with it the maps in memory.
		ServiceController<AudioCacheService> earlier = Robolectric.buildService(AudioCacheService.class).create();
		// An entry set before the first selection is kept in the selected map.
		earlier.get().setFileIndex("u0", 4);
		earlier.get().selectCache("saved.dat");
		host.deliver();
		// The index set before selectCache survives the selection.
		assertEquals(4, earlier.get().getItem("u0").index);
		earlier.get().setStatusAt("u1", 7, CacheItem.Status.PAUSED);
		earlier.get().setFileFlag("u1", true);
		earlier.get().onStartCommand(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class), 0, 1);
		host.deliver();
		earlier.destroy();
		assertEquals(Arrays.asList("saved.dat"), heard("SAVED"));
		// Clears the static map for saved.dat, so LOAD_CACHE below has to read the saved file.
		AudioCacheService.putCache("saved.dat", null);

		AudioCacheService service = host.cache.get();
		app.startService(cacheIntent("LOAD_CACHE", "FILENAME", "saved.dat"));
		host.deliver();
		service.selectCache("saved.dat");
		CacheItem item = service.getItem("u1");
		assertEquals(7, item.index);
		assertEquals(CacheItem.Status.PAUSED, item.status);
		assertTrue(item.cached);

		// A capacity of 10 and no delete listener; save writes it to the app file old.dat.
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setIndex("u2", 3);
		old.save(app, "old.dat");
		service.mergeAndDeleteCache("old.dat");
		host.deliver();
		// The merged file is removed after the merge, so the test waits for it; u2 arrives and u1
		// keeps its index.
		Host.waitFor(() -> !app.getFileStreamPath("old.dat").exists());
		assertEquals(3, service.getItem("u2").index);
		assertEquals(7, service.getItem("u1").index);
		assertEquals(Arrays.asList("old.dat"), heard("LOADED"));
	}

	@Test
	public void mapEvictsTheLeastRecentlyUsedEntryWithItsFile() throws Exception {
		List<String> told = new ArrayList<>();
		// Capacity 2. Trace: a and b enter; the second QUEUED for b is not reported; getItem makes
		// a the most recent, so c evicts b, which has no file; d then evicts a and deletes a.mp3.
		AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> told.add(uri + " deleted " + success));
		map.statusListener = (uri, status) -> told.add(uri + " " + status);
		File file = new File(app.getFilesDir(), "a.mp3");
		assertTrue(file.createNewFile());
		map.setFilePath("a", file.getPath());
		map.setStatus("b", CacheItem.Status.QUEUED);
		map.setStatus("b", CacheItem.Status.QUEUED);
		map.getItem("a");
		map.setIndex("c", 1);
		assertTrue(map.contains("a"));
		assertFalse(map.contains("b"));
		map.setIndex("d", 1);
		assertFalse(map.contains("a"));
		assertFalse(file.exists());
		assertEquals(Arrays.asList("b QUEUED", "a deleted true"), told);
	}

	/** Launches the screen and points its url row (position 2) at the server. */
	private AudioItem launchWithUrlRow(String path) {
		controller = Robolectric.buildActivity(Audio601197.class).setup();
		host.deliver();
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		// Frames are run until the list has laid out at least one row.
		Host.waitFor(() -> {
			Host.frame();
			return list.getChildCount() > 0;
		});
		AudioItem row = ((PlaylistAdapter) list.getAdapter()).getItem(2);
		// Points the row at the loopback server, so the context menu actions fetch from it.
		row.uri = base + path;
		return row;
	}

	private void select(int group) {
		// Menu item id 2, with the group choosing the action; the activity must report it as
		// handled.
		RoboMenuItem item = new RoboMenuItem(2);
		item.setGroupId(group);
		assertTrue(controller.get().onContextItemSelected(item));
	}

	@Test
	public void screenDownloadsWithAndWithoutAutoplay() throws Exception {
		AudioItem row = launchWithUrlRow("/a.mp3");
		AudioCacheService service = host.cache.get();
		select(12);
		host.deliver();
		assertCachedAudio(service, row.uri);
		// Group 12 downloads without autoplay, so nothing is playing.
		assertNull(host.audio.get().getCurrentItem());

		// A new path, since a.mp3 is already cached.
		row.uri = base + "/b.mp3";
		select(11);
		host.deliver();
		assertCachedAudio(service, row.uri);
		// The autoplay PLAY reached the player, which plays the row.
		assertEquals(2, host.audio.get().getPlaylist().getCurrentIndex());
		assertEquals(row.title, host.audio.get().getCurrentItem().title);
	}

	@Test
	public void screenRewindsRemovesAndCancels() throws Exception {
		AudioItem row = launchWithUrlRow("/a.mp3");
		AudioCacheService service = host.cache.get();
		service.download(row.uri);
		host.deliver();
		String path = service.getFilePath(row.uri);
		// Group 18 on a row the player is not playing: only the saved position goes back to 0.
		service.setFileIndex(row.uri, 5);
		select(18);
		// Group 18 resets the saved index from 5 to 0.
		assertEquals(0, service.getItem(row.uri).index);

		select(19);
		// Group 19 removes the cached file; the test waits for the entry to drop out of the cache.
		Host.waitFor(() -> !service.isCached(row.uri));
		assertFalse(new File(path).exists());
		assertEquals(Arrays.asList(row.uri), heard("DELETED"));

		// Group 13 hands the queued download's CANCEL to the downloader (cancelsARunningDownload runs one).
		service.download(row.uri);
		select(13);
		Intent intent = shadowOf(app).getNextStartedService();
		// Skips any other started Intents until the downloader's CANCEL is found or the queue runs
		// out.
		while (intent != null && !"com.welleBex.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			intent = shadowOf(app).getNextStartedService();
		}
		assertNotNull("no CANCEL started", intent);
		assertEquals(row.uri, intent.getStringExtra(EXTRA + "FROM_URI"));
	}
}
