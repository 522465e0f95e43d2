/*
 * Dismisses the track-info progress dialog and shows a long toast saying the track info could not
 * be obtained.
 */
package com.draderen.justintimberlakeofflinealbums;

import android.widget.Toast;

final class Audio472461_ToastRunnable
  implements Runnable
{
  final Audio472461 outer;

  Audio472461_ToastRunnable(Audio472461 activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
