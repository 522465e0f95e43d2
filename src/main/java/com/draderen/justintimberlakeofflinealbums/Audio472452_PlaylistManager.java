/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so the static query methods can read progress from any
 * ContextWrapper without a service instance. The static loadedPlaylist carries a playlist from a
 * load to later expand and save requests, and expanding replaces it with the expanded result.
 * Cancel requests are handled in onStartCommand on the main thread, which sets volatile flags that
 * the worker checks after loading or expanding.
 */
package com.draderen.justintimberlakeofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads playlists from a background thread and notifies the activity via a
 * broadcast when the playlist is loaded.
 */
public class Audio472452_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is built from this prefix, and getActionPrefix exposes it so
	 * receivers can match them.
	 */
	static final String ACTION_PREFIX = "com.example.justintimberlakeofflinealbums.Audio472452.PlaylistManager.";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	static final String EXTRA_PREFIX = "com.example.justintimberlakeofflinealbums.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String SHARED_PREFS_FILE = "com.example.justintimberlakeofflinealbums.Audio472452.PlaylistManager";
	static final String SHARED_PREFS_STATUS = "STATUS";

	/**
	 * Static, so it outlives one service instance. It is set by the loaded and expanded broadcasts
	 * or by setLoadedPlaylist, and read by the expand and save actions. It stays null until a load
	 * succeeds or a playlist is set.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing resets it, so once set, later queued loads and expands on this instance also bail.
	 */
	private volatile boolean cancelled = false;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value written to shared preferences; broadcastError and
	 * broadcastPlaylistNotLoaded put its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held as fields so onStartCommand and onDestroy can cancel the one in use from another
	 * thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent;
		loadIntent = new Intent(ACTION_LOAD, null, context,
				Audio472452_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the
		// file whatever its age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	/**
	 *
	 * Loads a playlist using Playlist.PlaylistLoader. If the playlist is older
	 * than maxAgeMilliSecs, then null is returned.
	 *
	 * @param filename playlist file to load
	 * @param maxAgeMilliSecs maximum age; 0 or less accepts any age
	 * @return Loaded playlist, or null if it is stale or couldn't be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {
			PlaylistStatus loadStatus;
			try {
				// Open the playlist file. Bail if it's too old.
				final long currentTimeMilliSecs = System.currentTimeMillis();
				loader.readHeader(this, filename);
				// A cancelled loader returns null here without setting a status, since the caller
				// reports the cancel; a failed one is an ERROR_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: with maxAgeMilliSecs 86,400,000 and a header timestamp 90,000,000 ms
				// before now, the age exceeds the limit and STALE is set. A timestamp later than
				// now gives a negative age and is also STALE.
				final long lastModifiedAge = currentTimeMilliSecs - loader.timestamp;
				if (maxAgeMilliSecs > 0
						&& (lastModifiedAge < 0 || lastModifiedAge > maxAgeMilliSecs)) {
					loadStatus = PlaylistStatus.STALE;
					setStatus(loadStatus);
					return null;
				}

				playlist = loader.readPlaylist(this);
				loadStatus = PlaylistStatus.FRESH;
				setStatus(loadStatus);

				// AudioService learns of the playlist before the caller broadcasts it and stores
				// it in loadedPlaylist.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException ex) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of it. A missing file gives NOT_FOUND, and any other read error
				// gives ERROR_LOADING.
				loadStatus = PlaylistStatus.NOT_FOUND;
				setStatus(loadStatus);
			} catch (IOException ex) {
				ex.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(loadStatus);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted value rather than the field, and returns UNKNOWN when no status has been
	 * written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.
					getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static public String getActionPrefix() {
		return Audio472452_PlaylistManager.ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audio472452_PlaylistManager.loadedPlaylist = playlist;
	}
	/**
	 * Saves the playlist under the given filename.
	 *
	 * Broadcasts an error if there is nothing to save or saving fails.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Bad input is rejected before SAVING is recorded. The error broadcast reports
		// ERROR_SAVING because setStatus runs first.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// This replaces the loader field, so onDestroy sees the writing loader but leaves it alone
		// while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.writePlaylist(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field first, then persists the enum name with commit, which returns only after
	 * the write, so getStatus readers see the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE,
				Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(SHARED_PREFS_STATUS, status.name());
		editor.commit();
	}

	/**
	 * Callers must set the status before calling this, since the broadcast reports whatever status
	 * the field holds. The filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read shared preferences, so they reflect the last status written by this
	 * service, even after it has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	public Audio472452_PlaylistManager() {
		super("Audio472452_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not touched; otherwise a pending or running
		// loader is marked CANCELLED. A pending or running expander is cancelled whatever the
		// status.
		if (this.status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename check, so an invalid request shows
				// LOADING and then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without this extra get a one-day limit: 24 * 60 * 60 * 1000 = 86,400,000
				// ms.
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the playlist (on this background thread)
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

				// Bail if the loading was cancelled.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())
				) {
					// We need to bail, since the loading was cancelled.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// A cancelled earlier expander blocks this load as well.
					broadcastError(filename, null);
					return;
				}

				// Broadcast the loaded playlist event
				if (playlist != null) {
					// broadcastPlaylistLoaded also stores the playlist in loadedPlaylist. A null
					// result sends NOT_LOADED with whatever status loadPlaylist left.
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist = null;
				final Playlist loadedPlaylist = getLoadedPlaylist();

				setStatus(PlaylistStatus.EXPANDING);

				if (loadedPlaylist == null) {
					// There is nothing to expand. Broadcast an error and bail.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Captured before any cancel check so the error broadcasts below can name the
				// playlist being expanded.
				final String playlistID = loadedPlaylist.id;
				// All four array IDs are required: a missing extra yields 0, which getStringArray
				// cannot resolve and rejects with Resources.NotFoundException.
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs this extra set to true and a filename that is not empty. A null
				// filename passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean savePlaylist = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

				// Check for cancel
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// On cancel, no expander is built, and this is the only broadcast.
					broadcastError(null, loadedPlaylist.id);
					return;
				} else {
					if(loadedPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(
									loadedPlaylist.id, loadedPlaylist.name);
							if (this.expander != null) {
								expander.artwork = loadedPlaylist.artwork;
								expander.album = loadedPlaylist.album;
								expander.artist = loadedPlaylist.artist;
								expander.genre = loadedPlaylist.genre;

								final String[] filenames = res
										.getStringArray(filesResID);
								final String[] titles = res
										.getStringArray(titlesResID);
								final String[] descriptions = res.
										getStringArray(descriptionsResID);
								final String[] trackTypes =
										res.getStringArray(trackTypesResID);

								expandedPlaylist = this.expander.
										addTracks(filenames, titles, descriptions, trackTypes).
										build();
							}
						}
					}
				}

				// Check for cancelled.
				if (expander != null && expander.isCancelled()) {
					// We need to bail, since the expanding was cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The listener, the broadcast and the stored loadedPlaylist all receive the
					// expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					if (savePlaylist) {
						// Saving runs after the expanded broadcast, so the final status becomes
						// SAVED or ERROR_SAVING rather than EXPANDED.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// An error occurred. Broadcast appropriately.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist. The playlist saved is whatever
				// loadedPlaylist holds, which is the expanded one if an expand has completed.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getLoadedPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches the loader and expander while the worker is still busy.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The superclass call below still queues this cancel intent, and onHandleIntent
				// does nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(final String filename,
			Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
}
