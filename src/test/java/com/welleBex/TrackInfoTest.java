/*
 * Runs a local HttpServer whose /7.html answer takes its status and body from volatile fields, and
 * can be held back on a latch. setUp starts the server, builds Audio601197 and waits until the
 * list has laid out rows. chooseTrackInfo long-presses a row and picks the first menu entry, and
 * awaitInfo polls until the info dialog shows. The tests cover stream figures, file tags fed
 * through ShadowMediaMetadataRetriever, toasts on failure, recreation, cancelling, and
 * IcyMetadataTask parsing a bad page.
 */
package com.welleBex;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Track info" from a row's context menu shows a progress dialog, then the track-info
 * dialog: a stream's figures from its server's 7.html, a file's tags; a failure gives a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The dialog joins its lines with the platform line separator, so the expected texts do the
	 * same.
	 */
	private static final String NL = System.lineSeparator();
	private final Host host = new Host();
	private ActivityController<Audio601197> controller;
	private Audio601197 screen;
	private RecyclerView list;
	private HttpServer server;
	private String stream;
	/**
	 * Count of one: a gated handler waits until it is released, and tearDown always releases it so
	 * a blocked handler can end.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);
	/**
	 * Volatile because the test thread writes these and the server's handler thread reads them.
	 */
	private volatile int code = 200;
	/**
	 * Seven comma-separated fields whose last one keeps its own commas. The test expects 12
	 * listeners, 30 peak, 100 maximum, 25 unique and 128 kbit/s, with "Artist - Song, with comma"
	 * kept whole as the title.
	 */
	private volatile String page = "<html><body>12,1,30,100,25,128,Artist - Song, with comma</body></html>";
	private volatile boolean gated;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and the stream URL reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			try {
				if (gated) {
					// Only the cancelling test sets gated; the wait gives up after ten seconds.
					gate.await(10, TimeUnit.SECONDS);
				}
			}
			catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			// The body is sent whatever the code, so a 404 still carries the page.
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		controller = Robolectric.buildActivity(Audio601197.class).setup();
		screen = controller.get();
		host.deliver();
		list = screen.findViewById(R.id.recycler);
		// Repeats Host.frame until the recycler has child views, since the tests look rows up by
		// view holder.
		Host.waitFor(() -> {
			Host.frame();
			return list.getChildCount() > 0;
		});
	}

	@After
	public void tearDown() {
		gate.countDown();
		server.stop(0);
		controller.pause().stop().destroy();
		host.destroy();
	}

	/**
	 * Returns the adapter's own AudioItem, so the tests can change its uri in place before a
	 * lookup.
	 */
	private AudioItem item(int position) {
		return ((PlaylistAdapter) list.getAdapter()).getItem(position);
	}

	/** Long-presses the row and picks the context menu's first entry, "Track info" (group 6). */
	private void chooseTrackInfo(int position) {
		// findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
		// is scrolled into view and framed first.
		list.scrollToPosition(position);
		Host.frame();
		list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.idle();
	}

	private Dialog awaitInfo() {
		// The progress dialog has no title_text view, so the poll waits past it to the info
		// dialog.
		Host.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Cancels the track-info dialog. Robolectric's showDialog runs onPrepareDialog only when it
	 * creates the dialog (Android runs it on every show), so the next lookup needs a new one.
	 */
	private void close(Dialog info) {
		info.cancel();
		screen.removeDialog(2);
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// A hidden view gives null, so assertNull checks that a line is hidden, not that it is
		// empty.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void streamShowsServerFiguresOrTitleAlone() {
		// Row 3 is the "Live radio" item; pointing it at the local server makes its status page
		// come from this test.
		item(3).uri = stream;
		chooseTrackInfo(3);
		Dialog info = awaitInfo();
		// The item title, a blank line, then the title field from the status page.
		assertEquals("Live radio" + NL + NL + "Artist - Song, with comma", text(info, R.id.title_text));
		assertEquals("The stream is online" + NL + "Listeners: 12 (25 unique)" + NL + "Peak listeners: 30" + NL
				+ "Maximum listeners: 100" + NL + "Bitrate: 128 kbit/s", text(info, R.id.shoutcast_text));
		close(info);

		// The dialog was closed first so a fresh one is built; with a 404 only the item title
		// shows and the server figures are hidden.
		code = 404;
		chooseTrackInfo(3);
		info = awaitInfo();
		assertEquals("Live radio", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
	}

	@Test
	public void fileShowsItsTagsAndMissingAssetToasts() throws Exception {
		// A descriptor's source is keyed by its offset, so the asset the screen opens matches ours.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The same asset the screen opens for row 0, so its DataSource key matches and the tags
		// below are returned for it.
		AssetFileDescriptor asset = screen.getAssets().openFd("Audio601197/track1.wav");
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		asset.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		chooseTrackInfo(0);
		Dialog info = awaitInfo();
		assertEquals("Morning", text(info, R.id.title_text));
		assertEquals("Artist", text(info, R.id.artist_text));
		assertEquals("Album", text(info, R.id.album_text));
		assertEquals("1999", text(info, R.id.year_text));
		assertNull(text(info, R.id.shoutcast_text));
		close(info);

		// A url item: the album artist stands in for the artist; no year hides the year.
		source = DataSource.toDataSource(item(2).uri, new HashMap<>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
		chooseTrackInfo(2);
		info = awaitInfo();
		assertEquals("Band", text(info, R.id.artist_text));
		assertEquals("Live", text(info, R.id.album_text));
		assertNull(text(info, R.id.year_text));
		close(info);

		// An asset name that does not exist makes the lookup fail with a toast naming it, and
		// leaves no task and no info shown.
		item(1).uri = "missing.wav";
		chooseTrackInfo(1);
		Host.waitFor(() -> "Can't open data source: missing.wav".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.showingTrackInfo);
		assertNull(screen.currentInfoTask);
	}

	@Test
	public void recreationBeforeThePlaylistLoadsToastsInsteadOfCrashing() {
		// The row is already laid out from setUp, and no idle runs before recreate, so the lookup
		// is still pending when the activity is rebuilt.
		list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The restored progress dialog reruns the asset lookup; the LOAD of the playlist is not delivered yet.
		screen = controller.recreate().get();
		// Android restores the managed progress dialog, which runs onPrepareDialog; Robolectric saves none.
		screen.showDialog(3);
		Host.waitFor(() -> "Can't open data source: track1.wav".equals(ShadowToast.getTextOfLatestToast()));
		// The failed lookup clears the task on the new screen.
		assertNull(screen.currentInfoTask);
	}

	@Test
	public void cancellingProgressCancelsLookup() {
		// The server holds its answer until the gate opens, so the task is still running when the
		// progress dialog is cancelled.
		gated = true;
		item(3).uri = stream;
		chooseTrackInfo(3);
		MetadataTask<?, ?> task = screen.currentInfoTask;
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		Host.idle();
		// Cancelling the progress dialog cancels the task and clears it at once. After the gate
		// opens the task finishes, yet the progress dialog stays the latest dialog and no info is
		// shown.
		assertTrue(task.isCancelled());
		assertNull(screen.currentInfoTask);
		gate.countDown();
		Host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(screen.showingTrackInfo);
	}

	@Test
	public void statusPageWithTooFewOrBadFieldsGivesNoFigures() {
		page = "<body>12,1,30</body>";
		// Called straight on the test thread with a null argument: three fields are too few, and
		// the shared empty result comes back.
		assertSame(LoadResult.empty(), new IcyMetadataTask(null).doInBackground(stream));
		page = "<body>12,1,x,100,25,128,Song</body>";
		// A non-numeric third field also gives the shared empty result.
		assertSame(LoadResult.empty(), new IcyMetadataTask(null).doInBackground(stream));
	}
}
