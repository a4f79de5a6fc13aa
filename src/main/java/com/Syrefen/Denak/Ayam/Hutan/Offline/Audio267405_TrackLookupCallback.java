/*
 * Callback for a server lookup on one item of the Audio267405 screen. A loaded result goes with
 * that item to displayTrackInfo. An error at most records the returned HTML in lastBadHtml and
 * touches no dialog.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

final class Audio267405_TrackLookupCallback
  implements TransferHelper.LoadCallback {
  final Audio267405 audio;
  final AudioItem item;

  Audio267405_TrackLookupCallback(Audio267405 audio, AudioItem audioItem)
  {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void onLoaded(LookupResult result)
  {
    // The item captured at construction is passed along, so the result is shown for the track it
    // was requested for.
    this.audio.displayTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only a refused request and a page without statistics keep the returned HTML in lastBadHtml.
    // Code 0, no page and every other code are ignored.
    switch (code)
    {
    case 0:
    case CacheLookupTask.ERROR_NO_PAGE:
    default:
      break;
    case CacheLookupTask.ERROR_REFUSED:
    case CacheLookupTask.ERROR_NOT_STATISTICS:
      this.audio.lastBadHtml = html;
    }
  }
}
