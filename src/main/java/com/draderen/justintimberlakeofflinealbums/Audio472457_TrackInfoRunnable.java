/*
 * Handles a track with no retrieved info: it closes the progress dialog and sets the tag fields to
 * the item's path and title with empty artist, album, year and comment. It then opens the
 * track-info dialog.
 */
package com.draderen.justintimberlakeofflinealbums;

/**
 * A {@link Runnable} that shows the tag dialog with empty fields
 */
final class Audio472457_TrackInfoRunnable implements Runnable
{
	final Audio472457 outer;
	final AudioItem item;
	
	Audio472457_TrackInfoRunnable(Audio472457 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public void run()
	{
		outer.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
		outer.resetTrackState();
		outer.clearPendingTrack();

		outer.tagPath = item.path;
		outer.tagArtist = "";
		outer.tagAlbum = "";
		outer.tagYear = "";
		outer.tagComment = "";
		outer.tagTitle = item.title;
		outer.updateTrackInfo();
		outer.showingTagDialog = true;
		outer.showDialog(AudioActivity.DIALOG_TRACK_INFO);
	}
}
