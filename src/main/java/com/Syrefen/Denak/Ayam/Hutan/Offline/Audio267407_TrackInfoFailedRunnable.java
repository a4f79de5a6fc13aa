/*
 * Runnable that closes the Audio267407 getting-track-info dialog and then shows a long toast
 * saying the track info could not be fetched.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.widget.Toast;

final class Audio267407_TrackInfoFailedRunnable implements Runnable {
  final Audio267407 activity;

  Audio267407_TrackInfoFailedRunnable(Audio267407 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
      this.activity.removeDialog(Audio267407.DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
