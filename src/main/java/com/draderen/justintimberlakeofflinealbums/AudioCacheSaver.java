/*
 * Saves one registered cache map per request on the IntentService worker. It enters the foreground
 * with a sync notification, writes the map to the app-private file of the same name, broadcasts
 * SAVED or ERROR under BROADCAST_PREFIX with the filename, and then leaves the foreground,
 * removing the notification.
 */
package com.draderen.justintimberlakeofflinealbums;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under a file's name to that app-private file. It runs in the
 * foreground, as it is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_PREFIX = "com.sampledev.justintimberlakeofflinealbums.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Posts the notification on channel "audio_cache" with R.id.audio_cache_notification as its
     * ID; any Service can be passed.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    static void write(Service service, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's old contents, and the stream closes even if the map's
        // write throws.
        try (OutputStream out = service.openFileOutput(filename, MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays when no map is registered under the name or the write fails.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
