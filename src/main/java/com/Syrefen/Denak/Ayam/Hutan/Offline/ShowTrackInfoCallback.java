package com.Syrefen.Denak.Ayam.Hutan.Offline;

final class ShowTrackInfoCallback implements TrackInfoCallback {
	final Audio267409 owner;
	final AudioItem item;
	ShowTrackInfoCallback(Audio267409 a, AudioItem i) {
		owner = a;
		item = i;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings instead of null.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;

		//Prepare the dialog before showing it
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
