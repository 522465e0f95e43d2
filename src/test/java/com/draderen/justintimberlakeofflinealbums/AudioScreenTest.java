/*
 * Robolectric tests that drive each album screen through opening, tapping rows and its context
 * menu, against a local HTTP server that answers every audio path with three bytes and records the
 * path asked for. A fresh Host per test instance delivers the service intents the screens start
 * and runs all loopers until idle, so each pump() call completes the downloads, loads and playback
 * a user action set off. Helpers open screens, tap rows, pick context menu items by row position
 * and read the latest dialog's message, and the tests then check rows, files, dialogs, toasts and
 * the player.
 */
package com.draderen.justintimberlakeofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The album screens as a user meets them, with the audio host that the app's setting names.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
	/**
	 * Built as a field so each test gets its own Host, whose constructor clears the app classes'
	 * static fields and binds a fresh AudioCacheService.
	 */
	private final Host	host	= new Host();
	/**
	 * Paths in the order the server received them; a cached track adds nothing here.
	 */
	private final List<String>	requests	= new ArrayList<>();
	private HttpServer	audioHost;

	@Before
	public void setUp() throws IOException {
		// Loopback port 8000 is fixed, so if it is taken, create throws and setUp fails; a backlog
		// of 0 leaves the queue size to the JDK default.
		audioHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
		audioHost.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath());
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The declared length of 3 matches the byte 1 and then bytes 2 and 3 written below.
			exchange.sendResponseHeaders(200, 3);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(1);
				if (exchange.getRequestURI().getPath().equals("/everything/01.mp3")) {
					// Flushing first lets the headers and first byte reach the client before the
					// pause.
					out.flush();
					Thread.sleep(500); // still running when the test cancels it
				}
				out.write(new byte[] {2, 3});
			} catch (IOException | InterruptedException e) {
				// the client went away: a cancelled download
			}
		});
		// No executor is set, so requests are handled on the server's own thread, apart from the
		// Robolectric main looper.
		audioHost.start();
	}

	@After
	public void tearDown() {
		// Stopping with no delay frees port 8000 for the next test's setUp.
		audioHost.stop(0);
	}

	/**
	 * setup() runs create, start and resume, then pump() finishes the service work the screen
	 * started, so the returned screen has its tracks.
	 */
	private <T extends AudioActivity> T open(Class<T> screen) {
		T activity = Robolectric.buildActivity(screen).setup().get();
		host.pump();
		return activity;
	}

	private List<AudioActivity> openAll() {
		List<AudioActivity> screens = new ArrayList<>();
		// asSubclass throws ClassCastException for any entry that is not an AudioActivity.
		for (Class<?> screen : PlaylistManagerTest.SCREENS) {
			screens.add(open(screen.asSubclass(AudioActivity.class)));
		}
		return screens;
	}

	private static void choose(AudioActivity screen, int menuItemId, int position) {
		// Calls the handler directly with a fake item whose menu info carries the row position as
		// both position and id, and a null target view.
		screen.onContextItemSelected(new RoboMenuItem(menuItemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
	}

	private String tapped(AudioActivity screen, int position) {
		Host.tap(screen, position);
		host.pump();
		// Looks up the cached file for the row's track URI after the pump has let the download
		// finish.
		return screen.cacheManager.getItem(screen.getUri(screen.tracks.get(position))).path;
	}

	private static String trackInfo() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The message view is where AlertDialog shows the text given as its message.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void firstOpenBuildsAndSavesThePlaylistAndTheNextOpenLoadsIt() {
		for (AudioActivity first : openAll()) {
			assertEquals(3, first.tracks.size());
			assertTrue(first.getFileStreamPath(first.playlistFilename).exists());
			String[] titles = first.getResources().getStringArray(first.getResources().getIdentifier(
					first.getClass().getSimpleName().toLowerCase() + "_titles", "array", first.getPackageName()));
			assertEquals(titles[2], Host.row(first, 2, android.R.id.text1));

			Playlist built = first.getCurrentPlaylist();
			AudioActivity next = open(first.getClass());
			// A different object shows the second screen built its own playlist instead of reusing
			// the first one's.
			assertNotSame(built, next.getCurrentPlaylist());
			assertEquals(titles[0], Host.row(next, 0, android.R.id.text1));
		}
	}

	@Test
	public void aTapDownloadsAndPlaysAndACachedTrackPlaysAtOnce() {
		AudioActivity screen = open(Audio471013.class);
		String path = tapped(screen, 0);
		assertEquals(List.of("/justified/01.mp3"), requests);
		assertEquals("DOWNLOADED (cached)", Host.row(screen, 0, android.R.id.text2));
		assertTrue(host.service(AudioService.class).player.isPlaying());
		assertEquals("Justified", shadowOf(host.service(AudioService.class)).getLastForegroundNotification()
				.extras.getString(Notification.EXTRA_TITLE));

		// Destroying the service and dropping its player makes the second tap create a player
		// again, while a request count of 1 shows the file came from the cache.
		host.service(AudioService.class).onDestroy();
		host.service(AudioService.class).player = null;
		assertEquals(path, tapped(screen, 0));
		assertEquals(1, requests.size());
		assertTrue(host.service(AudioService.class).player.isPlaying());
	}

	@Test
	public void trackInfoShowsTheCachedFilesTagsOrJustTitleAndPath() {
		for (AudioActivity screen : openAll()) {
			String path = tapped(screen, 0);
			// The shadow retriever returns these tags only for this cached path.
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Justin Timberlake");
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2002");
			choose(screen, AudioActivity.MENU_TRACK_INFO, 0);
			// Right after the menu choice a progress dialog shows; the pump below lets the
			// background read finish and the info dialog replace it.
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			host.pump();
			AudioItem first = screen.tracks.get(0);
			String info = trackInfo();
			// Title, artist and album come first and the path last; the genre and year lines
			// between are not checked exactly.
			assertTrue(info, info.startsWith(first.title + "\nJustin Timberlake\nAlbum\n"));
			assertTrue(info, info.endsWith("\n" + first.path));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			// Track 1 was never tapped, so its info is only the title and the path.
			choose(screen, AudioActivity.MENU_TRACK_INFO, 1);
			host.pump();
			assertEquals(screen.tracks.get(1).title + "\n" + screen.tracks.get(1).path, trackInfo());
			assertNull(screen.pendingTrack);
		}
	}

	@Test
	public void anUnreadableFileShowsAToast() {
		AudioActivity screen = open(Audio472455.class);
		// The exception is keyed on the cached file of track 1, so reading its tags throws
		// IllegalArgumentException and the screen shows the toast.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(tapped(screen, 1)), new IllegalArgumentException());
		choose(screen, AudioActivity.MENU_TRACK_INFO, 1);
		host.pump();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void renameSavesTheNewTitleAndAnEmptyTextChangesNothing() throws IOException {
		for (AudioActivity screen : openAll()) {
			// The empty text runs first: confirming it must start no service, and the title stays
			// unchanged until "Renamed" is applied.
			for (String text : new String[] {"", "Renamed"}) {
				choose(screen, AudioActivity.MENU_RENAME, 2);
				AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
				((EditText) shadowOf(prompt).getView()).setText(text);
				prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				if (text.isEmpty()) {
					assertNull(shadowOf(host.app).peekNextStartedService());
				}
				host.pump();
			}
			assertEquals("Renamed", Host.row(screen, 2, android.R.id.text1));
			// The saved file is read back through a loader, with readHeader called before
			// readPlaylist as the loader is used elsewhere.
			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
			loader.readHeader(screen, screen.playlistFilename);
			assertEquals("Renamed", loader.readPlaylist(screen).items.get(2).title);
		}
	}

	@Test
	public void cancelDownloadAndDeleteFromCacheFromTheContextMenu() {
		AudioActivity screen = open(Audio472461.class);
		// No pump between the tap and the cancel, so both are pending when the pump below runs
		// them.
		Host.tap(screen, 0);
		choose(screen, AudioActivity.MENU_CANCEL_DOWNLOAD, 0);
		host.pump();
		assertEquals("CANCELLED", Host.row(screen, 0, android.R.id.text2));

		String path = tapped(screen, 1);
		choose(screen, AudioActivity.MENU_DELETE_FROM_CACHE, 1);
		host.pump();
		assertEquals("READY", Host.row(screen, 1, android.R.id.text2));
		// Deleting from the cache removes the downloaded file itself, not only the row status.
		assertFalse(new File(path).exists());
	}

	@Test
	public void pausingSavesTheCacheAndFinishingMidLoadCancelsIt() {
		ActivityController<Audio472452> controller = Robolectric.buildActivity(Audio472452.class).setup();
		host.pump();
		tapped(controller.get(), 0);
		tapped(controller.get(), 0);
		// Deleting the cache file just before pause shows that pausing writes it again.
		controller.get().deleteFile(controller.get().cacheFilename);
		controller.pause();
		host.pump();
		assertTrue(controller.get().getFileStreamPath(controller.get().cacheFilename).exists());

		// Marks the manager as mid-load in its preferences before the screen opens, so finishing
		// the screen has a load to cancel.
		host.app.getSharedPreferences("com.sampledev.justintimberlakeofflinealbums.Audio471013.PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", "LOADING").commit();
		ActivityController<Audio471013> loading = Robolectric.buildActivity(Audio471013.class).setup();
		loading.get().finish();
		loading.pause().stop().destroy();
		List<String> actions = new ArrayList<>();
		// The started intents are drained here without delivering them, only to read their
		// actions.
		for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null;) {
			actions.add(intent.getAction());
		}
		assertTrue(actions.toString(), actions.contains(Audio471013_PlaylistManager.CANCEL));
		assertFalse(actions.toString(), actions.contains(Audio471013_PlaylistManager.LOAD));
	}
}
