/*
 * Opens the track-info dialog for one AudioItem with no looked-up details. It closes the progress
 * dialog, resets and clears the track state, fills in title and path from the item, and leaves
 * artist, album, year and comment empty.
 */
package com.draderen.justintimberlakeofflinealbums;

final class Audio472459_TrackInfoRunnable implements Runnable {

	@Override
	public final void run() {
		outer.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
		outer.resetTrackState();
		outer.clearPendingTrack();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoPath = item.path;
		outer.updateTrackInfo();
		outer.trackInfoLoaded = true;
		outer.showDialog(AudioActivity.DIALOG_TRACK_INFO);
	}

	final Audio472459 outer;
	final AudioItem item;

	Audio472459_TrackInfoRunnable(Audio472459 audio472459, AudioItem audioitem) {
		outer = audio472459;
		item = audioitem;
	}
}
