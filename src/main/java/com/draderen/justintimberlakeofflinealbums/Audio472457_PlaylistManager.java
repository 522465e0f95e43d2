/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading from a file,
 * expanding with tracks from string-array resources, and saving to a file. It reports each outcome
 * as a local broadcast. Progress is kept as a PlaylistStatus both in a field and in private shared
 * preferences, so static helpers such as readStatus can query it from any component. The working
 * playlist lives in the static currentPlaylist, so EXPAND and SAVE need a prior LOAD or a
 * setCurrentPlaylist call. Cancellation arrives through onStartCommand on the main thread and
 * reaches the worker through volatile flags and the loader or expander it marks cancelled.
 */
package com.draderen.justintimberlakeofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472457_PlaylistManager extends IntentService {
    private static final String PACKAGE_PREFIX =
            "com.sampledev.justintimberlakeofflinealbums.Audio472457.PlaylistManager";
    private static final String INTENT_PREFIX = PACKAGE_PREFIX + ".";
    // Extras use a prefix without the "Audio472457" part
    static final String EXTRA_PREFIX =
            "com.sampledev.justintimberlakeofflinealbums.PlaylistManager.";

    private static final String ACTION_CANCEL =
            INTENT_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD =
            INTENT_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            INTENT_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            INTENT_PREFIX + "action.SAVE";

    /**
     * Result broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            INTENT_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The preferences file shares its name with PACKAGE_PREFIX; setStatus writes the STATUS key
     * there and readStatus reads it, so the status outlives a single service instance.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME =
            PACKAGE_PREFIX;
    private static final String PLAYLIST_STATUS_PREF =
            "STATUS";

    /**
     * Shared by every service instance and static caller: LOAD and a successful EXPAND replace it,
     * EXPAND and SAVE read it, and setCurrentPlaylist sets it directly.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the current load or save; cancellation sets its state to CANCELLED from
     * the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader serializer;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent on the main thread and checked by the worker thread in
     * onHandleIntent.
     */
    private volatile boolean cancelled;

    public static String getPrefix() {
        return INTENT_PREFIX;
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness test, so a file with any timestamp is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                                   context, Audio472457_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Defaults to UNKNOWN when the key is absent; setStatus stores enum names, which valueOf maps
     * back to the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_STATUS_PREF)) {
                status = PlaylistStatus.valueOf(prefs.getString(
                        PLAYLIST_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * True while a load or expand job is in progress, as last recorded by setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here too because an expand job may end with a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets callers set the playlist that later EXPAND and SAVE intents work on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio472457_PlaylistManager() {
        super("Audio472457_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is handled here because onStartCommand runs on the main thread at once, whereas
     * onHandleIntent would only see the intent after the current job finished. Marking the loader
     * and expander cancelled lets a running job stop early. The intent is still passed to super
     * and later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
            && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (serializer != null) {
                serializer.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A loader is left alone while SAVING so that a write in progress is not cut short; a load or
     * an expansion that is still pending or running is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && serializer != null
                && (serializer.isPending() || serializer.isRunning())) {
            serializer.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String action;
        String filename;
        String playlistId;
        int filesRes, titlesRes, descriptionsRes, trackTypesRes;
        String[] files, titles, descriptions, trackTypes;
        long maxAgeMillis;
        Intent broadcastIntent;
        boolean saveAfterExpanding;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Recorded first so that isLoadingOrExpanding reports true for the whole job.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit defaults to 86,400,000 ms, which is one day;
                // createLoadIntent always passes 0 instead.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                   86400000L);
                // A null or empty name ends the job with ERROR_LOADING and an error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);

                // Any of the three cancel signals wins over the load result, even if a playlist
                // was read, and is reported as CANCELLED_LOADING.
                if (cancelled
                    || (serializer != null && serializer.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before sending, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                                EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // EXTRA_STATUS tells receivers why nothing was loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(
                            EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the shared current playlist; if there is none, it fails at
                // once with ERROR_EXPANDING.
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept separately because playlist can be set to null below, yet later
                // error broadcasts still name it.
                playlistId = playlist.id;

                // Each id must name a string-array resource for getStringArray below; a missing
                // extra leaves 0.
                filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs a non-empty filename as well as the flag. For example, filename ""
                // gives false whatever the flag is, while a null filename passes this test and is
                // then rejected by savePlaylist with ERROR_SAVING.
                saveAfterExpanding = (!"".equals(filename)
                                && intent.getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist == null) {
                    playlist = null;
                } else {
                    Resources resources = getResources();
                    if (resources == null) {
                        playlist = null;
                    } else {
                        // A fresh expander is made for each job and stored in the field so
                        // onStartCommand and onDestroy can cancel it. The original's metadata is
                        // copied onto it so the built playlist keeps that metadata.
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                                                 playlist.name);
                        if (expander == null) {
                            playlist = null;
                        } else {
                            files = resources.getStringArray(filesRes);
                            titles = resources.getStringArray(titlesRes);
                            descriptions = resources.getStringArray(descriptionsRes);
                            trackTypes = resources.getStringArray(trackTypesRes);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.language = playlist.language;

                            // The arrays go to addTracks in the order files, titles, descriptions,
                            // track types; build then produces the playlist that replaces the
                            // current one.
                            playlist = expander.addTracks(files, titles, descriptions,
                                                       trackTypes)
                                            .build();
                        }
                    }
                }

                // A cancel that reached the expander during addTracks or build is reported as
                // CANCELLED_EXPANDING rather than as a result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    // EXPANDED is recorded before AudioService and receivers are told, so a status
                    // query from them sees the finished state.
                    setStatus(PlaylistStatus.EXPANDED);

                    // The service is told about the expanded playlist, which replaces
                    // currentPlaylist below.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs in the same job, so the status moves on from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist reports an error if it is
                // null or the filename is missing.
                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing -- see onStartCommand()
            }
        }
    }

    /**
     * Reads only the header first, so a stale file is rejected before its tracks are read.
     * Example: now 10,000, header timestamp 4,000 and max age 5,000 give an age of 6,000, which
     * exceeds the limit, so the result is STALE and null. A timestamp later than now gives a
     * negative age and is also stale, and a max age of 0 or less skips the test.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before reading so a CANCEL can mark this loader while it works.
        serializer = new Playlist.PlaylistLoader();
        if (serializer != null) {
            try {
                long now = System.currentTimeMillis();
                serializer.readHeader(this, filename);
                // A cancelled header read returns null without changing the status; onHandleIntent
                // then sees the cancel and records CANCELLED_LOADING.
                if (serializer.isCancelled() || serializer.isFailed()) {
                    if (serializer.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                } else {
                    long age = now - serializer.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = serializer.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService learns of the playlist here, before onHandleIntent makes it the
                // current one and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING and an error
     * broadcast before any writing.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING must be in effect while writing so that onDestroy does not cancel the loader
        // below.
        setStatus(PlaylistStatus.SAVING);

        // The loader is built around the playlist to write and replaces any loader left from an
        // earlier load.
        serializer = new Playlist.PlaylistLoader(playlist);
        if (serializer != null) {
            try {
                serializer.writePlaylist(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }
            // Only a write that returns normally is reported as SAVED, together with the filename.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Updates both the field and the shared preference; commit writes synchronously, so readStatus
     * in any component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_PREF, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every failure and cancel path sends ACTION_ERROR with the current status name; the filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
