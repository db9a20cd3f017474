package com.welleBex;

/**
 * Marks a service that does background work for the app. It declares no methods of its own; it
 * holds the listener type for status changes of cached files.
 */
public interface ServiceTask {

    /**
     * Told when the status of a cache entry changes. fileName is the entry's uri.
     */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }
}
