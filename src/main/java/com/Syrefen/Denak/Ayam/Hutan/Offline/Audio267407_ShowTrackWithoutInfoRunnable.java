/*
 * Runnable that opens the Audio267407 track info dialog from an AudioItem alone, in place of the
 * getting-track-info dialog.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

/**
 * Shows the track info dialog with only the item's title and description. The other fields are
 * blanked so nothing from an earlier track remains.
 */
final class Audio267407_ShowTrackWithoutInfoRunnable implements Runnable {
  final Audio267407 activity;
  final AudioItem item;

  Audio267407_ShowTrackWithoutInfoRunnable(Audio267407 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  
  }

  @Override
  public final void run() {
      this.activity.removeDialog(Audio267407.DIALOG_GETTING_TRACK_INFO);
      // Both lookup references are cleared before any field is written.
      this.activity.trackInfoTask = null;
      this.activity.trackInfoItem = null;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // The new dialog opens scrolled to the top, whatever offset an earlier track left behind.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(Audio267407.DIALOG_TRACK_INFO);
      
  }
}
