/*
 * Closes the progress dialog and shows the track info dialog for an item using only its own title
 * and description, with artist, album, year and shoutcast blanked.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

final class ShowTrackWithoutInfoRunnable implements Runnable {
	private final AudioItem item;
	private final Audio267410 parent;
	
	ShowTrackWithoutInfoRunnable(Audio267410 parent, AudioItem item) {
		this.parent = parent;
		this.item = item;
	}
	
	public final void run() {
		// progress dialog
		parent.removeDialog(3);
		parent.clearTrackInfo();
		parent.prepareTrackInfoDialog();

		parent.trackInfoTitle = item.title;
		parent.trackInfoArtist = "";
		parent.trackInfoAlbum = "";
		parent.trackInfoYear = "";
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = item.description;
		parent.refreshTrackInfo();
		parent.showingTrackInfo = true;
		// track info dialog
		parent.showDialog(2);
	}
}
