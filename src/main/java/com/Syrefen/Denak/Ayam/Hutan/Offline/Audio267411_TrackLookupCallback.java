package com.Syrefen.Denak.Ayam.Hutan.Offline;

// Referenced classes of package com.Syrefen.Denak.Ayam.Hutan.Offline:
//            Audio267411, AudioItem, LookupResult, TransferHelper

final class Audio267411_TrackLookupCallback
	implements com.Syrefen.Denak.Ayam.Hutan.Offline.TransferHelper.LoadCallback
{

	Audio267411_TrackLookupCallback(Audio267411 audio267411, AudioItem audioitem)
	{
		activity = audio267411;
		audioitem1 = audioitem;
	}

	final Audio267411 activity;
	final AudioItem audioitem1;

	@Override
	public final void onLoaded(LookupResult audioresult)
	{
		activity.showTrackInfo(audioitem1, audioresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -1 and -3 keep the message as lastBadHtml. Other codes are ignored.
		switch (i)
		{
		default:
			return;

		case -1: 
		case -3: 
			activity.lastBadHtml = s;
			break;
		}
	}
}
