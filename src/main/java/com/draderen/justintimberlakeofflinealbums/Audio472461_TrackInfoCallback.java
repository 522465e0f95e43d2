/*
 * Completes a track-info lookup: it closes the progress dialog, resets the activity's track
 * fields, and fills them from the item's title and path plus the artist, album and genre in the
 * returned info. Without info those three stay empty. It then marks the info ready, clears the
 * pending track and shows the track-info dialog.
 */
package com.draderen.justintimberlakeofflinealbums;

final class Audio472461_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio472461 outer;
  final AudioItem item;

  Audio472461_TrackInfoCallback(Audio472461 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.outer.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
    // Reset comes first so values left over from an earlier track are overwritten rather than
    // mixed in.
    this.outer.resetTrackState();
    this.outer.trackTitle = this.item.title;
    if (info != null)
    {
      this.outer.trackArtist = info.artist;
      this.outer.trackAlbum = info.album;
      this.outer.trackGenre = info.genre;
    }
    else
    {
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackGenre = "";
    }
    this.outer.trackComment = "";
    this.outer.trackPath = this.item.path;
    this.outer.updateTrackInfo();
    // Marked ready only after updateTrackInfo, so the dialog shown next reads the new values.
    this.outer.trackInfoReady = true;
    this.outer.clearPendingTrack();
    this.outer.showDialog(AudioActivity.DIALOG_TRACK_INFO);
  }
}
