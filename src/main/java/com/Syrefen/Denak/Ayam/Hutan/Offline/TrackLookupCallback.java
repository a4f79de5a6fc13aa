/*
 * Passes a finished lookup for the item to the parent's showTrackInfo, and on error keeps the
 * failed response text in the parent for only two result codes.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

final class TrackLookupCallback implements TransferHelper.LoadCallback {
	private final AudioItem item;
	private final Audio267410 parent;
	
	TrackLookupCallback(Audio267410 parent, AudioItem item) {
		this.parent = parent;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LookupResult result) {
		parent.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, int code) {
		// keep the failed response text for these result codes
		switch(code) {
			case CacheLookupTask.ERROR_REFUSED:
			case CacheLookupTask.ERROR_NOT_STATISTICS:
				parent.lastBadHtml = html;
				break;
			// Any other error code is ignored, and nothing is shown to the user here.
			default:;
		}
	}
}
