/*
 * The service interface that clients reach through the binder, keyed by each track's source URI.
 */
package com.draderen.rihannadailyoffical;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to the clients that bind it. Items are keyed by the source URI of
 * the track.
 */
public interface CacheManager {
    /**
     * Told of every status change in the cache; filename is the key of the changed item.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }

    CacheItem getCacheItem(String fromUri);

    boolean isCached(String fromUri);

    boolean hasFile(String fromUri);

    String getCachePath(String fromUri);

    /**
     * The activity calls this with its cache file name right after binding, before it reads any
     * records.
     */
    void setCurrentFile(String filename);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent orgIntentPlay);

    boolean requestDownload(String fromUri);

    boolean deleteCache(String fromUri);

    void cancelDownload(String fromUri);

    void loadCacheIfNeeded(String filename);

    void setCacheFlag(String fromUri, boolean flag);

    void setProgress2(String fromUri, int progress);

    void setStatus(String fromUri, CacheItem.Status status);
}
