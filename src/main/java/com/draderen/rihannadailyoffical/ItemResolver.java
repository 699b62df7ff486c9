/*
 * Chooses where an AudioItem plays from and reports that location or an error code to the
 * listener, synchronously on the caller's thread.
 */
package com.draderen.rihannadailyoffical;

import android.content.Context;

import java.io.File;

/**
 * Finds where a track plays from: its cached file when one was downloaded and still exists,
 * otherwise its remote location while a network is available.
 */
class ItemResolver {
    interface ItemResolverListener {
        void onItemResolved(ResolvedItem resolvedItem);

        void onResolveError(String message, int code);
    }

    private final Context context;
    private final CacheManager cacheManager;

    /**
     * cacheManager may be null while the cache service is not bound; only the location is used
     * then.
     */
    ItemResolver(Context context, CacheManager cacheManager) {
        this.context = context;
        this.cacheManager = cacheManager;
    }

    /**
     * Reports -3 for a track without a location and -1 when it must be streamed with no network.
     */
    void resolve(AudioItem item, ItemResolverListener listener) {
        // Checked first, so an empty location gives -3 even when offline.
        if (item.path == null || item.path.length() == 0) {
            listener.onResolveError(context.getString(R.string.track_has_no_location), -3);
            return;
        }
        // hasFile alone is not enough: the cached path must also exist on disk, so a cache entry
        // whose file was removed falls back to the location.
        if (cacheManager != null && cacheManager.hasFile(item.path)) {
            String path = cacheManager.getCachePath(item.path);
            if (path != null && new File(path).exists()) {
                listener.onItemResolved(new ResolvedItem(path));
                return;
            }
        }
        // Only the streaming case needs a network; a cached file plays offline.
        if (NetworkUtils.isAvailable()) {
            listener.onItemResolved(new ResolvedItem(item.path));
        } else {
            listener.onResolveError(context.getString(R.string.network_unavailable), -1);
        }
    }
}
