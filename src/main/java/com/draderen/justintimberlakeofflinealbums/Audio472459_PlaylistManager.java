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
 * Runs load, expand and save requests one at a time on the IntentService worker thread, reporting
 * each outcome as a local broadcast. Cancel is the exception and is acted on as the request
 * arrives.
 */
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
  public static final String EXTRA_FILENAME = "com.example.justintimberlakeofflinealbums.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.justintimberlakeofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = "com.example.justintimberlakeofflinealbums.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.example.justintimberlakeofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.justintimberlakeofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.justintimberlakeofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.justintimberlakeofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = "com.example.justintimberlakeofflinealbums.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "com.example.justintimberlakeofflinealbums.PlaylistManager.extra.PLAYLIST_ID";
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
  private LocalBroadcastManager broadcastManager;
  /**
   * The status is also written to shared preferences by setStatus, so the static
   * isLoading/isExpanding checks can read it without a service instance.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  /**
   * Static, so the last loaded or expanded playlist outlives the service instance. A later expand
   * or save request works on whatever is held here.
   */
  private static Playlist loadedPlaylist;

  public Audio472459_PlaylistManager()
  {
    super("Audio472459_PlaylistManager");
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent(ACTION_LOAD, null, paramContext, Audio472459_PlaylistManager.class);
    localIntent.putExtra(EXTRA_FILENAME, paramString);
    // A max age of 0 switches off the age check in loadPlaylist. Without this extra,
    // onHandleIntent falls back to one day.
    localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return localIntent;
  }

  /**
   * Returns null when the file is missing, cannot be read, is stale, or the loader is cancelled or
   * fails while reading the header. In each of those cases except cancel, the status is set first.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist1 = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.readHeader(this, paramString);
        if (this.loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ((this.loader.isCancelled()) || (this.loader.isFailed()))
          return localPlaylist1;
        // Age is now minus the header timestamp. For example, with now = 1000 and timestamp = 400,
        // the age is 600, and a max age of 500 marks the playlist STALE.
        long l2 = l1 - this.loader.timestamp;
        // a positive max age rejects playlists that are older than it or dated in the future
        if (paramLong > 0L)
        {
          if ((l2 < 0L) || (l2 > paramLong))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
        }
        localPlaylist1 = this.loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told only on a successful read; loadedPlaylist itself is set later by
        // onHandleIntent.
        AudioService.onPlaylistLoaded(localPlaylist1);
        return localPlaylist1;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return localPlaylist1;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return localPlaylist1;
  }

  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    // The preferences name and the "STATUS" key must match setStatus, or this reads UNKNOWN.
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.example.justintimberlakeofflinealbums.Audio472459.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  public static String getActionPrefix()
  {
    return "com.example.justintimberlakeofflinealbums.Audio472459.PlaylistManager.";
  }

  static void setLoadedPlaylist(Playlist paramPlaylist)
  {
    loadedPlaylist = paramPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist, a null filename or an empty filename skips writing and falls through to
    // ERROR_SAVING.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.writePlaylist(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra(EXTRA_FILENAME, paramString);
        // SAVED is broadcast only after the write returns. An IOException drops to the error path
        // below.
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.example.justintimberlakeofflinealbums.Audio472459.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        // commit writes synchronously, so the stored status is current before any broadcast that
        // follows.
        localEditor.commit();
      }
    }
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_ERROR);
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Receivers get the status at the moment of failure; callers set it before calling here.
    localIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (paramString1 != null)
      localIntent.putExtra(EXTRA_FILENAME, paramString1);
    if (paramString2 != null)
      localIntent.putExtra(EXTRA_PLAYLIST_ID, paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    // EXPANDING also counts as loading, so it is reported by both this check and
    // isSavingOrExpanding.
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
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
    // An active save is not interrupted, so a playlist file is not left half written when the
    // service stops.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null)
      return;
    String str = paramIntent.getAction();
    if (ACTION_LOAD.equals(str))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = paramIntent.getStringExtra(EXTRA_FILENAME);
      // The extra is only missing when the intent was not built by createLoadIntent, which always
      // sets 0.
      long maxAge = paramIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist localPlaylist2 = loadPlaylist(filename, maxAge);
      // A cancel may arrive while loadPlaylist runs, so cancellation is checked after the call and
      // wins over any result.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (localPlaylist2 != null)
      {
        Intent localIntent1 = new Intent();
        localIntent1.setAction(BROADCAST_PLAYLIST_LOADED);
        localIntent1.addCategory("android.intent.category.DEFAULT");
        // The static field is set just before the broadcast, so receivers can call
        // getLoadedPlaylist at once.
        loadedPlaylist = localPlaylist2;
        localIntent1.putExtra(EXTRA_FILENAME, filename);
        localIntent1.putExtra(EXTRA_PLAYLIST_ID, localPlaylist2.id);
        this.broadcastManager.sendBroadcast(localIntent1);
        return;
      }
      Intent localIntent1 = new Intent();
      localIntent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      localIntent1.addCategory("android.intent.category.DEFAULT");
      // The status tells receivers why nothing was loaded, such as STALE or NOT_FOUND.
      localIntent1.putExtra(EXTRA_STATUS, this.status.name());
      localIntent1.putExtra(EXTRA_FILENAME, filename);
      this.broadcastManager.sendBroadcast(localIntent1);
      return;
    }
    if (ACTION_EXPAND.equals(str))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist1 = loadedPlaylist;
      if (localPlaylist1 == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = localPlaylist1.id;
      // A resource id of 0 is passed straight to getStringArray.
      int filesResId = paramIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = paramIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionResId = paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = paramIntent.getStringExtra(EXTRA_FILENAME);
      boolean writeFileAfterExpansion = false;
      // A null filename passes this check; savePlaylist then rejects it as an error.
      if ((!"".equals(filename)) && (paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
        writeFileAfterExpansion = true;

      Playlist resultPlaylist = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist1.id);
        return;
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander localExpander = this.expander;
            localExpander.description = localPlaylist1.description;
            localExpander.author = localPlaylist1.author;
            localExpander.version = localPlaylist1.version;
            localExpander.created = localPlaylist1.created;
            // The expanded playlist keeps the source playlist's id, name and metadata, with the
            // tracks from the four arrays added.
            resultPlaylist = localExpander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }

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
        Intent localIntent2 = new Intent();
        localIntent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
        localIntent2.addCategory("android.intent.category.DEFAULT");
        loadedPlaylist = resultPlaylist;
        localIntent2.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
        this.broadcastManager.sendBroadcast(localIntent2);
        if (writeFileAfterExpansion)
          savePlaylist(resultPlaylist, filename);
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
      return;
    }
    if (ACTION_SAVE.equals(str))
    {
      // savePlaylist sets SAVING again itself; this line only covers the moment before the call.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(loadedPlaylist, paramIntent.getStringExtra(EXTRA_FILENAME));
    }
    // ACTION_CANCEL is handled in onStartCommand
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && (ACTION_CANCEL.equals(paramIntent.getAction())))
    {
      // onStartCommand runs on the main thread while onHandleIntent may be busy, so the volatile
      // flags let the worker see the cancel.
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The cancel intent is still queued by the superclass, but onHandleIntent ignores its action.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
