package com.draderen.justintimberlakeofflinealbums;

import android.widget.Toast;

final class Audio472461_ToastRunnable
  implements Runnable
{
  final Audio472461 outer;

  Audio472461_ToastRunnable(Audio472461 paramAudio472461)
  {
    this.outer = paramAudio472461;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before the toast, so it does not stay on screen after the failure.
    this.outer.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
