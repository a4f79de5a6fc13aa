/*
 * Shows the info dialog from the item alone: it closes dialog 3, clears the pending lookup, fills
 * title and description from the item and blanks the rest, then shows dialog 2.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

final class TrackInfoFallback implements Runnable {
	final Audio267406 owner;
	final AudioItem item;
	
	TrackInfoFallback(Audio267406 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingTrack = null;
		// Sets the same fields as TrackInfoReadyCallback with no track info.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.infoScrollY = 0;							
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}	
}
