package com.Syrefen.Denak.Ayam.Hutan.Offline;

// Referenced classes of package com.Syrefen.Denak.Ayam.Hutan.Offline:
//            Audio267411, AudioItem

final class Audio267411_ShowTrackWithoutInfoRunnable
	implements Runnable
{

	Audio267411_ShowTrackWithoutInfoRunnable(Audio267411 audio267411, AudioItem audioitem)
	{
		activity = audio267411;
		audioitem1 = audioitem;
	}

	final Audio267411 activity;
	final AudioItem audioitem1;

	@Override
	public final void run()
	{
		// Shows the track info dialog with only the item's title and description, and no fetched
		// details.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = audioitem1.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioitem1.description;
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
