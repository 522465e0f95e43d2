/*
 * Drives one album screen over two services: the album's playlist manager, reached with intents
 * built from the subclass's action prefix, and AudioCacheService, bound for direct calls and heard
 * through local broadcasts. onCreate registers the receiver, binds the cache and starts a playlist
 * load. Each broadcast refreshes the track list and its rows, and a missing playlist is rebuilt
 * from the subclass's resource arrays by an expand request. Track info is read from the cached
 * file on a background HandlerThread and handed to the subclass's helpers on the UI thread.
 */
package com.draderen.justintimberlakeofflinealbums;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An album screen: the album art and its tracks, each with its cache state. A tap downloads the
 * track and plays it; a long press offers track info, rename, cancel download and delete from
 * cache. Each album's subclass names its playlist manager, its resources and the helper classes
 * that fill its fields.
 */
public abstract class AudioActivity extends Activity {
	/**
	 * IDs for showDialog and onCreateDialog; the menu IDs are the ones onContextItemSelected
	 * switches on.
	 */
	static final int	DIALOG_TRACK_INFO			= 2;
	static final int	DIALOG_GETTING_TRACK_INFO	= 3;
	static final int	MENU_TRACK_INFO				= 1;
	static final int	MENU_RENAME					= 2;
	static final int	MENU_CANCEL_DOWNLOAD		= 3;
	static final int	MENU_DELETE_FROM_CACHE		= 4;

	private final int	nameId, filesId, titlesId, descriptionsId, typesId, artId;
	/**
	 * Named after the concrete class, so Audio471013 uses "Audio471013.playlist" and
	 * "Audio471013.cache".
	 */
	final String	playlistFilename	= getClass().getSimpleName() + ".playlist";
	final String	cacheFilename		= getClass().getSimpleName() + ".cache";
	/**
	 * Backs the adapter. It is cleared and refilled from the manager's playlist on load and expand
	 * broadcasts, and context-menu positions index it.
	 */
	final List<AudioItem>	tracks		= new ArrayList<>();
	/**
	 * Read by dialog 2 each time it is shown, so updateTrackInfo must run before
	 * showDialog(DIALOG_TRACK_INFO).
	 */
	String	trackInfoText	= "";
	AudioItem	pendingTrack;
	/**
	 * Null until the service connects and again after it disconnects; describeCacheState shows an
	 * empty state while it is null.
	 */
	AudioCacheManager	cacheManager;
	private ArrayAdapter<AudioItem>	adapter;
	/**
	 * Runs the tag reads of showTrackInfo off the main thread; it is started in onCreate and quit
	 * in onDestroy.
	 */
	private HandlerThread	trackInfoThread;
	private Handler	trackInfoHandler;

