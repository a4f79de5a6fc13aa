/*
 * Runnable that shows the Audio267404 track info dialog for an item whose tags could not be read.
 * It drops dialog 3 and the lookup references, fills the fields from the item alone and opens
 * dialog 2.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

final class Audio267404_ShowTrackWithoutInfoRunnable
  implements Runnable {
  final Audio267404 audio;
  final AudioItem item;

  Audio267404_ShowTrackWithoutInfoRunnable(Audio267404 audio, AudioItem audioItem)
  {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.pendingItem = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
