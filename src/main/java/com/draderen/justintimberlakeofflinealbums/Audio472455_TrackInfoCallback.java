/*
 * Receives track info for one item and copies it into the Audio472455 activity's track fields. It
 * then removes the progress dialog and shows the track info dialog.
 */
package com.draderen.justintimberlakeofflinealbums;

final class Audio472455_TrackInfoCallback implements TrackInfoCallback {

    private final Audio472455 activity;
    private final AudioItem item;

    Audio472455_TrackInfoCallback(final Audio472455 activity, final AudioItem audioItem) {
        super();
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        activity.resetTrackState();
        activity.trackTitle = item.title;
        // A null result still ends in the dialog, with artist, album and genre set to empty
        // strings; summary is emptied in both cases.
        if (trackInfo != null) {
            activity.artist = trackInfo.artist;
            activity.album = trackInfo.album;
            activity.genre = trackInfo.genre;
        } else {
            activity.artist = "";
            activity.album = "";
            activity.genre = "";
        }
        activity.summary = "";
        activity.itemPath = item.path;
        activity.updateTrackInfo();
        activity.trackInfoReady = true;
        activity.clearPendingTrack();
        activity.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
