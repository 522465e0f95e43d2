package com.draderen.justintimberlakeofflinealbums;

import android.app.PendingIntent;

/**
 * What the album screens call on the bound audio cache.
 */
public interface AudioCacheManager {
    void setCurrentFile(String filename);

    /**
     * Tracks are keyed by URI, the same key AudioCacheMap stores its items under.
     */
    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent intent);

    void cancelDownload(String uri);

    boolean deleteCache(String uri);

    CacheItem getItem(String uri);
}
