/*
 * Runnable tied to one Audio267409 screen. The owner serves both as the host of the dialog and as
 * the Context for the toast.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.widget.Toast;

/**
 * Removes dialog 3, then shows a long toast reporting that track info could not be fetched.
 */
final class Audio267409_TrackInfoFailedRunnable implements Runnable {
	final Audio267409 owner;
	Audio267409_TrackInfoFailedRunnable(Audio267409 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
