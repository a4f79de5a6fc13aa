/*
 * Handles a track info result: it closes dialog 3, clears the pending lookup, fills the owner's
 * info fields from the item and the result, and shows dialog 2.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

final class TrackInfoReadyCallback implements TrackInfoCallback {

	final Audio267406 owner;
	final AudioItem item;
	
	TrackInfoReadyCallback(Audio267406 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, as in TrackInfoFallback.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.infoScrollY = 0;							
		owner.showingTrackInfo = true;
		owner.pendingTrack = null;
		owner.showDialog(2);
	}

}
