/*
 * Runs download requests one at a time on the IntentService worker. CANCEL intents are recorded at
 * once in onStartCommand on the main thread, so they reach a download already running or still
 * queued. A request has no action: it checks for a cancel, skips the fetch when the target exists
 * and overwrite is off, then streams the body into a .part file, checking for a cancel between
 * reads, and renames the part file onto the target. Each outcome goes out as a local broadcast
 * ending in CANCELLED, DOWNLOADED, DOWNLOADING, PROGRESS or ERROR.
 */
package com.draderen.justintimberlakeofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI a start intent into the file at EXTRA_TO_PATH, through a part file that is
 * renamed when complete, and reports each step as a local broadcast. A CANCEL is acted on as it
 * arrives: it stops every download of its URI that was started before it, running or queued.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.sampledev.justintimberlakeofflinealbums.FileDownloader.action.CANCEL";
    static final String BROADCAST_PREFIX = "com.sampledev.justintimberlakeofflinealbums.FileDownloader.broadcast.";
    /**
     * Minimum gap between PROGRESS broadcasts; a download lasting two seconds sends about eight of
     * them.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250L;

    /** Maps a cancelled URI to the time of its cancel. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null) {
                // The map is concurrent because this runs on the main thread while onHandleIntent
                // reads it on the worker. A cancel without a timestamp uses now, so it covers
                // every request stamped earlier, and a later cancel for the same URI replaces the
                // time.
                cancelled.put(uri, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelled.get(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // A request stamped at or before the cancel counts as cancelled. One with no timestamp
        // reads as 0 and so is cancelled by any cancel of its URI; one stamped 1000 is cancelled
        // by a cancel at 1000 but not by one at 999.
        return cancelTime != null && intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0L) <= cancelTime;
    }

    private void broadcast(Intent request, String result, Intent extras) {
        extras.setAction(BROADCAST_PREFIX + result);
        extras.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast carries the request's source URI and cache filename so receivers can
        // tell which track it concerns.
        extras.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        extras.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
                request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        LocalBroadcastManager.getInstance(this).sendBroadcast(extras);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File target = new File(toPath);
        if (isCancelled(intent)) {
            broadcast(intent, "CANCELLED", new Intent());
            return;
        }
        if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && target.exists()) {
            broadcast(intent, "DOWNLOADED", new Intent().putExtras(intent));
            return;
        }
        broadcast(intent, "DOWNLOADING", new Intent().putExtra(AudioCacheService.EXTRA_TO_PATH, toPath));
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + connection.getURL());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type before any parameters is compared, trimmed and lower-cased:
            // "Text/HTML; charset=utf-8" becomes "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as the
            // total.
            long total = connection.getContentLengthLong();
            long done = 0L;
            long lastProgress = 0L;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0;) {
                    // Checked before each write so a cancel arriving mid-transfer stops within one
                    // 16 KB buffer.
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcast(intent, "PROGRESS", new Intent().putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done)
                                .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total)
                                .putExtra(AudioCacheService.EXTRA_TO_PATH, toPath));
                    }
                }
            }
            // Tells a loop left by cancel from a stream that simply ended; the partial file is
            // removed so no .part remains.
            if (isCancelled(intent)) {
                part.delete();
                broadcast(intent, "CANCELLED", new Intent());
                return;
            }
            if (!part.renameTo(target)) {
                throw new IOException("Unable to move " + part + " to " + target);
            }
            broadcast(intent, "DOWNLOADED", new Intent().putExtras(intent));
        } catch (IOException e) {
            // A bad status, a refused type and a failed rename all land here. The part file is
            // deleted and the exception message travels with the ERROR broadcast.
            part.delete();
            broadcast(intent, "ERROR", new Intent().putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
