/*
 * Checks the Playlist rules with the Robolectric runner. matches needs the same id and the same
 * set of uris in any order, while hasSameOrder compares uri order and ignores the id. shuffle
 * keeps the current item, and moveNext and movePrevious wrap at the ends. isExpandable is checked
 * on resource arrays, and an AudioItem is checked to survive a Parcel round trip.
 */
package com.welleBex;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The playlist rules that the player and the managers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Builds a playlist from uris alone: the three other expand arrays are empty and the second
	 * constructor argument is null.
	 */
	private static Playlist playlist(String id, String... uris) {
		return new Playlist.PlaylistExpander(id, null).expand(uris, new String[0], new String[0], new String[0]).build();
	}

	@Test
	public void matchesByIdAndUrisInAnyOrderAndShuffleKeepsTheCurrentItem() {
		Playlist p = playlist("a", "1", "2", "3", "4", "5", "6", "7", "8");
		// Same id with the uris reversed still matches, so matching ignores order.
		assertTrue(p.matches(playlist("a", "8", "7", "6", "5", "4", "3", "2", "1")));
		assertFalse(p.hasSameOrder(playlist("a", "8", "7", "6", "5", "4", "3", "2", "1")));
		// A different id with the same uri order passes hasSameOrder, and the next line shows that
		// the id alone makes matches fail.
		assertTrue(p.hasSameOrder(playlist("b", "1", "2", "3", "4", "5", "6", "7", "8")));
		assertFalse(p.matches(playlist("b", "1", "2", "3", "4", "5", "6", "7", "8")));
		// Only the last uri differs (8 becomes 9), which is enough to break a match.
		assertFalse(p.matches(playlist("a", "1", "2", "3", "4", "5", "6", "7", "9")));

		// Index 5 holds the item built from "6"; each of ten shuffles must keep that exact
		// instance current.
		p.setCurrentIndex(5);
		AudioItem current = p.getCurrentItem();
		for (int i = 0; i < 10; i++) {
			p.shuffle();
			assertSame(current, p.getCurrentItem());
		}
		// After shuffling, the playlist still matches one in the first order, because matches
		// ignores order.
		assertTrue(p.matches(playlist("a", "1", "2", "3", "4", "5", "6", "7", "8")));
	}

	@Test
	public void moveNextAndPreviousWrapAround() {
		Playlist p = playlist("a", "1", "2", "3");
		p.setCurrentIndex(2);
		// From the last index of three, moveNext wraps to 0, and movePrevious from 0 wraps back to
		// 2.
		p.moveNext(Playlist.MoveReason.MANUAL);
		assertEquals(0, p.getCurrentIndex());
		p.movePrevious();
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void onlyRemoteTracksMakeAPlaylistExpandable() {
		// The track types array makes the playlist expandable here, while the files array read as
		// types does not.
		assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio601197_track_types, R.array.Audio601197_track_files));
		// File names read as types are neither url nor stream: all assets.
		assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio601197_track_files, R.array.Audio601197_track_files));
	}

	@Test
	public void audioItemSurvivesAParcel() {
		AudioItem item = new AudioItem("Live radio", "A live stream", "http://example.org:8000/stream", AudioItem.Type.STREAM);
		item.album = "Album";
		item.artist = "Artist";
		item.year = "2015";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds to the start so the read begins at the written data rather than after it.
		parcel.setDataPosition(0);
		AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// Joining with "|" lets one assertion compare all seven fields, the type included.
		assertEquals("Live radio|A live stream|http://example.org:8000/stream|Album|Artist|2015|STREAM",
				back.title + "|" + back.description + "|" + back.uri + "|" + back.album + "|" + back.artist + "|" + back.year + "|" + back.type);
	}
}
