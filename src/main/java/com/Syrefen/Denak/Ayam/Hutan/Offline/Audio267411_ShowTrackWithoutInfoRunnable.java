/*
 * A Runnable bound to one activity and one item: when run, it replaces dialog 3 with dialog 2,
 * filled from the item alone.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

final class Audio267411_ShowTrackWithoutInfoRunnable
	implements Runnable
{

	Audio267411_ShowTrackWithoutInfoRunnable(Audio267411 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	final Audio267411 activity;
	final AudioItem item;

	@Override
	public final void run()
	{
		// Shows the track info dialog with only the item's title and description, and no fetched
		// details.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// refreshTrackInfo comes after every field is set, so it sees the item's title alongside
		// the blanked fields.
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
