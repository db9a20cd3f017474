package com.welleBex;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The AudioService rules that playback rests on, with the service started by Intent as Host
 * delivers it: what follows a finished track, a player error, and a PLAY for a playlist that
 * arrives later.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private final Host host = new Host();
	private final AudioService service = host.audio.get();
	private final List<Intent> errors = new ArrayList<>();
	private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			errors.add(intent);
		}
	};

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(errorReceiver);
		host.destroy();
	}

	/** Two asset tracks of assets/Audio601197/, in the given order. */
	private static Playlist playlist(String... files) {
		return new Playlist.PlaylistExpander("Audio601197/test", "test")
				.expand(files, files, new String[0], new String[] {"asset", "asset"}).build();
	}

	private Intent play(int index) {
		return new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, index);
	}

	/** Starts the service with the Intent, as Android would, and waits until it plays. */
	private void start(Intent intent) {
		host.app.startService(intent);
		host.deliver();
		Host.waitFor(() -> {
			Host.frame();
			return service.isPlaying();
		});
	}

	/** Plays the current track to its end (2 s) and the next one through its preparation. */
	private static void finishTrack() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
	}

	@Test
	public void finishedTrackFollowsTheRepeatMode() {
		service.setPlaylist(playlist("track1.wav", "track2.wav"));
		// The play button of a playlist without a current track asks for index -1: the first
		start(play(-1));
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		start(play(1));
		finishTrack();
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("track2.wav", service.getCurrentItem().uri);

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		finishTrack();
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("track1.wav", service.getCurrentItem().uri);

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		finishTrack();
		assertEquals("track2.wav", service.getCurrentItem().uri);
		finishTrack();
		assertEquals(AudioService.State.Stopped, service.getState());
	}

	@Test
	public void pauseWhilePreparingLeavesTheTrackPausedUntilPlay() {
		Intent pause = new Intent(AudioService.ACTION_PAUSE, null, host.app, AudioService.class);
		service.setPlaylist(playlist("track1.wav", "track2.wav"));
		host.app.startService(play(0));
		host.app.startService(pause);
		host.deliver();
		Host.waitFor(() -> {
			Host.frame();
			return service.getState() != AudioService.State.Preparing;
		});
		assertEquals(AudioService.State.Paused, service.getState());
		// The play button resumes it
		start(play(0));
		assertEquals("track1.wav", service.getCurrentItem().uri);

		// A PLAY after the pause, before the track is prepared, clears it
		host.app.startService(play(0));
		host.app.startService(pause);
		start(play(1));
		assertEquals("track2.wav", service.getCurrentItem().uri);
	}

	@Test
	public void playerErrorIsReportedAndStops() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 100);
			info.scheduleErrorAtOffset(500, 1, -1004);
			return info;
		});
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(errorReceiver, filter);
		service.setPlaylist(playlist("track1.wav", "track2.wav"));
		start(play(0));
		finishTrack();
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals(1, errors.size());
		assertTrue(errors.get(0).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE).contains("track1.wav"));
	}

	@Test
	public void playForAnotherPlaylistWaitsForItsLoad() throws Exception {
		Playlist saved = playlist("track1.wav", "track2.wav");
		new Playlist.PlaylistLoader(saved).save(host.app, "test.json");
		Intent load = Audio601197_PlaylistManager.createLoadIntent(host.app, "test.json");
		// As a finished download's autoplay asks: the playlist's id and how to load it
		start(play(1).putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id)
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 0, load, 0)));
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("track2.wav", service.getCurrentItem().uri);

		// A matching playlist in another order takes over and keeps the current track current
		Playlist reordered = playlist("track2.wav", "track1.wav");
		AudioService.onPlaylistLoaded(reordered);
		Host.idle();
		assertSame(reordered, service.getPlaylist());
		assertEquals(0, reordered.getCurrentIndex());
		assertEquals("track2.wav", service.getCurrentItem().uri);
	}
}
