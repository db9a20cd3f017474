package com.welleBex;

/**
 * Marks a service that does background work for the app. It declares no methods of its own; it
 * holds the listener type for status changes of cached files.
 */
public interface ServiceTask {

    /**
     * Told when the status of a cache entry changes.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
