package com.Syrefen.Denak.Ayam.Hutan.Offline;

final class TrackInfoLoadCallback implements TransferHelper.LoadCallback {
	final Audio267409 owner;
	final AudioItem item;
	TrackInfoLoadCallback(Audio267409 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onLoaded(LookupResult result) {
		owner.showTrackInfo(item, result);
	}
	@Override
	public final void onError(String html, int reason) {
		// Only a refused request and a page without statistics keep the returned HTML in
		// lastBadHtml; all other reasons are ignored.
		switch (reason) {
		case CacheLookupTask.ERROR_REFUSED:
		case CacheLookupTask.ERROR_NOT_STATISTICS:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
