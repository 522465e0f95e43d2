package com.draderen.justintimberlakeofflinealbums;

/**
 * A {@link TrackInfoCallback} that fills in the tag fields from the retrieved
 * track info and shows the tag dialog
 */
final class Audio472457_TrackInfoCallback implements TrackInfoCallback
{
	final Audio472457 outer;
	final AudioItem item;
	
	Audio472457_TrackInfoCallback(Audio472457 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo)
	{
		// Removes dialog 3 before the tag dialog (2) is shown.
		outer.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
		outer.resetTrackState();
		
		// The item's own relative path, not the path of the cached file.
		outer.tagPath = item.path;
		
		// Uses the retrieved artist, album and year when track info is present.
		if (trackInfo != null)
		{
			outer.tagArtist = trackInfo.artist;
			outer.tagAlbum = trackInfo.album;
			// A tag missing from the file comes back null, and updateTrackInfo leaves that line
			// out.
			outer.tagYear = trackInfo.year;
		}
		else
		{
			// No track info, so leave the fields empty
			outer.tagArtist = "";
			outer.tagAlbum = "";
			outer.tagYear = "";
		}
		
		// The comment field is always cleared, even when track info was found.
		outer.tagComment = "";
		outer.tagTitle = item.title;
		outer.updateTrackInfo();
		
		// The flag is set before showDialog.
		outer.showingTagDialog = true;
		// pendingTrack is cleared only once the fields and the dialog text are in place.
		outer.clearPendingTrack();
		outer.showDialog(AudioActivity.DIALOG_TRACK_INFO);
	}
}
