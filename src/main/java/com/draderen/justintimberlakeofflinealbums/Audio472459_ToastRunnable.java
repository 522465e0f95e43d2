/*
 * Closes the getting-track-info dialog on the Audio472459 instance and shows a long toast saying
 * track info could not be obtained.
 */
package com.draderen.justintimberlakeofflinealbums;

import android.widget.Toast;

final class Audio472459_ToastRunnable implements Runnable {

	@Override
	public final void run() {
		outer.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
		Toast
				.makeText(outer, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}

	final Audio472459 outer;

	Audio472459_ToastRunnable(Audio472459 audio472459) {
		outer = audio472459;
	}
}
