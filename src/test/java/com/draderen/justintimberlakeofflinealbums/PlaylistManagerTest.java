/*
 * Robolectric tests that send load, save, expand and cancel intents to each of the six album
 * screens' playlist managers and check the local broadcasts they answer with. send() registers one
 * receiver per target for that target's five broadcast actions, queues the requests as started
 * services, pumps them through Host and returns what came back. Each test loops over all screens,
 * builds requests from the screen's own action prefix and extra names, and reads the result from
 * the screen's current playlist.
 */
package com.draderen.justintimberlakeofflinealbums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The six playlist managers, each driven through the intents that its album screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Shared with AudioScreenTest, which opens every screen in this order.
	 */
	static final Class<?>[]	SCREENS	= {Audio471013.class, Audio472452.class, Audio472455.class, Audio472457.class,
			Audio472459.class, Audio472461.class};
	/**
	 * One filename for every test; tests that need it absent delete it first.
	 */
	private static final String	FILE	= "test.playlist";

	private final Host	host	= new Host();
	private final List<Intent>	received	= new ArrayList<>();
	/**
	 * The screen whose receiver was registered last, so repeated sends to it add no second
	 * receiver.
	 */
	private AudioActivity	screen;

	private List<AudioActivity> screens() {
		List<AudioActivity> screens = new ArrayList<>();
		for (Class<?> type : SCREENS) {
			// Built without setup(), so no lifecycle method runs and only the intents sent here
			// reach the manager.
			screens.add(Robolectric.buildActivity(type.asSubclass(AudioActivity.class)).get());
		}
		return screens;
	}

	/** Sends the requests to the screen's manager and returns the broadcasts that came back. */
	private List<Intent> send(AudioActivity target, Intent... requests) {
		if (screen != target) {
			screen = target;
			IntentFilter filter = new IntentFilter();
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(target.getActionPrefix() + "broadcast." + name);
			}
			// The default category is added so broadcasts that carry it still match the filter.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					received.add(intent);
				}
			}, filter);
		}
		// Cleared before each send, and a copy is returned, so the result holds only this call's
		// broadcasts.
		received.clear();
		for (Intent request : requests) {
			host.app.startService(request);
		}
		host.pump();
		return new ArrayList<>(received);
	}

	private Intent request(AudioActivity target, String action, String filename) {
		// The load intent gives the component and filename extras; only the action is replaced.
		return target.createLoadIntent(filename).setAction(target.getActionPrefix() + "action." + action);
	}

	private Intent expand(AudioActivity target, boolean save) {
		// Every target expands the audio472459 arrays, so each test expects the same tracks
		// whatever the screen.
		return request(target, "EXPAND", FILE).putExtra(target.getExtra("FILES_RES_ID"), R.array.audio472459_files)
				.putExtra(target.getExtra("TITLES_RES_ID"), R.array.audio472459_titles)
				.putExtra(target.getExtra("DESCRIPTIONS_RES_ID"), R.array.audio472459_descriptions)
				.putExtra(target.getExtra("TRACK_TYPES_RES_ID"), R.array.audio472459_types)
				.putExtra(target.getExtra("SAVE_AFTER_EXPANDING"), save);
	}

	private void assertBroadcast(AudioActivity target, String name, String status, Intent broadcast) {
		assertEquals(target.getActionPrefix() + "broadcast." + name, broadcast.getAction());
		// A null status skips the status check for broadcasts where only the action matters.
		if (status != null) {
			assertEquals(status, broadcast.getStringExtra(target.getExtra("STATUS")));
		}
	}

	/**
	 * Every expander field is set, so the metadata() comparison after a round trip covers each of
	 * them.
	 */
	private static Playlist fullPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id-1", "Name");
		expander.description = "description";
		expander.author = "author";
		expander.genre = "genre";
		expander.artwork = "artwork";
		expander.album = "album";
		expander.artist = "artist";
		expander.category = "category";
		expander.language = "language";
		expander.version = "version";
		expander.created = "created";
		return expander.addTracks(new String[] {"a/01.mp3", "a/02.mp3"}, new String[] {"One", "Two"},
				new String[] {"Track 1", "Track 2"}, new String[] {"audio/mpeg", "audio/ogg"}).build();
	}

	@Test
	public void saveThenLoadKeepsEveryFieldAndItem() {
		for (AudioActivity target : screens()) {
			target.setCurrentPlaylist(fullPlaylist());
			assertBroadcast(target, "PLAYLIST_SAVED", null, send(target, request(target, "SAVE", FILE)).get(0));
			target.setCurrentPlaylist(null);

			Intent loaded = send(target, target.createLoadIntent(FILE)).get(0);
			assertBroadcast(target, "PLAYLIST_LOADED", null, loaded);
			assertEquals("id-1", loaded.getStringExtra(target.getExtra("PLAYLIST_ID")));
			Playlist playlist = target.getCurrentPlaylist();
			assertEquals("Name", playlist.name);
			assertArrayEquals(fullPlaylist().metadata(), playlist.metadata());
			assertEquals(2, playlist.items.size());
			AudioItem second = playlist.items.get(1);
			assertArrayEquals(new String[] {"Two", "a/02.mp3", "Track 2", "audio/ogg"},
					new String[] {second.title, second.path, second.description, second.type});
			assertFalse(target.isLoadingOrExpanding());
		}
	}

	@Test
	public void missingStaleBrokenAndUnnamedFilesAreNotLoaded() throws Exception {
		for (AudioActivity target : screens()) {
			// Deleting first makes the load answer NOT_FOUND.
			host.app.deleteFile(FILE);
			assertBroadcast(target, "PLAYLIST_NOT_LOADED", "NOT_FOUND", send(target, target.createLoadIntent(FILE)).get(0));

			target.setCurrentPlaylist(fullPlaylist());
			send(target, request(target, "SAVE", FILE));
			// Waiting 5 ms puts the saved file's age past the 1 ms limit below, so the load
			// answers STALE.
			Thread.sleep(5);
			Intent stale = target.createLoadIntent(FILE).putExtra(target.getExtra("MAX_AGE_MILLISECS"), 1L);
			assertBroadcast(target, "PLAYLIST_NOT_LOADED", "STALE", send(target, stale).get(0));

			try (OutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
				// Unfinished JSON overwrites the saved file, so the load fails with ERROR_LOADING.
				out.write("{\"timestamp\": 1, \"items\": [".getBytes());
			}
			assertBroadcast(target, "PLAYLIST_NOT_LOADED", "ERROR_LOADING", send(target, target.createLoadIntent(FILE)).get(0));
			// An empty filename gives a general ERROR broadcast rather than PLAYLIST_NOT_LOADED.
			assertBroadcast(target, "ERROR", "ERROR_LOADING", send(target, target.createLoadIntent("")).get(0));
		}
	}

	@Test
	public void expandAddsTheAlbumsTracksAndSavesThem() throws Exception {
		// AudioService's static playlist field is read by reflection; Host clears it for each
		// test, so no earlier value is left.
		Field kept = AudioService.class.getDeclaredField("playlist");
		kept.setAccessible(true);
		for (AudioActivity target : screens()) {
			host.app.deleteFile(FILE);
			target.setCurrentPlaylist(new Playlist.PlaylistExpander("album", "Album").build());
			List<Intent> broadcasts = send(target, expand(target, true));
			assertBroadcast(target, "PLAYLIST_EXPANDED", null, broadcasts.get(0));
			// With save set, the expansion answers with two broadcasts in order: expanded, then
			// saved.
			assertBroadcast(target, "PLAYLIST_SAVED", null, broadcasts.get(1));
			assertEquals("Filthy", target.getCurrentPlaylist().items.get(0).title);
			assertEquals("woods/03.mp3", target.getCurrentPlaylist().items.get(2).path);
			assertTrue(host.app.getFileStreamPath(FILE).exists());
			// the player keeps the expanded playlist, not the one before it
			assertSame(target.getCurrentPlaylist(), kept.get(null));
		}
	}

	@Test
	public void expandAndSaveWithoutAPlaylistFail() {
		for (AudioActivity target : screens()) {
			target.setCurrentPlaylist(null);
			// With no current playlist, expanding and saving each answer with ERROR and their own
			// status.
			assertBroadcast(target, "ERROR", "ERROR_EXPANDING", send(target, expand(target, false)).get(0));
			assertBroadcast(target, "ERROR", "ERROR_SAVING", send(target, request(target, "SAVE", FILE)).get(0));
		}
	}

	@Test
	public void cancelStopsALoadOrAnExpansion() {
		for (AudioActivity target : screens()) {
			target.setCurrentPlaylist(fullPlaylist());
			send(target, request(target, "SAVE", FILE));
			// the cancel is acted on as it arrives, so it is sure to come before the worker takes the request
			Intent cancel = request(target, "CANCEL", FILE);
			assertBroadcast(target, "ERROR", "CANCELLED_LOADING", send(target, cancel, target.createLoadIntent(FILE)).get(0));
			assertBroadcast(target, "ERROR", "CANCELLED_EXPANDING", send(target, cancel, expand(target, true)).get(0));
			assertFalse(target.isLoadingOrExpanding());
			// the cancelled instance is gone: the next request is served again
			assertBroadcast(target, "PLAYLIST_LOADED", null, send(target, target.createLoadIntent(FILE)).get(0));
		}
	}
}
