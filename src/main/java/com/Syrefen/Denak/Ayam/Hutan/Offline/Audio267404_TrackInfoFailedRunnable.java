/*
 * Runnable that closes dialog 3 on the Audio267404 screen and then shows a long toast saying the
 * track info could not be fetched.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.widget.Toast;

final class Audio267404_TrackInfoFailedRunnable
  implements Runnable {
  final Audio267404 audio;

  Audio267404_TrackInfoFailedRunnable(Audio267404 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 3 is removed before the message shows.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
