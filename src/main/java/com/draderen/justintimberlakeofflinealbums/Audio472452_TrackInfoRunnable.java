/*
 * For one AudioItem, closes the progress dialog on the Audio472452 activity, resets track state
 * and clears the pending track first. It then shows the track info dialog with only the item's
 * title and path, leaving the artist, album and genre lines empty.
 */
package com.draderen.justintimberlakeofflinealbums;

final class Audio472452_TrackInfoRunnable implements Runnable {
	final Audio472452	activity;
	final AudioItem	item;

	Audio472452_TrackInfoRunnable(Audio472452 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
		activity.resetTrackState();
		activity.clearPendingTrack();
		activity.trackTitle = item.title;
		activity.trackLine1 = "";
		activity.trackLine2 = "";
		activity.trackLine3 = "";
		activity.trackExtra = "";
		activity.trackDetail = item.path;
		activity.updateTrackInfo();
		activity.trackInfoReady = true;
		activity.showDialog(AudioActivity.DIALOG_TRACK_INFO);
	}
}
