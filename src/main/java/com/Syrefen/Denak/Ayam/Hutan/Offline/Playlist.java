package com.Syrefen.Denak.Ayam.Hutan.Offline;

import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of one screen, in list order, with the track being played and the play modes.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public String id;
    public String title;
    /** The assets folder that asset tracks' uris are relative to; empty for the assets' root. */
    public String folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /** The track at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The index of the track being played, or -1 when none is. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Whether this is the current track's index. */
    public boolean isCurrentTrack(int index) {
        return (index != -1) && (index == currentIndex);
    }

    /** The uri of the track at index, or null when there is none. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** The index of the first track that is the same as item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    /** The index of the first track with that uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if ((uri != null) && uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    /** Whether other is the same playlist (the same id), in whatever order and state. */
    public boolean isSameAs(Playlist other) {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** Whether other holds the same tracks in the same order. */
    public boolean hasSameTracks(Playlist other) {
        if ((other == null) || (other.size() != size())) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) return false;
        }
        return true;
    }

    /** Whether o is this playlist with the same tracks in the same order. */
    public boolean matches(Object o) {
        return (o instanceof Playlist) && isSameAs((Playlist) o) && hasSameTracks((Playlist) o);
    }
}
