/*
 * Background service that loads, expands and saves one playlist on request, taking queued intents
 * one at a time on a worker thread. Each step records a PlaylistStatus in memory and in private
 * shared preferences, so the static getStatus, isLoading, isSaving and isExpanding helpers can
 * read progress from any Context. Each outcome goes out as a local broadcast whose action starts
 * with the broadcast prefix. The loaded or expanded playlist is kept in a static field that EXPAND
 * and SAVE read, so LOAD or setCurrentPlaylist must run first. A CANCEL intent is caught in
 * onStartCommand on the main thread and flags the running loader or expander.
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

public class Audio471013_PlaylistManager extends IntentService {


	/**
	 * Extra keys are built from this namespace, not from PREFIX, so they lack the Audio471013
	 * segment that action and broadcast names carry.
	 */
	private static final String				EXTRA_NAMESPACE				= "com.sampledev.justintimberlakeofflinealbums.PlaylistManager";

	private static final String				PREFIX						= "com.sampledev.justintimberlakeofflinealbums.Audio471013.PlaylistManager.";

	private static final String				ACTION_PREFIX				= PREFIX + "action.";

	private static final String				BROADCAST_PREFIX			= PREFIX + "broadcast.";

	public static final String				EXTRA_PREFIX				= EXTRA_NAMESPACE + ".extra.";

	/**
	 * Equal to ACTION_PREFIX + "LOAD", which is how createLoadIntent builds its action, so those
	 * intents reach the LOAD branch; EXPAND and SAVE follow the same pattern.
	 */
	static final String						LOAD						= "com.sampledev.justintimberlakeofflinealbums.Audio471013.PlaylistManager.action.LOAD";

	public static final String EXPAND = "com.sampledev.justintimberlakeofflinealbums.Audio471013.PlaylistManager.action.EXPAND";

	static final String				SAVE						= "com.sampledev.justintimberlakeofflinealbums.Audio471013.PlaylistManager.action.SAVE";

	/**
	 * Suffix appended to BROADCAST_PREFIX to form a result action, as are ERROR, EXPANDED and
	 * SAVED; the loaded case uses the literal PLAYLIST_LOADED instead.
	 */
	static final String				NOT_LOADED					= "PLAYLIST_NOT_LOADED";

	static final String ERROR			= "ERROR";

	static final String				EXPANDED					= "PLAYLIST_EXPANDED";

	static final String				SAVED						= "PLAYLIST_SAVED";

	/**
	 * Long extra; zero or negative skips the staleness check in loadPlaylist, and LOAD uses
	 * 86400000 when it is absent.
	 */
	static final String				EXTRA_MAX_AGE_MILLISECS		= EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String				EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String				EXTRA_STATUS				= EXTRA_PREFIX + "STATUS";
	
	public static final String	EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String	EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String	EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
			
	public static final String EXTRA_TITLES_RES_ID			= EXTRA_PREFIX + "TITLES_RES_ID";
	/**
	 * Private, so only this class can name these keys; when they are absent, EXPAND reads resource
	 * id 0.
	 */
	private static final String					EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String					EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String					PREFS_NAME					= "com.sampledev.justintimberlakeofflinealbums.Audio471013.PlaylistManager";
	/**
	 * Static, so it outlives a single intent and a single service instance within the process; set
	 * by a successful LOAD or EXPAND and by setCurrentPlaylist, read by EXPAND and SAVE.
	 */
	private static Playlist			currentPlaylist;

	public Audio471013_PlaylistManager() {
		super("Audio471013_PlaylistManager");
		// Sets only the in-memory copy; the stored STATUS preference keeps what the last run wrote
		// until setStatus is called.
		status = PlaylistStatus.UNKNOWN;
	}


	/**
	 * Reads the status last committed by setStatus, and a missing key gives UNKNOWN. valueOf needs
	 * the stored text to be an exact constant name, which setStatus provides by storing name().
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus playliststatus = defaultStatus;
		SharedPreferences sharedpreferences = contextWrapper.getSharedPreferences(Audio471013_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (sharedpreferences == null) {
			return playliststatus;
		}
		if (sharedpreferences.contains("STATUS")) {
			String name = sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			playliststatus = PlaylistStatus.valueOf(name);
		} else {
			playliststatus = defaultStatus;
		}
		return playliststatus;
	}

	static boolean isLoading(ContextWrapper contextwrapper) {
		PlaylistStatus playliststatus = getStatus(contextwrapper);
		// EXPANDING counts here and in isSaving, so both are true while an expansion runs.
		return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextwrapper) {
		PlaylistStatus playliststatus = getStatus(contextwrapper);
		return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextwrapper) {
		return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
	}



	/**
	 * The volatile fields are written by onStartCommand and onDestroy on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus		status;

	private volatile boolean				cancelled;

	private volatile Playlist.PlaylistLoader				loader;

	private volatile Playlist.PlaylistExpander			expander;

	private android.support.v4.content.LocalBroadcastManager			broadcastManager;

	/**
	 * Reads and checks the header before the body. Failure or cancellation returns null, and a
	 * header timestamp older than maxAgeMillis or in the future sets STALE and returns null
	 * without reading tracks. For example, with the 86400000 default a header written 90000000 ms
	 * ago gives age 90000000 and STALE. Only a full read sets FRESH and notifies AudioService; on
	 * null the status says why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader(); 
		if (loader == null)
			return playlist;
		try {
			// Taken before the header read, so time spent reading does not add to the computed
			// age.
			long now = System.currentTimeMillis();
			loader.readHeader(this, filename);
			if (loader.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.isFailed())
				return playlist; 
			long age = now - loader.timestamp;
			if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException filenotfoundexception) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} 
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails before any write. Success sets SAVED and
	 * broadcasts it with the filename. An IOException falls through to ERROR_SAVING plus an error
	 * broadcast carrying that status.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared loader field, where onDestroy sees it; status SAVING keeps
		// onDestroy from marking it cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.writePlaylist(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(Audio471013_PlaylistManager.BROADCAST_PREFIX + Audio471013_PlaylistManager.SAVED);
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra(Audio471013_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			return;
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The volatile field is updated first, for broadcasts built in this instance. commit writes
	 * synchronously, so a getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedpreferences = getSharedPreferences(Audio471013_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}


	/**
	 * The status name is attached so receivers can tell which stage failed, such as ERROR_LOADING
	 * versus CANCELLED_EXPANDING; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio471013_PlaylistManager.BROADCAST_PREFIX + Audio471013_PlaylistManager.ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(Audio471013_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(Audio471013_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(Audio471013_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A max age of 0 skips the staleness check, so the file loads however old its header is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio471013_PlaylistManager.ACTION_PREFIX + "LOAD", null, context, Audio471013_PlaylistManager.class);
		intent.putExtra(Audio471013_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio471013_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns PREFIX, which starts every action and broadcast name here but not the extra keys.
	 */
	public static String getActionPrefix()
	{
		return Audio471013_PlaylistManager.PREFIX;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set up before any onHandleIntent call; every broadcast path depends on it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A load or expansion still pending or running is marked cancelled so the worker's checks
		// stop it; a loader used while status is SAVING is left alone.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) 
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}



	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		
		if (Audio471013_PlaylistManager.LOAD.equals(action)) {
			// LOADING is set before the filename is checked, so an empty filename passes through
			// LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;
			String filename = intent.getStringExtra(Audio471013_PlaylistManager.EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(Audio471013_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loading, so a CANCEL that arrives mid-read reports CANCELLED_LOADING
			// even if loadPlaylist set another status.
			if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A non-null result becomes the current playlist and is announced with its id. With
			// null, the status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) explains
			// why and travels in the NOT_LOADED broadcast.
			if (playlist != null) {
				Intent intent1 = new Intent();
				intent1.setAction(Audio471013_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED");
				intent1.addCategory("android.intent.category.DEFAULT");
				currentPlaylist = playlist;
				intent1.putExtra(Audio471013_PlaylistManager.EXTRA_FILENAME, filename);
				intent1.putExtra(Audio471013_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(intent1);
			} else {
				Intent intent2 = new Intent();
				intent2.setAction(Audio471013_PlaylistManager.BROADCAST_PREFIX + Audio471013_PlaylistManager.NOT_LOADED);
				intent2.addCategory("android.intent.category.DEFAULT");
				intent2.putExtra(Audio471013_PlaylistManager.EXTRA_STATUS, status.name());
				intent2.putExtra(Audio471013_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent2);
			}
			
		} else if (Audio471013_PlaylistManager.EXPAND.equals(action)) {
			// Builds a new playlist from the current one's metadata plus four string arrays named
			// by resource id extras, which are passed together to addTracks.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist source = currentPlaylist;
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = source.id;
			Playlist expandedPlaylist = null;
			int filesResId = intent.getIntExtra(Audio471013_PlaylistManager.EXTRA_FILES_RES_ID, 0);

			int titlesResId = intent.getIntExtra(Audio471013_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(Audio471013_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(Audio471013_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(Audio471013_PlaylistManager.EXTRA_FILENAME);

			// Only an empty filename is excluded here; a null one reaches savePlaylist, which
			// rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = ( !"".equals(filename) 
					&& intent.getBooleanExtra(Audio471013_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) 
					);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			} else if (source != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(source.id, source.name);
					if (expander != null) {
						String files[] = resources.getStringArray(filesResId);
						String titles[] = resources.getStringArray(titlesResId);
						String descriptions[] = resources.getStringArray(descriptionsResId);
						String trackTypes[] = resources.getStringArray(trackTypesResId);
						expander.description = source.description;
						expander.genre = source.genre;
						expander.author = source.author;
						expander.artwork = source.artwork;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancelled expander takes precedence over a built playlist; otherwise a null result
			// gives ERROR_EXPANDING.
			if (expander == null || !expander.isCancelled()) {
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(Audio471013_PlaylistManager.BROADCAST_PREFIX + Audio471013_PlaylistManager.EXPANDED);
						expandedIntent.addCategory("android.intent.category.DEFAULT");
						// The expanded playlist replaces the current one before the broadcast, so
						// a later SAVE writes the expanded version.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(Audio471013_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					if (saveAfterExpanding) 
						savePlaylist(expandedPlaylist, filename);
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {  
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			return;
			
		} else if (Audio471013_PlaylistManager.SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds at this point; if it holds none, savePlaylist
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(Audio471013_PlaylistManager.EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else {
			// cancellation is handled in onStartCommand
			Audio471013_PlaylistManager.CANCEL.equals(action);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while
		// onHandleIntent is busy; the intent is still passed to super and later reaches the empty
		// final branch.
		if (intent != null && Audio471013_PlaylistManager.CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static final String CANCEL = "com.sampledev.justintimberlakeofflinealbums.Audio471013.PlaylistManager.action.CANCEL";
}
