/*
 * Runs on the IntentService worker, one request at a time. It reads the named cache file,
 * registers the parsed map with AudioCacheService, and reports the outcome as a local broadcast
 * whose action is BROADCAST_PREFIX plus LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.draderen.justintimberlakeofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an app-private cache file into an AudioCacheMap and registers it with AudioCacheService
 * under the file's name.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_PREFIX = "com.sampledev.justintimberlakeofflinealbums.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The request's merge-and-delete flag, false if absent, is echoed back with the filename.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
