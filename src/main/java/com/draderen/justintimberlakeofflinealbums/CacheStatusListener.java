/*
 * Callback taking a track URI and the download state it moved to.
 */
package com.draderen.justintimberlakeofflinealbums;

public interface CacheStatusListener {
    void onStatusChanged(String uri, CacheItem.CacheItemState state);
}
