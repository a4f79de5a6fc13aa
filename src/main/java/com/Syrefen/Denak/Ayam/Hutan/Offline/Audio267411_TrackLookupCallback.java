/*
 * Forwards a finished lookup for one item to the activity's showTrackInfo, and keeps the returned
 * html of certain failures on the activity.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

final class Audio267411_TrackLookupCallback
	implements TransferHelper.LoadCallback
{

	Audio267411_TrackLookupCallback(Audio267411 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	final Audio267411 activity;
	final AudioItem item;

	@Override
	public final void onLoaded(LookupResult result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only a page without statistics and a refused request keep the message as lastBadHtml.
		switch (code)
		{
		// Every other error code is dropped without touching lastBadHtml.
		default:
			return;

		case CacheLookupTask.ERROR_NOT_STATISTICS: 
		case CacheLookupTask.ERROR_REFUSED: 
			activity.lastBadHtml = html;
			break;
		}
	}
}
