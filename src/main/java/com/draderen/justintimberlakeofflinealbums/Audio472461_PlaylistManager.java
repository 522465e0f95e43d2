/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept twice: in the volatile status
 * field and as a name string in private SharedPreferences, so other components can query it
 * through the static is…/readStatus helpers without a service instance. The static currentPlaylist
 * is the hand-off between steps: a load or expand replaces it, an expand reads it as its source,
 * and a save writes it out. Cancel requests bypass the queue in onStartCommand, flagging the
 * active loader or expander that the worker is polling.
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

public class Audio472461_PlaylistManager extends IntentService {
    
    private static final String INTENT_ACTION_PREFIX = "com.sampledev.justintimberlakeofflinealbums.Audio472461.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.sampledev.justintimberlakeofflinealbums.Audio472461.PlaylistManager";
    static final String EXTRA_PREFIX = "com.sampledev.justintimberlakeofflinealbums.PlaylistManager.extra.";
    private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ACTION_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), still within int range. It applies only when
     * a load intent lacks the max-age extra; createLoadIntent always supplies 0.
     */
    private static final long DEFAULT_EXPANDED_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Static, so it outlives each service instance and is shared with other classes through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are written on the worker thread and read by onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }

    /**
     * Max age 0 switches off the staleness test in loadPlaylist, so a readable file is always
     * loaded whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on every path except a fresh read, leaving the reason in status. With maxAge
     * 86,400,000 and a header two days old, diff is 172,800,000, so the status becomes STALE and
     * the body is never read. A header timestamp later than now gives a negative diff and is
     * treated as stale too. If the loader is cancelled without failing, no status is set here and
     * it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Kept in a field rather than a local so onStartCommand and onDestroy can cancel it while
        // it reads.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before the header is read, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.readHeader(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long diff = now - loader.timestamp;

                    if (maxAgeMillisecs > 0 && ((diff < 0) || (diff > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts the result.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the value setStatus stores with name(), so the valueOf round-trip matches an enum
     * constant. UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return INTENT_ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write entirely. The status is SAVING
     * only while writePlaylist runs, which is what stops onDestroy from cancelling this loader
     * mid-write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.writePlaylist(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // One failure path covers both rejected arguments and a caught IOException: ERROR_SAVING
        // followed by an error broadcast.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a readStatus call from another component immediately
     * afterwards sees the new value. This runs on the worker thread, so the blocking write does
     * not stall the UI.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name as the failure reason, so callers must call
     * setStatus before this. The filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers compare only the persisted status, so they work from any ContextWrapper even
     * when the service is not running.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;
        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.LOADING
         || status == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;
        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.SAVING
         || status == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so every broadcast path can rely on
        // broadcastManager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }    

    @Override
    public void onDestroy() {
        // A loader doing a save is left alone so the file is not cut off mid-write; a pending or
        // running read is marked CANCELLED directly.
        if (status != PlaylistStatus.SAVING
         && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            final String action = workIntent.getAction();

            // LOADING is persisted before the filename is validated, so isLoadingOrExpanding
            // reports true for the whole request.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is absent.
                long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPANDED_PLAYLIST_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    // No filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loadPlaylist returns. The cancelled flag is never reset, so
                    // once a cancel arrives, every later load handled by this instance is also
                    // reported as CANCELLED_LOADING.
                    if (cancelled
                     || (loader != null && loader.isCancelled())
                     || (expander != null && expander.isCancelled())) {
                        // Operation cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // Operation failed.
                        Intent intent = new Intent();
                        // No new status is set here; the STATUS extra carries whatever
                        // loadPlaylist left (STALE, NOT_FOUND or ERROR_LOADING).
                        intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_STATUS, status.name());
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent);
                    }
                    else if (playlist != null) {
                        // Operation succeeded.
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sending, so receivers that call getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        intent.putExtra(EXTRA_FILENAME, filename);
                        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expand Playlist
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist already loaded or set through setCurrentPlaylist;
                // without one it ends in the ERROR_EXPANDING branch below.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    boolean saveAfterExpanding = false;

                    // Unpack the Intent Extras
                    String playlistId = playlist.id;
                    // The ids default to 0 when missing, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve, so all four extras
                    // are required.
                    int filesResourceId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename is excluded here. A null filename with the flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename))
                                       && (workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before this request started ends it before any
                    // resources are read.
                    if (cancelled) {
                        // Operation is cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field so a cancel from onStartCommand can reach it
                            // while addTracks and build run.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                String[] files       = resources.getStringArray(filesResourceId);
                                String[] titles       = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes   = resources.getStringArray(trackTypesResourceId);

                                // Playlist metadata is copied from the source playlist; only the
                                // tracks come from the four parallel resource arrays.
                                expander.description = 	playlist.description;
                                expander.author = 	playlist.author;
                                expander.category = 	playlist.category;
                                expander.version = 	playlist.version;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before success so a playlist built after a cancel is never published
                    // or saved.
                    if (expander != null && expander.isCancelled()) {
                        // Operation cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // Operation succeeded.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Replace the currently unexpanded playlist with the fully expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the broadcast,
                            // so a later ACTION_SAVE writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                        // Save the expanded playlist
                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast, so receivers see that
                            // broadcast first and the status then moves on to SAVING and then
                            // SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // Operation failed.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set before savePlaylist validates anything, so even a rejected request passes
                // through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Perform Cancel
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the loader and expander
                // cancellation.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
