/*
 * Runnable that closes the getting-track-info dialog on the Audio471013 activity and shows a long
 * toast saying track info could not be obtained.
 */
package com.draderen.justintimberlakeofflinealbums;

import android.widget.Toast;

final class Audio471013_ToastRunnable implements Runnable {
	final Audio471013	activity;

	Audio471013_ToastRunnable(Audio471013 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
