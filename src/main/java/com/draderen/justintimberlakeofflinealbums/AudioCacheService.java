/*
 * Keeps a record of audio downloads for one cache file at a time, starts the downloader, loader,
 * saver and updater services, and turns their local broadcasts into this service's own broadcasts.
 * setCurrentFile picks the active AudioCacheMap: either one already held in the static map by
 * filename, or a new empty one filled by a loader request. Each download started by download()
 * raises activeCount and adds its URI to downloadingUris under a foreground notification. Each
 * terminal broadcast for a tracked URI lowers the count, and at zero the map is saved if it
 * changed and the service leaves the foreground. savingFileName, loadingFileName and
 * pendingFileName allow one save and one load in flight and hold back a load until a save ends.
 */
package com.draderen.justintimberlakeofflinealbums;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Actions handled by onStartCommand. ACTION_START and ACTION_SET_ITEM reach empty branches
     * there and do nothing.
     */
    public static final String ACTION_SAVE_CACHE = "com.sampledev.justintimberlakeofflinealbums.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.sampledev.justintimberlakeofflinealbums.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.sampledev.justintimberlakeofflinealbums.AudioCache.action.SET_ITEM";
    public static final String ACTION_START = "com.sampledev.justintimberlakeofflinealbums.AudioCache.action.START";
    public static final String ACTION_DELETE = "com.sampledev.justintimberlakeofflinealbums.AudioCache.action.DELETE";
    public static final String ACTION_DOWNLOAD = "com.sampledev.justintimberlakeofflinealbums.AudioCache.action.DOWNLOAD";

    /**
     * Extra keys used both in the intents sent to the downloader, loader, saver and updater
     * services and in the broadcasts this service sends back.
     */
    public static final String EXTRA_STATUS = "com.sampledev.justintimberlakeofflinealbums.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.sampledev.justintimberlakeofflinealbums.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.sampledev.justintimberlakeofflinealbums.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.sampledev.justintimberlakeofflinealbums.extra.TO_PATH";
    public static final String EXTRA_FILE = "com.sampledev.justintimberlakeofflinealbums.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.sampledev.justintimberlakeofflinealbums.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.sampledev.justintimberlakeofflinealbums.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.sampledev.justintimberlakeofflinealbums.extra.KEY";
    public static final String EXTRA_PATH = "com.sampledev.justintimberlakeofflinealbums.extra.PATH";
    public static final String EXTRA_AUTOPLAY = "com.sampledev.justintimberlakeofflinealbums.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.sampledev.justintimberlakeofflinealbums.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_MERGE_AND_DELETE = "com.sampledev.justintimberlakeofflinealbums.extra.MERGE_AND_DELETE";
    public static final String EXTRA_PROGRESS_BYTES = "com.sampledev.justintimberlakeofflinealbums.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.sampledev.justintimberlakeofflinealbums.extra.TOTAL_BYTES";
    public static final String EXTRA_ACCEPT_HEADER = "com.sampledev.justintimberlakeofflinealbums.extra.ACCEPT_HEADER";
    public static final String EXTRA_TIMESTAMP = "com.sampledev.justintimberlakeofflinealbums.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE = "com.sampledev.justintimberlakeofflinealbums.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.sampledev.justintimberlakeofflinealbums.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.sampledev.justintimberlakeofflinealbums.extra.ONLY_IF_CHANGED";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered in
     * this app process get them.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.sampledev.justintimberlakeofflinealbums.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_SAVED = "com.sampledev.justintimberlakeofflinealbums.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.sampledev.justintimberlakeofflinealbums.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DELETED = "com.sampledev.justintimberlakeofflinealbums.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADED = "com.sampledev.justintimberlakeofflinealbums.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_LOADED = "com.sampledev.justintimberlakeofflinealbums.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.sampledev.justintimberlakeofflinealbums.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.sampledev.justintimberlakeofflinealbums.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING = "com.sampledev.justintimberlakeofflinealbums.AudioCache.broadcast.DOWNLOADING";

    /**
     * Static, so it outlives any one service instance. putCacheMap creates it lazily as a
     * ConcurrentHashMap, and until then getCacheMap treats it as empty and returns null.
     */
    private static Map<String, AudioCacheMap> cacheMaps; /* maps filename to cache map */
    /**
     * Name of the cache file the active map belongs to. An empty value means no file has been
     * chosen yet, and setCurrentFile then merges the unsaved entries into the first file chosen.
     */
    private String currentFileName = "";
    /**
     * File a saver is writing now. startSaver refuses a second save under the same name, and saver
     * results for any other name are ignored.
     */
    private String savingFileName;
    /**
     * File a loader is reading now. loadFile ignores requests for this name, and loader results
     * are matched against it.
     */
    private String loadingFileName;
    /**
     * A load held back until the save in flight finishes. Each saver result starts it and then
     * clears it.
     */
    private String pendingFileName = "";
    /**
     * Number of downloads started by download() that still hold the foreground notification. Every
     * decrement clamps it at zero, and reaching zero triggers a save check and stopForeground.
     */
    private int activeCount;

    /**
     * hasChanged compares these two times. Status changes and loads move lastChangeTime forward,
     * and only a successful saver result moves lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * URIs this service is tracking as downloading. It is set back to null whenever it empties,
     * which is why isDownloading and every removal site check for null first.
     */
    private Set<String> downloadingUris;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Built once by getNotificationBuilder and reused, so progress updates rewrite the same
     * notification under one id.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Extra receiver of status changes. statusListener forwards to it only when it is non-null.
     */
    private CacheStatusListener listener;

    private NotificationManager notificationManager;
    LocalBroadcastManager broadcastManager;

    /**
     * Turns a map's file-delete result into a DELETED broadcast or an ERROR broadcast with a
     * localized message. It is attached to every map this service makes active.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public final void onFileDeleted(String uri, String location, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(uri, location);
            } else {
                AudioCacheService.this.broadcastErrorMessage(uri,
                        AudioCacheService.this.getString(R.string.unable_to_delete_file, location));
            }
        }
    };

    /**
     * The field initializer runs before onCreate. onCreate keeps this map unless it is null or
     * EMPTY_MAP, and then attaches statusListener to it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Each item state change moves lastChangeTime forward, so the next saveIfChanged writes the
     * map. It also broadcasts STATUS_CHANGE with the state's enum name and the item key.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheItemState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, filename);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(filename, state);
            }
        }
    };

    /**
     * Handles results from the updater service. FileDownloaderReceiver sends it SET_DOWNLOADED for
     * finished downloads that belong to a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.justintimberlakeofflinealbums.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // Fires the caller's autoplay PendingIntent only when the autoplay extra is
                    // true. A PendingIntent that was already cancelled is ignored.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // Only a key this service tracks counts against activeCount. For example, with
                    // two tracked downloads the first SAVED drops the count from 2 to 1 and the
                    // notification stays, and the second drops it to 0. An untracked key only gets
                    // the DOWNLOADED broadcast.
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeCount--;
                        // Clamped at zero. With no tracked download left, the active map is saved
                        // if it is newer than the last save, and the foreground notification is
                        // removed.
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.sampledev.justintimberlakeofflinealbums.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.sampledev.justintimberlakeofflinealbums.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of loader results: a normal load of currentFileName, and a
     * merge-and-delete load of another file requested by mergeAndDelete, marked with
     * EXTRA_MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.justintimberlakeofflinealbums.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // On a merge, the map for the loaded file, looked up in the static map, takes
                    // in the active map's entries. It then becomes the active map and is stored
                    // under currentFileName. Its old file is deleted in the background, marked not
                    // found so mergeAndDelete skips it from then on, and dropped from the static
                    // map.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        AudioCacheMap newMap;
                        boolean deleted = false;
                        // Nothing happens, and nothing is broadcast, when the loaded file is the
                        // current one or when no map is stored under its name.
                        if (filename.length() > 0 && !filename.equals(currentFileName)
                                && (newMap = getCacheMap(filename)) != null) {
                            newMap.mapListener = mapListener;
                            newMap.statusListener = statusListener;
                            // The identity check keeps a map from merging into itself.
                            if (newMap != cacheMap && cacheMap != null) {
                                newMap.mergeFrom(cacheMap);
                            }
                            cacheMap = newMap;
                            putCacheMap(currentFileName, cacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the cache file lives.
                            File file = AudioCacheService.this.getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // The delete outcome is ignored. The not-found mark and the
                                // removal below happen whether or not the file was actually
                                // deleted.
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleted(boolean success) {
                                        /* empty */
                                    }
                                }).execute(path);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            deleted = true;
                        }
                        if (deleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // Called with saveUnsaved true, switchCache merges entries gathered while
                        // the load ran into the loaded map. loadingFileName is cleared only
                        // afterwards, so if no map was stored, the loadFile inside switchCache
                        // sees the same name still loading and does not start a second load.
                        switchCache(filename, true);
                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.sampledev.justintimberlakeofflinealbums.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.sampledev.justintimberlakeofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge load, a missing file is marked so later mergeAndDelete calls skip
                // it. For a normal load, it is reported as a generic error.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.sampledev.justintimberlakeofflinealbums.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are silent. Only a failure of the current load in flight
                // is broadcast.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)
                        && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Each terminal saver result clears savingFileName first and then starts pendingFileName's
     * load. This way a held-back load never overlaps the save that was in flight.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.justintimberlakeofflinealbums.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // Only success moves lastSaveTime forward. After a cancel or an error,
                    // hasChanged stays true, so the next saveIfChanged starts the save again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_SAVED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(intent2);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.sampledev.justintimberlakeofflinealbums.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.sampledev.justintimberlakeofflinealbums.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A downloader broadcast concerns the active map when its EXTRA_AUDIO_CACHE_FILENAME equals
     * currentFileName, or when the active map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A null filename extra is never current, so such broadcasts act only on URIs the
            // active map already holds.
            boolean isCurrent = filename != null && filename.equals(currentFileName);
            if ("com.sampledev.justintimberlakeofflinealbums.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasItem(uri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setState(uri, CacheItem.CacheItemState.DOWNLOADING);
                    // Tracking the URI here too lets downloads announced by the downloader count
                    // as active. The set keeps a URI already added by download() only once.
                    addDownloading(uri);
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_DOWNLOADING);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra(EXTRA_FROM_URI, uri);
                    intent2.putExtra(EXTRA_TO_PATH, toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(intent2);
                }
            }
            if ("com.sampledev.justintimberlakeofflinealbums.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(uri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The flag is set true here on download and set false in deleteCache.
                        cacheMap.setFlag(uri, true);
                        cacheMap.setState(uri, CacheItem.CacheItemState.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Computed before the URI is removed, because after removal isDownloading
                        // would report false and the counter would never be released.
                        boolean isDown = isCurrent || isDownloading(uri);
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if (isDown) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Downloads tagged with another cache file go to the updater service with all
                    // original extras plus the file, key and path, so that file can record them.
                    // The updater's SAVED then arrives at AudioCacheUpdaterReceiver. This happens
                    // even when the URI also matched the active map above.
                    if (!isCurrent) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty() && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent intent2 = new Intent("com.sampledev.justintimberlakeofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                intent2.putExtras(intent.getExtras());
                            }
                            intent2.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            intent2.putExtra(EXTRA_KEY, uri);
                            intent2.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                        }
                    }
                }
            } else if ("com.sampledev.justintimberlakeofflinealbums.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasItem(uri))) {
                    // Both values default to 0 when missing, and the notification progress bar
                    // uses totalBytes as its maximum. For example, 3000000 of 6000000 bytes shows
                    // a half-filled bar.
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
                    String location = intent.getStringExtra(EXTRA_TO_PATH);
                    String locationName = "";
                    if (location != null) {
                        // Keeps only what follows the last '/' or '\', the file
                        // name. For example, "/a/b/song.mp3" becomes "song.mp3", and a path with
                        // neither separator is used whole.
                        int idx = location.lastIndexOf('/');
                        if (idx < 0) {
                            idx = location.lastIndexOf('\\');
                        }
                        if (idx >= 0) {
                            locationName = location.substring(idx + 1);
                        } else {
                            locationName = location;
                        }
                    }
                    Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(locationName).setProgress((int) totalBytes,
                            (int) progressBytes, false).build();
                    // Uses the same id that startForeground used, so the progress replaces the
                    // foreground notification instead of adding a second one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.sampledev.justintimberlakeofflinealbums.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasItem(uri))) {
                    // The item is marked CANCELLED even when this service was not tracking it.
                    // Only tracked or current-file downloads release the counter.
                    cacheMap.setState(uri, CacheItem.CacheItemState.CANCELLED);
                    if (isCurrent || isDownloading(uri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.sampledev.justintimberlakeofflinealbums.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasItem(uri))) {
                    cacheMap.setState(uri, CacheItem.CacheItemState.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A non-empty message from the downloader is passed on with the URI. Otherwise
                    // a generic error with an empty EXTRA_FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(uri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isDownloading(uri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty or null filename is ignored, and a null map removes that file's entry.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for a name never stored, or before any map was stored at
     * all.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Writes the active map under currentFileName only if something changed since the last
     * successful save. startSaver itself skips an empty name.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Stores a lasting "notfound_" flag for the file in this service's private preferences.
     * mergeAndDelete reads it. apply writes it in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is placed in the static map before the saver starts, because the saver gets only the
     * filename. A save already running for the same name blocks a new one. A save for another name
     * replaces savingFileName, so the earlier save's results are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null
                && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFileName = filename;
            // startForegroundService lets the saver start while the app is in the background on
            // Android O and later.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no stored map, an empty map becomes active at once, is stored, and a load is requested
     * for it. With a stored map, its listeners are rebound to this service and, if saveUnsaved is
     * set, the old active map's entries are merged in. currentFileName changes in both cases.
     */
    private void switchCache(String filename, boolean saveUnsaved) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            map.mapListener = mapListener;
            map.statusListener = statusListener;
            if (saveUnsaved && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = filename;
    }

    /**
     * Strictly greater, so a change made in the same millisecond as a save counts as saved.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. The
     * notification is ongoing and alerts only once, so repeated progress updates do not alert
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The set is created on first use, matching the null-when-empty rule the removal sites keep.
     */
    private void addDownloading(String uri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(uri);
    }

    /**
     * Generic error with an empty EXTRA_FILE, so receivers cannot tie it to a particular item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Allows one load per name at a time, and a request for the name already loading is ignored. A
     * pending request for the same file is cleared because this load already covers it.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Like setState and setFlag, this acts only on the active map and does nothing after onDestroy
     * has cleared it.
     */
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setState(String uri, CacheItem.CacheItemState state) {
        if (cacheMap != null) {
            cacheMap.setState(uri, state);
        }
    }

    final void broadcastDownloaded(String uri, String location) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, location);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setFlag(String uri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(uri, flag);
        }
    }

    /**
     * Returns true if the download is already running, already cached, or queued, and false when
     * there is no URI, no map, or no network. The foreground notification and the counter
     * increment happen only where a download really starts, since only its terminal broadcast
     * releases them.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent intent) {
        // A URI already being tracked returns at once, so repeated calls never start a second
        // download.
        if (isDownloading(uri)) {
            return true;
        }
        if (cacheMap != null && uri != null && uri.length() > 0) {
            String path;
            // A cache hit counts only if the file is still on disk. If the file is missing, the
            // code falls through to download it again.
            if (!overwrite && cacheMap.isCached(uri)) {
                path = cacheMap.getPath(uri);
                if (new File(path).exists()) {
                    cacheMap.setState(uri, CacheItem.CacheItemState.READY);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_ALREADY_IN_CACHE);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FROM_URI, uri);
                    i.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(i);
                    return true;
                }
            }
            // When offline, the method returns false with the item's state unchanged.
            if (NetworkUtils.isOnline()) {
                cacheMap.setState(uri, CacheItem.CacheItemState.QUEUED);
                // Creates the download directory first, then records the temporary path on the
                // item, so the EXTRA_TO_PATH below reads back the stored path.
                new File(cacheMap.getDirectory()).mkdirs();
                path = cacheMap.getTempPath(uri);
                cacheMap.setPath(uri, path);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra(EXTRA_FROM_URI, uri);
                i.putExtra(EXTRA_TO_PATH, cacheMap.getPath(uri));
                // The downloader is asked for audio, and text/html is listed as an unacceptable
                // type.
                i.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                i.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the current cache file. FileDownloaderReceiver compares
                // this tag with currentFileName to route the result to the active map or to the
                // updater service.
                i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (intent != null) {
                    i.putExtra(EXTRA_AUTOPLAY_INTENT, intent);
                }
                i.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> types = new ArrayList<>();
                types.add("text/html");
                i.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, types);
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Each increment here is matched by exactly one decrement, on the first terminal
                // broadcast for this tracked URI.
                activeCount++;
                startForeground(R.id.audio_download_notification, notification);
                startService(i);
                // Tracking makes a repeated call return early at the top and lets terminal
                // broadcasts release the counter.
                addDownloading(uri);
                return true;
            }
        }
        return false;
    }

    final void broadcastDeleted(String uri, String location) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, location);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file and merge it into the active map. This is skipped
     * when that file was earlier reported not found or is the current file. The result arrives in
     * AudioCacheLoaderReceiver.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    final void broadcastErrorMessage(String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * For example, switching from "" to "a" merges the entries gathered so far into a's map.
     * Switching from "a" to "b" first stores and saves a's map, then switches without merging, so
     * b starts from its own entries. With no map after onDestroy, the code simply switches.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                putCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            switchCache(filename, false);
        }
    }

    /**
     * A null URI or an empty tracking set counts as not downloading.
     */
    final boolean isDownloading(String uri) {
        return downloadingUris != null && uri != null && downloadingUris.contains(uri);
    }

    public final boolean download(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
     * does the state and counter bookkeeping.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheItemState cacheItemState = cacheMap.getState(uri);
            if (cacheItemState == CacheItem.CacheItemState.QUEUED
                    || cacheItemState == CacheItem.CacheItemState.DOWNLOADING) {
                Intent intent = new Intent("com.sampledev.justintimberlakeofflinealbums.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached entry, even when the path is empty or the delete later fails.
     * The outcome arrives later as a DELETED or ERROR broadcast. A file already missing just
     * resets the entry, with no broadcast.
     */
    public final boolean deleteCache(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 && cacheMap.isCached(uri)) {
            String path = cacheMap.getPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean deleted) {
                            if (deleted) {
                                cacheMap.setFlag(uri, false);
                                cacheMap.setState(uri, CacheItem.CacheItemState.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    cacheMap.setFlag(uri, false);
                    cacheMap.setState(uri, CacheItem.CacheItemState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Without a map, getItem falls back to CacheItem.empty() and getPath to "", so callers never
     * receive null from these two.
     */
    public final CacheItem getItem(String uri) {
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        return cacheMap != null && cacheMap.hasItem(uri);
    }

    public final boolean isCached(String uri) {
        return cacheMap != null && cacheMap.isCached(uri);
    }

    public final String getPath(String uri) {
        return cacheMap != null ? cacheMap.getPath(uri) : "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new LocalBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Creates the low-importance notification channel the foreground notification needs on Android
     * O and later. It is hidden on the lock screen and has no badge, lights or vibration. The four
     * receivers are registered once each, and the save and load markers are reset so stale names
     * block nothing.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map set before onCreate is kept. A null or EMPTY_MAP is replaced by a fresh map that
        // reports deletes here.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sampledev.justintimberlakeofflinealbums.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.sampledev.justintimberlakeofflinealbums.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.sampledev.justintimberlakeofflinealbums.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.sampledev.justintimberlakeofflinealbums.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.sampledev.justintimberlakeofflinealbums.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sampledev.justintimberlakeofflinealbums.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.sampledev.justintimberlakeofflinealbums.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.sampledev.justintimberlakeofflinealbums.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sampledev.justintimberlakeofflinealbums.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.sampledev.justintimberlakeofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.sampledev.justintimberlakeofflinealbums.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.sampledev.justintimberlakeofflinealbums.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sampledev.justintimberlakeofflinealbums.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.sampledev.justintimberlakeofflinealbums.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.sampledev.justintimberlakeofflinealbums.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final save, so no result arrives after teardown.
     * saveIfChanged must run before cacheMap is nulled, because startSaver stores that map for the
     * saver. The listeners are then detached so the stored map no longer calls into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returns START_NOT_STICKY, so the system does not restart the service after killing it. For
     * save and load, an empty filename falls back to currentFileName, and if both are empty,
     * saveCache and loadFile do nothing. With EXTRA_ONLY_IF_CHANGED set, the save runs only when
     * hasChanged is true.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            /* empty */
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            /* empty */
        } else if (action.equals(ACTION_DOWNLOAD)) {
            download(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
