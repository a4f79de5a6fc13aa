package com.Syrefen.Denak.Ayam.Hutan.Offline;

final class Audio267404_TrackLookupCallback
  implements TransferHelper.LoadCallback {
  final Audio267404 audio;
  final AudioItem item;

  Audio267404_TrackLookupCallback(Audio267404 audio, AudioItem audioItem)
  {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void onLoaded(LookupResult result)
  {
    this.audio.displayTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Codes 0, -2 and every other code
    // are ignored.
    switch (code)
    {
    case 0:
    case -2:
    default:
      break;
    case -3:
    case -1:
      this.audio.lastBadHtml = html;
    }
  }
}
