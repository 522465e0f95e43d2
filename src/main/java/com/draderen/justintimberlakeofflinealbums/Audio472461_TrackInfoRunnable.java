/*
 * Shows the track-info dialog with only the item's title and path, leaving artist, album, genre
 * and comment empty. It follows the same order as the callback but never reads a TrackInfo.
 */
package com.draderen.justintimberlakeofflinealbums;

final class Audio472461_TrackInfoRunnable
  implements Runnable
{
  final Audio472461 outer;
  final AudioItem item;

  Audio472461_TrackInfoRunnable(Audio472461 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
    this.outer.resetTrackState();
    // Unlike the callback, the pending track is cleared before the fields are filled.
    this.outer.clearPendingTrack();
    this.outer.trackTitle = this.item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackGenre = "";
    this.outer.trackComment = "";
    this.outer.trackPath = this.item.path;
    this.outer.updateTrackInfo();
    this.outer.trackInfoReady = true;
    this.outer.showDialog(AudioActivity.DIALOG_TRACK_INFO);
  }
}
