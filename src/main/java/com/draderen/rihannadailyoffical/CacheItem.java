/*
 * One track's mutable cache record, with defaults that every new or missing record starts from.
 */
package com.draderen.rihannadailyoffical;

/**
 * One track's record in an AudioCacheMap: the local path of its file, whether that file is
 * complete, and the state and progress of its download.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * These defaults (empty path, no file, READY, progress 0) are what empty() returns and what a
     * record created on first write starts with.
     */
    public String path = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    /**
     * A record for a URI the cache does not hold: no path, no file, READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
