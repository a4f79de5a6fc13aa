package com.Syrefen.Denak.Ayam.Hutan.Offline;

import java.util.ArrayList;
import java.util.Collections;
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

    /** Why the playlist moves on: the listener asked for the next track, or the track ended. */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /** The service's playback state while it holds this playlist; the screens save its name. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /** The play order under SHUFFLE: indices into items, made by shuffle(). */
    private final List<Integer> order = new ArrayList<>();

    /** Puts the tracks in a new random play order, followed while the shuffle mode is SHUFFLE. */
    public void shuffle() {
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
    }

    /**
     * Moves to the next track in play order. A track that ends is played again under ONE_TRACK,
     * and the last one ends the playlist unless the repeat mode is ALL_TRACKS; the listener's own
     * next wraps around. Returns false, leaving the current track, when there is no next track.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        int position = playPosition() + 1;
        if (position == items.size()) {
            if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.OFF)) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Moves to the track before the current one in play order; the first goes to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = playPosition() - 1;
        currentIndex = trackAt(position < 0 ? items.size() - 1 : position);
        return true;
    }

    /** The current track's place in play order, or -1 when there is no current track. */
    private int playPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        if (order.size() != items.size()) {
            shuffle();
        }
        return order.indexOf(currentIndex);
    }

    private int trackAt(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order.get(position) : position;
    }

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
}
