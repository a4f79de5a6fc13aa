/*
 * Runnable that moves the Audio267409 screen from dialog 3 to dialog 2 without any looked-up tags.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

/**
 * Shows the track info dialog using only the item's title and description; every other field is
 * left empty.
 */
final class Audio267409_ShowTrackWithoutInfoRunnable implements Runnable {
	final Audio267409 owner;
	final AudioItem item;
	Audio267409_ShowTrackWithoutInfoRunnable(Audio267409 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		// The task and the pending item are cleared before the fields are written. The scroll
		// offset is reset so the dialog opens at the top.
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
