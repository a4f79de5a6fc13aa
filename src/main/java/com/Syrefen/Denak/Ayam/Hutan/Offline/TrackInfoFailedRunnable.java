/*
 * Closes the progress dialog and shows the unable_to_get_track_info string as a long toast.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	private final Audio267410 parent;
	
	TrackInfoFailedRunnable(Audio267410 parent) {
		this.parent = parent;
	}
	
	public final void run() {
		// progress dialog
		parent.removeDialog(3);
		Toast.makeText(parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
