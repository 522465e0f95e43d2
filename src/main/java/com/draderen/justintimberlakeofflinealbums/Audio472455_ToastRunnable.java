package com.draderen.justintimberlakeofflinealbums;

import android.widget.Toast;

final class Audio472455_ToastRunnable implements Runnable {

    private final Audio472455 activity;

    Audio472455_ToastRunnable(final Audio472455 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        // Dialog 3 is dismissed first so the toast is not left behind it.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