	private final BroadcastReceiver	receiver	= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onBroadcast(intent);
		}
	};

	/**
	 * Once bound, the cache is pointed at this album's cache file and the rows are redrawn, since
	 * until then they showed no state.
	 */
	private final ServiceConnection	connection	= new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheManager = ((LocalBinder<? extends AudioCacheManager>) binder).getService();
			cacheManager.setCurrentFile(cacheFilename);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheManager = null;
		}
	};

	AudioActivity(int nameId, int filesId, int titlesId, int descriptionsId, int typesId, int artId) {
		this.nameId = nameId;
		this.filesId = filesId;
		this.titlesId = titlesId;
		this.descriptionsId = descriptionsId;
		this.typesId = typesId;
		this.artId = artId;
	}

	abstract Intent createLoadIntent(String filename);

	abstract boolean isLoadingOrExpanding();

	abstract Playlist getCurrentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	abstract String getActionPrefix();

	abstract String getExtra(String name);

	abstract String getPromptText();

	/** The fields of dialog 2, in the order shown. */
	abstract String[] getTrackFields();

	/** Clears the track fields and the ready flag. */
	abstract void resetTrackState();

	abstract PromptDialog.PromptListener createPromptListener(AudioItem item);

	abstract TrackInfoCallback createTrackInfoCallback(AudioItem item);

	abstract Runnable createNoTrackInfo(AudioItem item);

	abstract Runnable createTrackInfoError();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(nameId);
		setContentView(R.layout.audio_activity);
		((ImageView) findViewById(R.id.art)).setImageResource(artId);
		// Rows use the two-line platform layout, with the title in text1 and the cache state in
		// text2.
		adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1, tracks) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				AudioItem item = getItem(position);
				((TextView) row.findViewById(android.R.id.text1)).setText(item.title);
				((TextView) row.findViewById(android.R.id.text2)).setText(describeCacheState(item));
				return row;
			}
		};
		ListView list = findViewById(R.id.tracks);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> play(tracks.get(position)));
		registerForContextMenu(list);
		// The thread is started first, since getLooper returns null for a thread that is not yet
		// alive.
		trackInfoThread = new HandlerThread("TrackInfo");
		trackInfoThread.start();
		trackInfoHandler = new Handler(trackInfoThread.getLooper());

		IntentFilter filter = new IntentFilter();
		// Manager broadcasts are the prefix plus "broadcast." and a name, the same strings that
		// onBroadcast compares against.
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(getActionPrefix() + "broadcast." + name);
		}
		for (String action : new String[] {AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_LOADED,
				AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED,
				AudioCacheService.BROADCAST_ALREADY_IN_CACHE}) {
			filter.addAction(action);
		}
		// An intent matches only if the filter holds each of its categories, so broadcasts tagged
		// CATEGORY_DEFAULT still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load is started below, so a quick reply from the manager is not
		// missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
		// Skipped while the manager is already busy, so a second start does not queue another load
		// while one is running.
		if (!isLoadingOrExpanding()) {
			startService(createLoadIntent(playlistFilename));
		}
	}

	/**
	 * The manager's load intent names the manager and the playlist file; the other requests reuse it
	 * with their own action.
	 */
	private Intent createManagerIntent(String action) {
		// For example, "SAVE" gives the load intent with the action prefix + "action.SAVE".
		return createLoadIntent(playlistFilename).setAction(getActionPrefix() + "action." + action);
	}

	String getUri(AudioItem item) {
		// This URI keys the cache map and seeds the request code of the play PendingIntent.
		return getString(R.string.audio_base_url) + item.path;
	}

	private String describeCacheState(AudioItem item) {
		if (cacheManager == null) {
			return "";
		}
		CacheItem cached = cacheManager.getItem(getUri(item));
		// A cached item shows its state name inside the cached_state string; an uncached one shows
		// the bare name.
		return cached.flag ? getString(R.string.cached_state, cached.state.name()) : cached.state.name();
	}

	void onBroadcast(Intent intent) {
		String action = intent.getAction();
		String managerBroadcast = getActionPrefix() + "broadcast.";
		// In either case the list is replaced by the items of the manager's current playlist.
		if (action.equals(managerBroadcast + "PLAYLIST_LOADED") || action.equals(managerBroadcast + "PLAYLIST_EXPANDED")) {
			tracks.clear();
			tracks.addAll(getCurrentPlaylist().items);
		} else if (action.equals(managerBroadcast + "PLAYLIST_NOT_LOADED")) {
			// No saved playlist: an empty one named after this class and album is set, then the
			// manager is asked to fill it from the four resource arrays and save it.
			Playlist.PlaylistExpander album = new Playlist.PlaylistExpander(getClass().getSimpleName(), getString(nameId));
			album.author = getString(R.string.artist);
			setCurrentPlaylist(album.build());
			startService(createManagerIntent("EXPAND").putExtra(getExtra("FILES_RES_ID"), filesId)
					.putExtra(getExtra("TITLES_RES_ID"), titlesId)
					.putExtra(getExtra("DESCRIPTIONS_RES_ID"), descriptionsId)
					.putExtra(getExtra("TRACK_TYPES_RES_ID"), typesId)
					.putExtra(getExtra("SAVE_AFTER_EXPANDING"), true));
		} else if (action.equals(managerBroadcast + "ERROR")) {
			Toast.makeText(this, R.string.playlist_error, Toast.LENGTH_LONG).show();
		} else if (action.equals(AudioCacheService.BROADCAST_ALREADY_IN_CACHE)) {
			// The file is already local, so it is played at once from EXTRA_FROM_URI with this
			// album's cache file.
			startService(AudioService.createPlayIntent(this, intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
					cacheFilename));
		}
		// Runs for every action, including the cache status ones handled nowhere above, so row
		// states stay current.
		adapter.notifyDataSetChanged();
	}

	void play(AudioItem item) {
		String uri = getUri(item);
		// The hash gives each track its own request code, and FLAG_UPDATE_CURRENT refreshes the
		// extras of an existing intent with that code.
		PendingIntent autoplay = PendingIntent.getService(this, uri.hashCode(),
				AudioService.createPlayIntent(this, uri, cacheFilename),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Arguments are no overwrite and autoplay on, with the play intent built above.
		cacheManager.download(uri, false, true, autoplay);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		menu.add(0, MENU_TRACK_INFO, 0, R.string.track_info);
		menu.add(0, MENU_RENAME, 0, R.string.rename);
		menu.add(0, MENU_CANCEL_DOWNLOAD, 0, R.string.cancel_download);
		menu.add(0, MENU_DELETE_FROM_CACHE, 0, R.string.delete_from_cache);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The long-pressed row's position indexes tracks, the adapter's own list.
		AudioItem item = tracks.get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
		switch (menuItem.getItemId()) {
		case MENU_TRACK_INFO:
			showTrackInfo(item);
			return true;
		case MENU_RENAME:
			PromptDialog.create(this, R.string.rename, item.title, createPromptListener(item)).show();
			return true;
		case MENU_CANCEL_DOWNLOAD:
			cacheManager.cancelDownload(getUri(item));
			return true;
		case MENU_DELETE_FROM_CACHE:
			cacheManager.deleteCache(getUri(item));
			return true;
		default:
			return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Shows dialog 3 while the cached file's tags are read off the main thread; a track with no
	 * local file goes to the fallback, and a file that can't be read to the error.
	 */
	void showTrackInfo(AudioItem item) {
		// The progress dialog goes up before the read is posted, and pendingTrack names the track
		// it is for.
		showDialog(DIALOG_GETTING_TRACK_INFO);
		pendingTrack = item;
		CacheItem cached = cacheManager.getItem(getUri(item));
		// An uncached item gives an empty path, which the background check turns into the no-info
		// fallback.
		String path = cached.flag ? cached.path : "";
		// The lambda captures path and item, so later changes to pendingTrack do not affect this
		// read; results return through runOnUiThread.
		trackInfoHandler.post(() -> {
			if (path.isEmpty() || !new File(path).exists()) {
				runOnUiThread(createNoTrackInfo(item));
				return;
			}
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(path);
				TrackInfo info = new TrackInfo();
				info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
				info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
				runOnUiThread(() -> createTrackInfoCallback(item).onTrackInfo(info));
			} catch (RuntimeException e) {
				runOnUiThread(createTrackInfoError());
			} finally {
				// Released on every path, success or failure; an IOException from release is
				// ignored.
				try {
					retriever.release();
				} catch (IOException ignore) {
				}
			}
		});
	}

	/** Renames the item to the prompt's text on OK, and saves the playlist with it. */
	void handleItemResult(AudioItem item, ItemResult result) {
		String text = getPromptText();
		// Cancel, a null text or "" leave the title as it was.
		if (result == ItemResult.OK && text != null && !text.isEmpty()) {
			item.title = text;
			adapter.notifyDataSetChanged();
			// tracks holds references to the playlist's items, so the title is changed in the
			// manager's playlist before SAVE is requested.
			startService(createManagerIntent("SAVE"));
		}
	}

	/** Composes dialog 2's text from the track fields. */
	void updateTrackInfo() {
		StringBuilder text = new StringBuilder();
		for (String field : getTrackFields()) {
			if (field != null && !field.isEmpty()) {
				// Non-empty fields are joined by newlines: {"Song", null, "", "Album"} gives
				// "Song\nAlbum".
				text.append(text.length() > 0 ? "\n" : "").append(field);
			}
		}
		trackInfoText = text.toString();
	}

	/** Forgets the track whose info was asked for. */
	void clearPendingTrack() {
		pendingTrack = null;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_GETTING_TRACK_INFO) {
			// Indeterminate, since the read reports no progress.
			ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			progress.setMessage(getString(R.string.getting_track_info));
			return progress;
		}
		if (id == DIALOG_TRACK_INFO) {
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null).create();
			// the dialog is kept between tracks: each showing takes the text of its track
			dialog.setOnShowListener(shown -> dialog.setMessage(trackInfoText));
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Asks the cache service to save, with EXTRA_ONLY_IF_CHANGED set.
		startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, this, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unbindService(connection);
		// quitSafely lets messages already due, such as a posted read, run before the looper
		// stops.
		trackInfoThread.quitSafely();
		// Only a real finish cancels a busy manager; a configuration change keeps the load going.
		if (isFinishing() && isLoadingOrExpanding()) {
			startService(createManagerIntent("CANCEL"));
		}
		super.onDestroy();
	}
}
