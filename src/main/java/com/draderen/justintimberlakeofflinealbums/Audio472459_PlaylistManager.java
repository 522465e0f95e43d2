/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through a local broadcast. Every step records a PlaylistStatus both in
 * a volatile field and in private shared preferences, so the static getters can report progress
 * without a service instance. The static loadedPlaylist carries state between requests: a load
 * sets it, an expand reads and replaces it, and a save writes it out, so a load must succeed
 * before expand or save has anything to work on. A cancel intent is seen in onStartCommand on the
 * main thread and raises flags that the worker checks after loading or expanding.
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

public class Audio472459_PlaylistManager extends IntentService
{
  public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
  public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
  /**
   * Unlike the action and broadcast names, the extra keys are fixed literals and do not use
   * getActionPrefix().
   */
  public static final String EXTRA_FILENAME = "com.example.justintimberlakeofflinealbums.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.justintimberlakeofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = "com.example.justintimberlakeofflinealbums.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.example.justintimberlakeofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.justintimberlakeofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.justintimberlakeofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.justintimberlakeofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = "com.example.justintimberlakeofflinealbums.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "com.example.justintimberlakeofflinealbums.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * 24 hours, applied only when a load intent has no max-age extra.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on the
   * main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  /**
   * Static, so it outlives a single service instance and can be read by getLoadedPlaylist from
   * other components; no lock guards it.
   */
  private static Playlist loadedPlaylist;

  public Audio472459_PlaylistManager()
  {
    super("Audio472459_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist built this way
    // loads however old it is.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the file is missing, cannot be read, is stale, or the loader is cancelled or
   * fails while reading the header. In each of those cases except cancel, the status is set first.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try
      {
        // The time is taken before the header is read, so the age is measured against the start of
        // the load.
        long now = System.currentTimeMillis();
        this.loader.readHeader(this, filename);
        if (this.loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ((this.loader.isCancelled()) || (this.loader.isFailed()))
          return playlist;
        // Example: with the default max age of 86,400,000 ms, a playlist dated 25 hours ago gives
        // an age of 90,000,000, which exceeds the limit and yields STALE.
        long age = now - this.loader.timestamp;
        // a positive max age rejects playlists that are older than it or dated in the future
        if (maxAgeMillis > 0L)
        {
          if ((age < 0L) || (age > maxAgeMillis))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
        }
        playlist = this.loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return playlist;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  /**
   * Reads the persisted status, so it works from any context even when no service instance is
   * running; Enum.valueOf throws IllegalArgumentException if the stored text is not a constant
   * name.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.example.justintimberlakeofflinealbums.Audio472459.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  public static String getActionPrefix()
  {
    return "com.example.justintimberlakeofflinealbums.Audio472459.PlaylistManager.";
  }

  /**
   * Replaces the shared playlist that later expand and save requests operate on.
   */
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  /**
   * Sends BROADCAST_PLAYLIST_SAVED only after writePlaylist returns; a null playlist, an empty or
   * null filename, or an IOException all end in ERROR_SAVING plus an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.writePlaylist(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus status)
  {
    // commit() writes synchronously, so the status is on disk before the next step of the worker
    // runs.
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.example.justintimberlakeofflinealbums.Audio472459.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status name, so every caller must call setStatus before this
   * method.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Counts EXPANDING as loading too, since expansion reads resources to build a new playlist.
   */
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is saving is left running so a file write is not cut off when the service is
    // destroyed.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A missing extra falls back to the 24-hour default, while createLoadIntent's explicit 0
      // disables the check.
      long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAge);
      // A cancelled loader makes loadPlaylist return null without setting a status, so this check
      // runs before the null test to report CANCELLED_LOADING instead of NOT_LOADED.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null)
      {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is replaced only on success; a failed load leaves the previous one
        // in place.
        loadedPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Receivers can tell NOT_FOUND, STALE and ERROR_LOADING apart by this status.
      broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      this.broadcastManager.sendBroadcast(broadcastIntent);
      return;
    }
    if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = loadedPlaylist;
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      // Each of the four ids must name a string-array resource, since getStringArray throws
      // Resources.NotFoundException for an unknown id such as the default 0.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      boolean writeFileAfterExpansion = false;
      // A null filename also passes this test; savePlaylist then rejects it and reports
      // ERROR_SAVING after the expanded broadcast.
      if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
        writeFileAfterExpansion = true;

      Playlist resultPlaylist = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.expander.description = playlist.description;
            this.expander.author = playlist.author;
            this.expander.version = playlist.version;
            this.expander.created = playlist.created;
            resultPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }

      // Checked after building because a cancel can arrive on the main thread while addTracks
      // runs.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (resultPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the expanded playlist, resultPlaylist.
        AudioService.onPlaylistExpanded(resultPlaylist);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before the save so later save requests and getLoadedPlaylist see the expanded
        // playlist.
        loadedPlaylist = resultPlaylist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
        this.broadcastManager.sendBroadcast(broadcastIntent);
        if (writeFileAfterExpansion)
          savePlaylist(resultPlaylist, filename);
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
      return;
    }
    if (ACTION_SAVE.equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever playlist is shared at the moment the request is handled, which may be the
      // expanded one.
      savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }
    // ACTION_CANCEL is handled in onStartCommand
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a cancel takes effect while the
    // worker is still busy with an earlier request.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The cancel intent is still queued by super, but onHandleIntent matches no branch for it.
    return super.onStartCommand(intent, flags, startId);
  }
}
