/*
 * Handles the track-info result for one AudioItem. It closes the progress dialog, resets the track
 * state, and sets the outer info fields from the item's title and path and from the result's
 * artist, album and year. It then marks info as loaded, clears the pending track and opens the
 * track-info dialog.
 */
package com.draderen.justintimberlakeofflinealbums;

final class Audio472459_TrackInfoCallback implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        outer.resetTrackState();
        outer.infoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year.
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        outer.updateTrackInfo();
        outer.trackInfoLoaded = true;
        outer.clearPendingTrack();
        outer.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }

    final Audio472459 outer;
    final AudioItem item;

    Audio472459_TrackInfoCallback(Audio472459 audio472459, AudioItem audioitem) {
        outer = audio472459;
        item = audioitem;
    }
}
