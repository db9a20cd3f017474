package com.welleBex;

/**
 * One entry of the download cache: whether the file is on disk (cached), its full path, its
 * status, and the saved play position (index).
 */
public class CacheItem {
    public boolean cached;
    public String path = "";
    public Status status = Status.READY;
    public int index;

    /**
     * Download states (READY to ERROR) and the player states the screen marks on its rows.
     */
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * A new item with nothing cached, no path and status READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = this.cached;
        item.path = this.path;
        item.status = this.status;
        item.index = this.index;
        return item;
    }
}
