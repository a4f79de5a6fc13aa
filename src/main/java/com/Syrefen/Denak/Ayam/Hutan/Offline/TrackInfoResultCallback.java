/*
 * Fills the parent's track info fields from a lookup result and shows the track info dialog; title
 * and description always come from the item, and shoutcast is always blank.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

final class TrackInfoResultCallback implements TrackInfoCallback {
	private final AudioItem item;
	private final Audio267410 parent;
	
	TrackInfoResultCallback(Audio267410 parent, AudioItem item) {
		this.parent = parent;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// progress dialog
		parent.removeDialog(3);
		parent.clearTrackInfo();
		parent.trackInfoTitle = item.title;
		// A null info sets artist, album and year to empty strings rather than null.
		if(info!=null) {
			parent.trackInfoArtist = info.artist;
			parent.trackInfoAlbum = info.album;
			parent.trackInfoYear = info.year;
		}
		else{
			parent.trackInfoArtist = "";
			parent.trackInfoAlbum = "";
			parent.trackInfoYear = "";
		}
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = item.description;
		parent.refreshTrackInfo();
		parent.showingTrackInfo = true;
		parent.prepareTrackInfoDialog();
		// track info dialog
		parent.showDialog(2);
	}
}
