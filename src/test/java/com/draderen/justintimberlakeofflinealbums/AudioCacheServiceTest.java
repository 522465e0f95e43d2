/*
 * Drives AudioCacheService through Host and its pump against an HttpServer on a random loopback
 * port. The server answers any path ending in .mp3 with a 200 and 40000 bytes and anything else
 * with a 404. Paths containing page get an HTML content type, and paths containing slow send 1000
 * bytes, wait half a second, then send the rest. A receiver registered in setUp records status
 * changes in states and the last word of the other cache broadcasts in broadcasts. Each test then
 * downloads, cancels, deletes, saves, loads or merges, and checks the cache, the files and the
 * broadcasts.
 */
package com.draderen.justintimberlakeofflinealbums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The audio cache, through its bound service and its intents, with a small audio host on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Only the length reaches the server's reply headers; downloaded files are compared byte for
	 * byte against this array.
	 */
	private static final byte[]	AUDIO	= new byte[40000];

	private final Host	host	= new Host();
	private final AudioCacheService	cache	= host.cache;
	private final List<String>	states	= new ArrayList<>();
	private final List<String>	broadcasts	= new ArrayList<>();
	private HttpServer	server;
	private String	base;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which is read back below to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean found = path.endsWith(".mp3");
			exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? AUDIO.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (found && path.contains("slow")) {
					// a running download: the rest comes long after the cancel has arrived
					out.write(AUDIO, 0, 1000);
					out.flush();
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					out.write(AUDIO, 1000, AUDIO.length - 1000);
				} else if (found) {
					out.write(AUDIO);
				}
			} catch (IOException e) {
				// the client went away: a cancelled download
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_SAVED,
				AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_DOWNLOADED,
				AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE}) {
			filter.addAction(action);
		}
		// Broadcasts that add CATEGORY_DEFAULT match only a filter that lists it, because each of
		// an intent's categories must be in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())) {
					states.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
				} else {
					// Keeps only the text after the last dot, so an action such as a.b.SAVED is
					// stored as SAVED.
					broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
				}
			}
		}, filter);
		// Every test starts with albums.cache as the current file.
		cache.setCurrentFile("albums.cache");
		host.pump();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Runs a download with the false, false, null options to completion and returns the path the
	 * cache assigned to it.
	 */
	private String downloaded(String track) {
		cache.download(base + track, false, false, null);
		host.pump();
		return cache.getPath(base + track);
	}

	private static boolean isCachedIn(Context context, String filename, String uri) throws IOException {
		try (InputStream in = context.openFileInput(filename)) {
			// Reads the file on disk rather than the service's map, to check what was actually
			// saved.
			return AudioCacheMap.read(in).isCached(uri);
		}
	}

	@Test
	public void downloadCachesTheTrackAndPlaysIt() throws IOException {
		String uri = base + "a/01.mp3";
		// The play intent wrapped here is what the test expects to have started AudioService once
		// the download finishes.
		PendingIntent autoplay = PendingIntent.getService(host.app, 0,
				AudioService.createPlayIntent(host.app, uri, "albums.cache"), PendingIntent.FLAG_IMMUTABLE);
		List<Integer> progress = new ArrayList<>();
		IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PREFIX + "PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Records the progress maximum of the download notification at each PROGRESS
				// broadcast; the first must equal the 40000-byte content length.
				progress.add(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
						.getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
			}
		}, filter);
		assertTrue(cache.download(uri, false, true, autoplay));
		host.pump();

		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
		assertEquals(AUDIO.length, (int) progress.get(0));
		String path = cache.getPath(uri);
		assertTrue(cache.isCached(uri));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(host.service(AudioService.class).player.isPlaying());

		// A second request for a cached track still returns true but starts no service, and after
		// pump the last broadcast is ALREADY_IN_CACHE.
		assertTrue(cache.download(uri, false, true, autoplay));
		assertNull(shadowOf(host.app).peekNextStartedService());
		host.pump();
		assertEquals("ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1));
	}

	@Test
	public void anHtmlOrMissingAnswerIsAnError() {
		// page.mp3 gets a 200 with an HTML type and missing.ogg gets a 404. Both must end in ERROR
		// with neither the file nor its part file left.
		for (String track : new String[] {"page.mp3", "missing.ogg"}) {
			String path = downloaded(track);
			assertEquals(CacheItem.CacheItemState.ERROR, cache.getItem(base + track).state);
			assertFalse(cache.isCached(base + track));
			assertFalse(new File(path).exists());
			assertFalse(new File(path + ".part").exists());
		}
	}

	@Test
	public void cancelStopsTheDownload() {
		String uri = base + "a/slow.mp3";
		// Both calls happen before pump runs anything, so the cancel is in place before the slow
		// transfer can finish.
		cache.download(uri);
		cache.cancelDownload(uri);
		host.pump();
		assertEquals(CacheItem.CacheItemState.CANCELLED, cache.getItem(uri).state);
		assertFalse(cache.isCached(uri));
		assertFalse(new File(cache.getPath(uri)).exists());
		assertFalse(new File(cache.getPath(uri) + ".part").exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() {
		String path = downloaded("a/03.mp3");
		assertTrue(cache.deleteCache(base + "a/03.mp3"));
		host.pump();
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(base + "a/03.mp3"));
		assertEquals("DELETED", broadcasts.get(broadcasts.size() - 1));
	}

	@Test
	public void theCacheFileIsSavedOnlyWhenChangedAndReadBack() throws IOException {
		String uri = base + "a/01.mp3";
		downloaded("a/01.mp3");
		// the last download ending saves the file and leaves the foreground
		assertTrue(isCachedIn(host.app, "albums.cache", uri));
		assertTrue(shadowOf(cache).isForegroundStopped());
		// A save asked for only if changed, right after the save that ended the download, starts
		// nothing and adds no second SAVED.
		host.app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
		host.pump();
		assertNull(shadowOf(host.app).peekNextStartedService());
		assertEquals(1, Collections.frequency(broadcasts, "SAVED"));

		cache.setCurrentFile("other.cache");
		host.pump();
		assertFalse(cache.isCached(uri));
		// With the registered map cleared, the true result below has to come from the saved file.
		AudioCacheService.putCacheMap("albums.cache", null);
		cache.setCurrentFile("albums.cache");
		host.pump();
		assertTrue(cache.isCached(uri));
		host.app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class));
		host.pump();
		assertTrue(cache.isCached(uri));
		assertEquals("LOADED", broadcasts.get(broadcasts.size() - 1));
	}

	@Test
	public void switchingFilesSavesTheOldOneAndLaterDownloadsAreRecordedInIt() throws IOException {
		String uri = base + "b/01.mp3";
		cache.download(uri);
		// The switch comes before pump, so the download ends after albums.cache stopped being
		// current; its entry still lands in that file, not in other.cache.
		cache.setCurrentFile("other.cache");
		host.pump();
		assertTrue(host.app.getFileStreamPath("albums.cache").exists());
		assertTrue(isCachedIn(host.app, "albums.cache", uri));
		assertFalse(cache.isCached(uri));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void mergeAndDeleteFoldsAnotherFileInOnce() throws IOException {
		AudioCacheMap other = new AudioCacheMap(null);
		other.setPath(base + "c/01.mp3", "/music/c01.mp3");
		other.setFlag(base + "c/01.mp3", true);
		try (OutputStream out = host.app.openFileOutput("old.cache", Context.MODE_PRIVATE)) {
			other.write(out);
		}
		cache.mergeAndDelete("old.cache");
		host.pump();
		assertTrue(cache.isCached(base + "c/01.mp3"));
		assertFalse(host.app.getFileStreamPath("old.cache").exists());

		// Repeating a merge of a file already merged, or of one that never existed, starts no
		// service the second time.
		for (String filename : new String[] {"old.cache", "never.cache"}) {
			cache.mergeAndDelete(filename);
			host.pump();
			cache.mergeAndDelete(filename);
			assertNull(shadowOf(host.app).peekNextStartedService());
		}
	}

	@Test
	public void aCachedTrackStartsNoDownloadAndKeepsNoForeground() {
		downloaded("d/01.mp3");
		cache.download(base + "d/01.mp3");
		host.pump();
		assertTrue(shadowOf(cache).isForegroundStopped());
		// the counter is back at zero: the next download's end saves again
		host.app.deleteFile("albums.cache");
		downloaded("d/02.mp3");
		assertTrue(host.app.getFileStreamPath("albums.cache").exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void mergeFromDeletesTheReplacedFileOfAConflict() throws IOException {
		File mine = File.createTempFile("mine", ".mp3");
		File theirs = File.createTempFile("theirs", ".mp3");
		List<String> deleted = new ArrayList<>();
		// The listener logs each file deletion the map performs as uri, location and success.
		AudioCacheMap map = new AudioCacheMap((uri, location, success) -> deleted.add(uri + " " + location + " " + success));
		AudioCacheMap other = new AudioCacheMap(null);
		for (AudioCacheMap each : new AudioCacheMap[] {map, other}) {
			each.setFlag("same", true);
			each.setPath("same", theirs.getPath());
			each.setFlag("conflict", true);
		}
		map.setPath("conflict", mine.getPath());
		other.setPath("conflict", theirs.getPath());
		other.setPath("new", "/music/new.mp3");

		// "same" points to one file on both sides and nothing is deleted for it. "conflict" takes
		// other's path and mine's file is deleted, and "new" is added.
		map.mergeFrom(other);
		assertEquals(List.of("conflict " + mine.getPath() + " true"), deleted);
		assertFalse(mine.exists());
		assertTrue(theirs.exists());
		assertEquals(theirs.getPath(), map.getPath("conflict"));
		assertEquals("/music/new.mp3", map.getPath("new"));
	}
}
