/*
 * Drives the player activity by taps, menu picks and long presses, with Host delivering the
 * Intents these start to AudioService and the playlist managers. Each test then checks the service
 * state, saved preferences, icons, toasts or the share Intents that follow. setUp waits until the
 * expanded playlist's four rows are shown, so every test starts from that list with no current
 * track. click and playRow both end with Host.deliver, since the screen reaches the service
 * through started Intents that only arrive when delivered; playRow then idles until playback has
 * begun.
 */
package com.welleBex;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen's controls and menus, acting on AudioService as Host runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
	private final Host host = new Host();
	/**
	 * The same AudioService whose binder Host hands to the screen, so its state shows what the
	 * screen's Intents did.
	 */
	private final AudioService service = host.audio.get();
	private ActivityController<Audio601197> controller;
	private Audio601197 screen;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(Audio601197.class).setup();
		screen = controller.get();
		host.deliver();
		RecyclerView list = screen.findViewById(R.id.recycler);
		Host.waitFor(() -> {
			Host.frame();
			// Both a laid out row and four adapter items are required, four being the track count
			// of the expanded sample playlist.
			return list.getChildCount() > 0 && list.getAdapter().getItemCount() == 4;
		});
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		host.destroy();
	}

	private View row(int i) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(i);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Taps a control or picks a menu item, and lets Android deliver what it started. */
	private void click(int id) {
		// An id found in the layout is tapped as a view; any other id is taken as a menu item and
		// picked through the activity's shadow.
		View view = screen.findViewById(id);
		if (view != null) {
			view.performClick();
		}
		else {
			shadowOf(screen).clickMenuItem(id);
		}
		host.deliver();
	}

	private void playRow(int i) {
		row(i).performClick();
		host.deliver();
		// isPlaying turns true only once the track is prepared, 100 ms of looper time under Host's
		// media info, which frame() advances 50 ms per pass.
		Host.waitFor(() -> {
			Host.frame();
			return service.isPlaying();
		});
	}

	private int index() {
		return service.getPlaylist().getCurrentIndex();
	}

	@Test
	public void tappedRowPlaysAndControlsDriveTheService() {
		playRow(0);
		assertEquals("Morning", text(R.id.track_title));
		// Host's media info gives every source 2000 ms, shown as 0:02.
		assertEquals("0:02", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Calling the listener with fromUser true acts as a drag to 1000 ms; the service seeks
		// there and the current time then reads 0:01.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
		Host.idle();
		assertEquals(1000, service.getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));

		click(R.id.pause);
		assertEquals(AudioService.State.Paused, service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.State.Playing, service.getState());

		click(R.id.next);
		assertEquals(1, index());
		assertEquals("Evening", text(R.id.track_title));
		click(R.id.prev);
		assertEquals(0, index());
		// Moving to another track puts the service back into Preparing, and click does not wait
		// for the new source to be ready.
		assertEquals(AudioService.State.Preparing, service.getState());

		click(R.id.stop);
		assertEquals(AudioService.State.Stopped, service.getState());
		// The layout has no stop button; onClick still answers a view with that id
		click(R.id.play);
		// A bare View given the stop id is passed straight to onClick, since findViewById finds no
		// such view and click would pick a menu item instead.
		View stopButton = new View(screen);
		stopButton.setId(R.id.stop);
		screen.onClick(stopButton);
		host.deliver();
		// Stop still holds after the play tap that came before it.
		assertEquals(AudioService.State.Stopped, service.getState());
	}

	@Test
	public void shuffleAndRepeatChangeModePreferenceIconAndToast() {
		SharedPreferences prefs = screen.getSharedPreferences("com.sampleapp.AudioActivity", 0);
		ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
		// The three taps step the repeat mode through ONE_TRACK, ALL_TRACKS and OFF; ALL_TRACKS
		// and OFF share one icon, so only the toast tells them apart.
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(modes[i], service.getRepeatMode());
			assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
			assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
			assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
		// The menu item sets ONE_TRACK directly instead of stepping the cycle, and saves it under
		// the same preference key.
		click(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

		ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
		// The color filter is the only visible sign of shuffle: turning it on must give a filter
		// that differs from this one, and turning it off must give one equal to it again.
		Object offFilter = shuffle.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertNotEquals(offFilter, shuffle.getColorFilter());
		click(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(offFilter, shuffle.getColorFilter());
	}

	@Test
	public void shareFromMenuAndContextMenu() {
		playRow(2);
		click(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The menu share text is built from the playing row, here row 2, as its title followed by
		// its URI.
		assertEquals("Listening to Sample download http://example.org/audio/sample.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));

		// A long press opens the row's context menu; its share item is group 4
		row(1).performLongClick();
		// The long press shows the context menu as an AlertDialog; the item of group 4 is clicked,
		// and its text for row 1 carries the title alone.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (((MenuItem) menu.getListView().getItemAtPosition(i)).getGroupId() == 4) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Evening", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshSpinsUntilTheExpandedPlaylistArrives() {
		// The refresh item is taken from the toolbar's menu; it holds an action view while the
		// refresh runs, and the view is cleared once the expanded playlist has been delivered.
		MenuItem refresh = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertNotNull(refresh.getActionView());
		host.deliver();
		Host.waitFor(() -> refresh.getActionView() == null);
	}

	private String rowTitle(int i) {
		return ((TextView) row(i).findViewById(android.R.id.text1)).getText().toString();
	}

	@Test
	public void shuffledRowsShowTheNewOrderAndPlayWhatTheyShow() {
		Playlist playlist = service.getPlaylist();
		String first = playlist.getItem(0).title;
		// Shuffle again until the first track has moved
		while (playlist.getItem(0).title.equals(first)) {
			click(R.id.shuffle_mode_on);
		}
		// One frame lets the list rebind its rows before the first row's title is read.
		Host.frame();
		String shown = rowTitle(0);
		assertEquals(playlist.getItem(0).title, shown);
		playRow(0);
		assertEquals(shown, text(R.id.track_title));
	}

	@Test
	public void gotoCurrentTrackBringsTheLastRowIntoView() {
		LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
		// Previous from no current track wraps to the last row; play plays the current track
		click(R.id.prev);
		click(R.id.play);
		Host.waitFor(() -> {
			Host.frame();
			return service.isPlaying();
		});
		assertEquals(3, index());
		int toasts = ShadowToast.shownToastCount();
		click(R.id.goto_current_track);
		Host.frame();
		// goto_current_track scrolls until row 3 is wholly visible and, with a current track,
		// shows no toast.
		assertEquals(3, layout.findLastCompletelyVisibleItemPosition());
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void currentTrackToastAndRecreationKeepsSavedState() {
		click(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		// The three fields are set directly, so only the recreated activity's restored state can
		// bring them back.
		screen.trackInfoTitle = "Title";
		screen.trackInfoDescription = "Description";
		screen.lastBadHtml = "<html>";
		controller.recreate();
		screen = controller.get();
		assertEquals("Title", screen.trackInfoTitle);
		assertEquals("Description", screen.trackInfoDescription);
		assertEquals("<html>", screen.lastBadHtml);
	}
}
