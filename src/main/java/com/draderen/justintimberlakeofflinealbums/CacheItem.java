package com.draderen.justintimberlakeofflinealbums;

/**
 * One track of an audio cache: where its file is, whether it is cached, and its download state.
 */
public class CacheItem {
    public enum CacheItemState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Starts as an empty string, not null. Only path and flag are saved; state and progress reset
     * on load.
     */
    public String path = "";
    public boolean flag;
    public CacheItemState state = CacheItemState.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
