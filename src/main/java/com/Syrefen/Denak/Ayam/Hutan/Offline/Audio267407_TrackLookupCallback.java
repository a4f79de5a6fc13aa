/*
 * LoadCallback for a server lookup on one item of the Audio267407 screen. A success goes with that
 * item to showTrackInfo, and a failure never opens a dialog.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

/**
 * Hands a finished load for item to the activity. Codes -3 and -1 keep the returned html in
 * lastHtml, and other codes are ignored.
 */
final class Audio267407_TrackLookupCallback implements TransferHelper.LoadCallback {
  final Audio267407 activity; 
  final AudioItem item;

  Audio267407_TrackLookupCallback(Audio267407 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(LookupResult result) {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int code) {
    // Only the refused and no-statistics codes are named here. Every other code falls to default.
    switch(code) {
    case CacheLookupTask.ERROR_REFUSED:
    case CacheLookupTask.ERROR_NOT_STATISTICS:
        this.activity.lastHtml = html;
        break;
    default:
        break;
      }
  }
}
