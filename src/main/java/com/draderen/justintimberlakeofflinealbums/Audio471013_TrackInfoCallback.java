/*
 * Receives track info for one AudioItem on the Audio471013 activity. It closes the progress
 * dialog, resets track state and fills the title, three lines from artist, album and genre (empty
 * when info is null), and the item path as detail. It then marks info ready, clears the pending
 * track and shows the track info dialog.
 */
package com.draderen.justintimberlakeofflinealbums;

final class Audio471013_TrackInfoCallback implements TrackInfoCallback {
	final Audio471013	activity;
	final AudioItem	item;

	Audio471013_TrackInfoCallback(Audio471013 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
		activity.resetTrackState();
		activity.trackTitle = item.title;
		if (info != null) {
			activity.trackLine1 = info.artist;
			activity.trackLine2 = info.album;
			activity.trackLine3 = info.genre;
		} else {
			activity.trackLine1 = "";
			activity.trackLine2 = "";
			activity.trackLine3 = "";
		}
		activity.trackExtra = "";
		activity.trackDetail = item.path;
		activity.updateTrackInfo();
		activity.trackInfoReady = true;
		activity.clearPendingTrack();
		activity.showDialog(AudioActivity.DIALOG_TRACK_INFO);
	}
}
