package com.Syrefen.Denak.Ayam.Hutan.Offline;

// Referenced classes of package com.Syrefen.Denak.Ayam.Hutan.Offline:
//            Audio267411, AudioItem, TrackInfo

final class Audio267411_TrackInfoCallback
	implements com.Syrefen.Denak.Ayam.Hutan.Offline.TrackInfoCallback
{

	Audio267411_TrackInfoCallback(Audio267411 audio267411, AudioItem audioitem)
	{
		activity = audio267411;
		audioitem1 = audioitem;
	}

	final Audio267411 activity;
	final AudioItem audioitem1;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = audioitem1.title;
		// A null trackinfo leaves artist, album and year blank, so only the title and description
		// are shown.
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioitem1.description;
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
