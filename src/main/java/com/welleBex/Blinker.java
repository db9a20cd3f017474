package com.welleBex;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every 500 ms on the main thread, from start() until stop().
 */
public class Blinker {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable action;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			action.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public Blinker(Runnable action) {
		this.action = action;
	}

	/**
	 * The first run comes 500 ms after the call. Calling it while running changes nothing.
	 */
	public void start() {
		if (running) {
			return;
		}
		running = true;
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
