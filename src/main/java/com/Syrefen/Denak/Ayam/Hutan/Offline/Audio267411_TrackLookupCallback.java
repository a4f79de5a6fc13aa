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
		// Only codes -1 and -3 keep the message as lastBadHtml. Other codes are ignored.
		switch (code)
		{
		default:
			return;

		case -1: 
		case -3: 
			activity.lastBadHtml = html;
			break;
		}
	}
}
