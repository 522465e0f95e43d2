/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so getStatus and the is... helpers can report
 * progress to other components. The static currentPlaylist links the actions: a successful load or
 * expand replaces it, expand builds from it, and save writes it. So an expand or save needs a
 * prior load or setCurrentPlaylist. Cancel intents are handled on the main thread in
 * onStartCommand, which sets flags that the worker checks after loading and around expanding.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio472455_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built from this prefix, and getActionPrefix exposes it so
     * receivers can match on it.
     */
    private static final String ACTION_PREFIX =
            "com.example.justintimberlakeofflinealbums.Audio472455.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered in this process get them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Name of the private preferences file that holds the last status under STATUS_KEY; setStatus
     * writes it and getStatus reads it.
     */
    private static final String PREFS_KEY = "com.example.justintimberlakeofflinealbums.Audio472455.PlaylistManager";

    /**
     * The playlist most recently loaded or expanded.
     */
    private static Playlist currentPlaylist;

    /**
     * The stored value is the enum constant's name(), which getStatus parses back with valueOf.
     */
    private static final String STATUS_KEY = "STATUS";

    static final String EXTRA_PREFIX =
            "com.example.justintimberlakeofflinealbums.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Maximum age in milliseconds; a value of 0 or less turns off the age check in loadPlaylist,
     * and a missing extra means 24 hours.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Ids of string-array resources read by the expand action; a missing extra gives 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads and writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and checked by the worker after loading and before expanding.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Audio472455_PlaylistManager() {
        super("Audio472455_PlaylistManager");
    }

    /**
     * The result comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast carrying
     * the same filename.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, filename);

        // Set the maximum age of the playlist file to 0, so that no age limit applies
        result.putExtra(EXTRA_MAX_AGE, 0L);

        return result;
    }


    /**
     * Load a playlist from a file
     *
     * @param filename the name of the file
     * @param maxAge   the maximum age of the file, in milliseconds
     * @return the loaded {@link Playlist}, or
     * {@code null} if a problem occurred (e.g. {@link FileNotFoundException} or {@link IOException})
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        // Kept in the field so that onStartCommand and onDestroy can mark a running load as
        // cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the header is read, so the age compares the file
                // timestamp against the start of the load.
                long now = System.currentTimeMillis();

                // readHeader fills loader.timestamp and sets the cancelled or failed state checked
                // below.
                loader.readHeader(this, filename);

                // A cancelled load sets no status here and returns null; onHandleIntent then
                // reports it as CANCELLED_LOADING.
                if (!loader.isCancelled()) {
                    if (!loader.isFailed()) {
                        long fileAge = now - loader.timestamp;
                        // Example: with maxAge 86,400,000 and a file written 25 hours ago, fileAge
                        // is 90,000,000, so the status is STALE and null is returned; a future
                        // timestamp gives a negative age and is also STALE.
                        if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            result = loader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);

                            // AudioService is notified before onHandleIntent stores the result in
                            // currentPlaylist and broadcasts it.
                            AudioService.onPlaylistLoaded(result);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Each failure leaves result null, and onHandleIntent sends the status set here in
                // its PLAYLIST_NOT_LOADED broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Gets the last-stored status from the preferences
     *
     * @param contextWrapper the context wrapper
     * @return the status
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Returned when no status has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String status = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not a constant name.
            result = PlaylistStatus.valueOf(status);
        }

        return result;
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Store a {@link Playlist} in {@link #currentPlaylist}
     *
     * @param playlist the playlist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
     * through a loader that wraps the playlist and sends PLAYLIST_SAVED or ERROR with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // While the status is SAVING, onDestroy leaves the loader alone, so a write in
            // progress is not cancelled.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.writePlaylist(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }


    /**
     * Set the status
     *
     * @param status the new value of the status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads status.name() for its extra.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit() writes synchronously, so a getStatus call made after this returns sees
                // the new value; it runs on the worker thread, not the UI thread.
                editor.commit();
            }
        }
    }


    /**
     * Callers set the failure status first, because the broadcast carries the current status name;
     * filename and id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Gets whether the current status indicates that a playlist is expanding
     *
     * @return {@code true} for expanding, otherwise {@code false}
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These helpers read the persisted status, not the field, so any ContextWrapper can call
        // them without a running service instance.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets whether the current status indicates that a playlist is loading or expanding
     *
     * @return {@code true} for loading or expanding, otherwise {@code false}
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets whether the current status indicates that a playlist is saving or expanding
     *
     * @return {@code true} for saving or expanding, otherwise {@code false}
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader if it is still busy and the status is not SAVING
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // Cancel the expander if it is still busy
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Set the default maximum age of the playlist file to 86,400,000 milliseconds (24 hours)
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

                // A missing or empty filename is reported without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAge);

                    // Report a cancellation that was requested while loading
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (result == null) {
                            // A null result without cancellation means STALE, NOT_FOUND or
                            // ERROR_LOADING, and the status extra tells receivers which.
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            intent1.putExtra(EXTRA_STATUS, status.name());
                            intent1.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(intent1);
                        } else {
                            if (result != null) {
                                // Broadcast an intent indicating the playlist we were supposed to load has been processed
                                Intent intent1 = new Intent();
                                intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on success, so a failed load leaves
                                // the previous playlist for expand and save.
                                currentPlaylist = result;
                                intent1.putExtra(EXTRA_FILENAME, filename);
                                intent1.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcaster.sendBroadcast(intent1);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // With no current playlist this action ends in ERROR_EXPANDING with no playlist
                // id.
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                Playlist result = null;
                // A local copy, so the expansion keeps working on the same playlist even if
                // currentPlaylist is replaced during it.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;

                    int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel received before this point stops the action before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander carries the old playlist's id, name and the
                                // metadata copied below; its tracks come from the four resource
                                // arrays.
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                                if (expander != null) {
                                    // An id left at 0 cannot be resolved, and getStringArray
                                    // throws Resources.NotFoundException.
                                    String[] files = res.getStringArray(fileResId);
                                    String[] titles = res.getStringArray(titleResId);
                                    String[] descs = res.getStringArray(descResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    expander.author = oldPlaylist.author;
                                    expander.artwork = oldPlaylist.artwork;
                                    expander.description = oldPlaylist.description;
                                    expander.genre = oldPlaylist.genre;

                                    result = expander.addTracks(files, titles, descs, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Catches a cancel that arrived while the tracks were being added or built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Order matters: AudioService is told first, then currentPlaylist is
                            // replaced and broadcast, then the optional save writes the expanded
                            // playlist.
                            AudioService.onPlaylistExpanded(result);

                            if (result != null) {
                                // Broadcast an intent indicating the playlist we were supposed to expand has been processed
                                Intent intent1 = new Intent();
                                intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = result;
                                intent1.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcaster.sendBroadcast(intent1);
                            }

                            // The save runs on this same worker thread, and its SAVING and SAVED
                            // or ERROR_SAVING statuses replace EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(result, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds at this moment; a null playlist or a
                // missing filename gives an ERROR_SAVING broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand(Intent,int,int)
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
     * still busy. The intent is still passed to super, and onHandleIntent ignores it later.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which also checks the loader and
                // expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
