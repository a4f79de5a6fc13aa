/*
 * Receives the result of a track-info lookup for one item and shows it in the activity's dialog 2,
 * closing dialog 3. Artist, album and year come from the info, while the title and description
 * always come from the item.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

final class Audio267411_TrackInfoCallback
	implements TrackInfoCallback
{

	Audio267411_TrackInfoCallback(Audio267411 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	final Audio267411 activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null info leaves artist, album and year blank, so only the title and description
		// are shown.
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path, whatever the info holds.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
