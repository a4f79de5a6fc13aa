/*
 * TrackInfoCallback for one item of the Audio267407 screen. The item supplies the title and
 * description, and the lookup result supplies artist, album and year.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

/**
 * Fills the activity's track info fields from info and item, then replaces the getting track info
 * dialog with the track info dialog.
 */
final class Audio267407_TrackInfoCallback implements TrackInfoCallback {
  final Audio267407 activity;
  final AudioItem item;

  Audio267407_TrackInfoCallback(Audio267407 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.activity.removeDialog(Audio267407.DIALOG_GETTING_TRACK_INFO);
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result blanks the three tag fields rather than keeping the values from the previous
    // track.
    if(info != null) {
        this.activity.trackInfoArtist = info.artist;
        this.activity.trackInfoAlbum = info.album;
        this.activity.trackInfoYear = info.year;
    } else {
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
    }

    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // trackInfoItem is cleared only after every field has been set, just before the dialog opens.
    this.activity.trackInfoItem = null;
    this.activity.showDialog(Audio267407.DIALOG_TRACK_INFO);

  }
}
