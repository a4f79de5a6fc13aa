/*
 * A Runnable that ends a failed track-info request on the activity: it closes dialog 3 and tells
 * the listener with a toast.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.widget.Toast;

final class Audio267411_TrackInfoFailedRunnable
	implements Runnable
{

	Audio267411_TrackInfoFailedRunnable(Audio267411 activity)
	{
		this.activity = activity;
	}

	final Audio267411 activity;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dialog 3 is removed, and a long toast reports the failure.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
