/*
 * Handles SET_DOWNLOADED intents one at a time on the IntentService worker thread. It finds the
 * cache map for the named file, marks the key downloaded with its path, writes the map back
 * through AudioCacheSaver and announces SAVED or ERROR as a local broadcast.
 * AudioCacheSaver.startForeground runs before any file work, and stopForeground follows the
 * broadcast.
 */
package com.draderen.justintimberlakeofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file that is no longer the current one: the map
 * registered under that name, else the one in the file, else a new one.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.sampledev.justintimberlakeofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_PREFIX = "com.sampledev.justintimberlakeofflinealbums.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        AudioCacheSaver.startForeground(this);
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        Intent broadcast = new Intent(BROADCAST_PREFIX + "SAVED");
        try {
            // The in-memory map for this filename wins over the copy on disk. Only when none is
            // registered is the file read, and a missing file starts an empty map.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            // On success the broadcast carries all the request's extras, such as filename, key and
            // path; the error broadcast carries only the key.
            broadcast.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction(BROADCAST_PREFIX + "ERROR");
            broadcast.putExtra(AudioCacheService.EXTRA_KEY, key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
