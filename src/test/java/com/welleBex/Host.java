package com.welleBex;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the tests: it runs the two bound services, hands their binders to
 * bindService, and delivers every service Intent that the code starts, as the system would.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
	final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
	private final Intent audioBind = new Intent("com.sampleapp.audio.action.START", null, app, AudioService.class);
	private final Intent cacheBind = new Intent(app, AudioCacheService.class);

	Host() {
		ShadowApplication shadowApp = shadowOf(app);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(audioBind,
				new ComponentName(app, AudioService.class), audio.get().onBind(null));
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(cacheBind,
				new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
		// Every media source plays for 2 s after 100 ms of preparation.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 100));
	}

	/** Delivers the started services until none is left, each to its service as Android would. */
	void deliver() {
		Intent intent;
		int startId = 1;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (intent.filterEquals(audioBind) || intent.filterEquals(cacheBind)) {
				// Robolectric lists bindService Intents with the started ones; Android starts none.
				continue;
			}
			if (name.equals(AudioService.class.getName())) {
				audio.get().onStartCommand(intent, 0, startId++);
			}
			else if (name.equals(AudioCacheService.class.getName())) {
				cache.get().onStartCommand(intent, 0, startId++);
			}
			else {
				run(intent);
			}
			idle();
		}
	}

	/** Runs an IntentService for one Intent and waits until it has handled it. */
	static Service run(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends IntentService> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
			waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
			// Android destroys a service that stopped itself, which ends its worker thread.
			return controller.destroy().get();
		}
		catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Idles the main looper until the condition holds, for at most 10 s. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
		idle();
	}

	/** Lets the clock run to the next frames, so that views are laid out. */
	static void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void destroy() {
		audio.destroy();
		cache.destroy();
	}
}
