/*
 * Receives the tag lookup result for one item and moves the Audio267404 screen from dialog 3 to
 * dialog 2. Title and description always come from the item. Only artist, album and year come from
 * the result, and the server text is always blank.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

final class Audio267404_TrackInfoCallback
  implements TrackInfoCallback {
  final Audio267404 audio;
  final AudioItem item;

  Audio267404_TrackInfoCallback(Audio267404 audio, AudioItem audioItem)
  {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.trackInfoTitle = this.item.title;

    // A null result blanks artist, album and year, so values from an earlier track do not carry
    // over.
    if (trackInfo != null) {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }

    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // Runs only after every track field above has been assigned for this item.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    // pendingItem is cleared last, once every field for the dialog has been set.
    this.audio.pendingItem = null;
    this.audio.showDialog(2);
  }
}
