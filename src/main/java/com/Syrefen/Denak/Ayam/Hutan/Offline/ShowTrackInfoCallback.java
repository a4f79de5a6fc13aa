/*
 * Copies the result of a track-info lookup into its owner's fields, with blank artist, album and
 * year when no info came back. It then clears the pending task and item and replaces dialog 3 with
 * dialog 2.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

final class ShowTrackInfoCallback implements TrackInfoCallback {
	final Audio267409 owner;
	final AudioItem item;
	ShowTrackInfoCallback(Audio267409 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always blank on this path, whatever the lookup returned.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		// The lookup is over, so nothing is pending when the dialog shows.
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
