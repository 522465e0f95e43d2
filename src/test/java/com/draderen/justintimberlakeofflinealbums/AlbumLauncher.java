package com.draderen.justintimberlakeofflinealbums;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens the album screen named by -Dalbum as a user would, prints its rows and, with
 * -Dtrack, taps that row and prints what came back. Run it with the audio host up:
 * mvn -q test -Dtest=AlbumLauncher -Dalbum=Audio471013 -Dtrack=0
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumLauncher {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		String album = System.getProperty("album", "Audio471013");
		AudioActivity screen = (AudioActivity) Robolectric.buildActivity(
				Class.forName(AudioActivity.class.getPackage().getName() + "." + album).asSubclass(AudioActivity.class)).setup().get();
		host.pump();
		System.out.println("Album: " + screen.getTitle() + " (" + album + ")");
		for (int i = 0; i < screen.tracks.size(); i++) {
			System.out.println("  " + i + ". " + Host.row(screen, i, android.R.id.text1) + "  ["
					+ Host.row(screen, i, android.R.id.text2) + "]");
		}
		String track = System.getProperty("track", "");
		if (!track.isEmpty()) {
			int position = Integer.parseInt(track);
			AudioItem item = screen.tracks.get(position);
			System.out.println("Tapping " + position + ": " + screen.getUri(item));
			Host.tap(screen, position);
			host.pump();
			CacheItem cached = screen.cacheManager.getItem(screen.getUri(item));
			System.out.println("Cache: " + Host.row(screen, position, android.R.id.text2) + ", file " + cached.path);
			AudioService player = host.service(AudioService.class);
			System.out.println(player != null && player.player != null && player.player.isPlaying()
					? "AudioService plays: " + cached.path : "AudioService plays nothing");
		}
	}
}
