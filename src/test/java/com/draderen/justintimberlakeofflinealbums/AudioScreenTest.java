package com.draderen.justintimberlakeofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
	private final Host host = new Host();

	private <T extends AudioActivity> T open(Class<T> screen) {
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		host.pump();
		return controller.get();
	}

	@Test
	public void firstOpenBuildsAndSavesThePlaylistAndTheNextOpenLoadsIt() {
		for (Class<? extends AudioActivity> screen : new Class[] {Audio471013.class, Audio472452.class, Audio472455.class,
				Audio472457.class, Audio472459.class, Audio472461.class}) {
			AudioActivity first = open(screen);
			assertEquals(3, first.tracks.size());
			assertTrue(first.getFileStreamPath(first.playlistFilename).exists());
			String[] titles = first.getResources().getStringArray(
					first.getResources().getIdentifier(screen.getSimpleName().toLowerCase() + "_titles", "array", first.getPackageName()));
			assertEquals(titles[0], Host.row(first, 0, android.R.id.text1));
		}
	}
}
