package com.draderen.justintimberlakeofflinealbums;

import android.widget.Toast;

/**
 * A {@link Runnable} that reports that the track info could not be retrieved
 */
final class Audio472457_ToastRunnable implements Runnable
{
	final Audio472457 outer;
	
	Audio472457_ToastRunnable(Audio472457 outer)
	{
		this.outer = outer;
	}
	
	@Override
	public void run()
	{
		// Only removes dialog 3; the tag dialog is not opened.
		outer.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
		
		// The tag fields and showingTagDialog stay as the last track left them.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
