/*
 * Shows the track info dialog for one item without looked-up details. The title and path come from
 * the item, and artist, album, genre and summary are set to empty strings. clearPendingTrack runs
 * before these fields are set, unlike in Audio472455_TrackInfoCallback.
 */
package com.draderen.justintimberlakeofflinealbums;

final class Audio472455_TrackInfoRunnable implements Runnable {

    private final Audio472455 activity;
    private final AudioItem item;

    Audio472455_TrackInfoRunnable(final Audio472455 activity, final AudioItem audioItem) {
        super();
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        this.activity.resetTrackState();
        this.activity.clearPendingTrack();
        this.activity.trackTitle = this.item.title;
        this.activity.artist = "";
        this.activity.album = "";
        this.activity.genre = "";
        this.activity.summary = "";
        this.activity.itemPath = this.item.path;
        this.activity.updateTrackInfo();
        this.activity.trackInfoReady = true;
        this.activity.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
