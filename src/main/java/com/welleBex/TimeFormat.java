package com.welleBex;

import java.util.Locale;

/**
 * Formats playback times.
 */
public class TimeFormat {

	/**
	 * Milliseconds as "m:ss", for example 65000 gives "1:05". A negative time gives "0:00".
	 */
	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
