/*
 * Launches the player activity through Robolectric, delivers the playlist manager Intents the
 * screen starts, and waits until the list shows rows. It checks the action bar title, the seek
 * bar, and that each adapter item carries the matching title from the track titles array, in
 * order. It then prints the title, the numbered rows and the current track line to standard
 * output. Host is a field, so its bind answers are in place before setup() runs the activity's
 * lifecycle.
 */
package com.welleBex;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The README's start command: launches the screen, lets the playlist manager answer,
 * and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenScreenTest {
	private final Host host = new Host();
	private ActivityController<Audio601197> controller;

	@After
	public void tearDown() {
		// Pausing and stopping before destroy runs the activity down in Android's order, before
		// Host destroys its two services.
		controller.pause().stop().destroy();
		host.destroy();
	}

	@Test
	public void opensWithTitleControlsAndRows() {
		controller = Robolectric.buildActivity(Audio601197.class).setup();
		Audio601197 screen = controller.get();
		// The remote tracks make the playlist expandable: LOAD finds no file, EXPAND builds it.
		host.deliver();
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Rows appear only after layout, so each pass lets 50 ms of frames run before counting
		// children; waitFor fails the test after 10 s.
		Host.waitFor(() -> {
			Host.frame();
			return list.getChildCount() > 0;
		});

		assertEquals(screen.getString(R.string.Audio601197_activity_title), screen.getSupportActionBar().getTitle().toString());
		assertNotNull(screen.findViewById(R.id.seekbar));
		String[] titles = screen.getResources().getStringArray(R.array.Audio601197_track_titles);
		// Only the first row is read as a view; the other titles are checked through the adapter,
		// which holds every item whether or not its row is laid out.
		assertEquals(titles[0], ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
		PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
		assertEquals(titles.length, adapter.getItemCount());
		StringBuilder shown = new StringBuilder("Screen: " + screen.getSupportActionBar().getTitle() + "\n");
		for (int i = 0; i < adapter.getItemCount(); i++) {
			AudioItem item = adapter.getItem(i);
			assertEquals(titles[i], item.title);
			// Each line reads like "  1. title - description", numbered from 1 where the adapter
			// counts from 0.
			shown.append("  ").append(i + 1).append(". ").append(item.title).append(" - ").append(item.description).append('\n');
		}
		shown.append("  [").append(((TextView) screen.findViewById(R.id.track_title)).getText()).append("] ")
				.append(((TextView) screen.findViewById(R.id.time_current)).getText()).append(" / ")
				.append(((TextView) screen.findViewById(R.id.time_total)).getText());
		System.out.println(shown);
	}
}
