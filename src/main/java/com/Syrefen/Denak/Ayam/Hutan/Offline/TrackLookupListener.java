package com.Syrefen.Denak.Ayam.Hutan.Offline;

/**
 * Forwards one item's lookup result and lookup errors to the owner.
 */
final class TrackLookupListener implements TransferHelper.LoadCallback {
	final Audio267406 owner;
	final AudioItem item;

	TrackLookupListener(Audio267406 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(LookupResult result) {
		owner.showTrackInfoLater(item, result);
	}

	@Override
	public final void onError(String rawHtml, int code) {
		// Only a refused request and a page without statistics store the HTML. Every other code
		// leaves lastBadHtml unchanged.
		switch(code) {
			case CacheLookupTask.ERROR_REFUSED:
			case CacheLookupTask.ERROR_NOT_STATISTICS:
				// Keep the HTML that could not be used
				owner.lastBadHtml = rawHtml;
				break;
			default:
				break;
		}
	}

}
