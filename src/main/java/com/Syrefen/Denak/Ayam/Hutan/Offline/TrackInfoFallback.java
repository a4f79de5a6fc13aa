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
		owner.cleanupTrackInfo();
		// Sets the same fields as TrackInfoReadyCallback with no track info, but calls
		// setTrackInfoOptions before filling them instead of after.
		owner.setTrackInfoOptions();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoFieldVisibility();							
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}	
}
