package com.welleBex;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so that no two of them replace each other.
 */
public class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger();

	/**
	 * Each call gives a larger code than the last, starting at 1.
	 */
	public static int next() {
		return lastCode.incrementAndGet();
	}
}
