/*
 * Keeps a screen's tracks and which one is playing, and steps through them in list order or in a
 * shuffled order under the repeat rules. PlaylistBuilder fills a new Playlist from parallel string
 * arrays. PlaylistLoader writes a playlist to a private JSON file and reads it back; open() must
 * succeed before load(), because open() records the file name that load() reads. Builder and
 * loader each carry a volatile state that another thread may set to CANCELLED; their loops check
 * it between tracks, stop early and leave that state in place.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, in list order, with the track being played and the play modes.
 */
public class Playlist {

    /**
     * Chooses how advance() and previous() step: SEQUENTIAL walks items by index, SHUFFLE walks
     * the indices held in order.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Only advance() reads this, and only when a track has ended; previous() and a listener's
     * manual next ignore it.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Identity for isSameAs(); a playlist with a null id matches no playlist, not even itself.
     */
    public String id;
    public String title;
    /** The assets folder that asset tracks' uris are relative to; empty for the assets' root. */
    public String folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    /**
     * Package-visible so the loader and builder can fill it directly; order holds positions in
     * this list, and playPosition() rebuilds order only when its length differs from this list's.
     */
    final List<AudioItem> items = new ArrayList<>();
    /**
     * Kept at -1 or a valid index when set: setCurrentIndex() maps anything else to -1, and
     * advance() and previous() only assign indices taken from trackAt().
     */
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
        // Rebuilds order as every index once, then permutes it; with three tracks, [0, 1, 2] may
        // become [2, 0, 1], which is then the play sequence.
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
        // With no tracks there is no play position to step to, and trackAt() on an empty order
        // would fail.
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one leaves currentIndex unchanged and reports true, so the caller plays the same
        // track again; without a valid current track it falls through and steps on.
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track playPosition() is -1, so stepping starts at play position 0.
        int position = playPosition() + 1;
        // Past the end, a track that finished under repeat OFF stops here and leaves currentIndex
        // on the last track; a manual next or ALL_TRACKS wraps to the start. With three tracks in
        // list order and index 2 current, COMPLETED under OFF gives false, and every other case
        // gives index 0.
        if (position == items.size()) {
            if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.OFF)) {
                return false;
            }
            position = 0;
        }
        // Maps the play position back to an item index: under shuffle order [2, 0, 1] with index 0
        // current, position 1 becomes 2, so the track at index 1 plays next.
        currentIndex = trackAt(position);
        return true;
    }

    /** Moves to the track before the current one in play order; the first goes to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // From play position 0, or from no current track (-1 gives -2), the step wraps to the last
        // play position.
        int position = playPosition() - 1;
        currentIndex = trackAt(position < 0 ? items.size() - 1 : position);
        return true;
    }

    /** The current track's place in play order, or -1 when there is no current track. */
    private int playPosition() {
        // In list order a track's play position is its index.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // Rebuilds a missing or outdated order before searching it. This discards any earlier
        // shuffle and keeps the following trackAt() within bounds.
        if (order.size() != items.size()) {
            shuffle();
        }
        // indexOf gives -1 for a currentIndex of -1, the same no-current-track signal as the
        // sequential path.
        return order.indexOf(currentIndex);
    }

    /**
     * Expects 0 to size() - 1; callers run playPosition() first, so under SHUFFLE order then has
     * one entry per track.
     */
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
        // Out-of-range values clear the selection instead of throwing: asking for 5 on a
        // three-track playlist leaves -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Whether this is the current track's index. */
    public boolean isCurrentTrack(int index) {
        // The -1 guard means no index counts as current when nothing is playing, not even -1
        // itself.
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
            // Compares with AudioItem.isSameAs, so when two tracks match, the earlier index is
            // returned.
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    /** The index of the first track with that uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing; otherwise the comparison is exact string equality.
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
        // Checking sizes first keeps the loop's index within other.items.
        if ((other == null) || (other.size() != size())) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) return false;
        }
        return true;
    }

    /** Whether o is this playlist with the same tracks in the same order, on the same track. */
    public boolean matches(Object o) {
        // Ignores title, folder, the play modes and state; only the id, the track list and the
        // current index count.
        return (o instanceof Playlist) && isSameAs((Playlist) o) && hasSameTracks((Playlist) o)
                && (currentIndex == ((Playlist) o).currentIndex);
    }

    /**
     * Whether a screen's arrays name tracks that a playlist manager can expand a playlist from (and
     * save): at least one file, each with its track type.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        // Only the files and types arrays are compared: 4 files with 4 types gives true, while 4
        // files with 3 types, or no files, gives false. The arguments come types first, the
        // reverse of fromResources().
        Resources resources = context.getResources();
        int files = resources.getStringArray(filesId).length;
        return (files > 0) && (resources.getStringArray(typesId).length == files);
    }

    /** Where a playlist's tracks come from: the screens build theirs from their resource arrays. */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Written to the JSON by name and read back with valueOf; a null source is not written and
     * reads back as null.
     */
    public PlaylistSource source;
    /** The class name of the screen that shows this playlist. */
    public String ownerClassName;

    /**
     * Reads and writes a playlist file in the app's private files. The file is JSON (see save); its
     * age is the file's modification time. open() finds the file and its age, load() then reads the
     * playlist, save() writes one. Another thread may set state to CANCELLED while it works.
     */
    public static class PlaylistLoader {

        /** The state of a loader, or of a builder while it expands. */
        public enum LoadState {
            PENDING,
            LOADING,
            SAVING,
            EXPANDING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so that a CANCELLED set by another thread is seen by begin(), end() and the
         * item loop in fromJson().
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was last written, in ms since the epoch; set by open(). */
        public long lastModified;

        /**
         * Null for the no-argument loader, which serves open() and load(); save() serialises this
         * playlist.
         */
        private final Playlist playlist;
        /**
         * Set only by an open() that found the file; load() opens this name, so it needs a
         * successful open() first.
         */
        private String filename;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /** Finds the file and its age; FileNotFoundException when there is no such file. */
        public void open(Context context, String filename) throws IOException {
            // A cancelled loader returns without checking the file and leaves lastModified
            // untouched.
            if (!begin(LoadState.LOADING)) {
                return;
            }
            // Resolves the name inside the app's private files directory, the same place that
            // openFileInput and openFileOutput use.
            File file = context.getFileStreamPath(filename);
            if (!file.isFile()) {
                // The state becomes FAILED before the exception so observers see the outcome; a
                // concurrent cancel still wins, because end() never overwrites CANCELLED.
                end(LoadState.FAILED);
                throw new FileNotFoundException(file.getPath());
            }
            this.filename = filename;
            lastModified = file.lastModified();
            end(LoadState.DONE);
        }

        /** Reads the playlist from the file that open() found; null once cancelled. */
        public Playlist load(Context context) throws IOException {
            if (!begin(LoadState.LOADING)) {
                return null;
            }
            // try-with-resources closes the stream on every path, parse failures included.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Collects the whole file before parsing, since JSONObject needs the complete
                // text.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // Decoded as UTF-8, the charset that save() encodes with.
                Playlist read = fromJson(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
                end(LoadState.DONE);
                // If a cancel arrived during parsing, end() left CANCELLED in place and the
                // possibly partial playlist is dropped in favour of null.
                return isCancelled() ? null : read;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                end(LoadState.FAILED);
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        /**
         * Writes the playlist as a JSON object: id, title, folder, source, shuffleMode, repeatMode,
         * ownerClassName, currentIndex and items, an array of the tracks (uri, title, description,
         * artist, album, year, kind). Enums are written by name; a null value is left out.
         */
        public void save(Context context, String filename) throws IOException {
            // The result of begin() is not checked: a cancelled loader still writes the file, and
            // its state stays CANCELLED.
            begin(LoadState.SAVING);
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                end(LoadState.DONE);
            } catch (IOException | JSONException e) {
                end(LoadState.FAILED);
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        /** Moves to the given state unless cancelled; tells whether it did. */
        private boolean begin(LoadState next) {
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }

        private void end(LoadState result) {
            if (!isCancelled()) {
                state = result;
            }
        }

        /**
         * Every item needs a kind, because its name is read directly; currentIndex is written as
         * it is, -1 included.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("kind", item.kind.name()));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("folder", playlist.folder)
                    .put("source", (playlist.source == null) ? null : playlist.source.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("ownerClassName", playlist.ownerClassName)
                    .put("currentIndex", playlist.currentIndex)
                    .put("items", items);
        }

        /**
         * shuffleMode, repeatMode, items and currentIndex are required, as are each item's uri and
         * kind, and a missing one throws JSONException. The other keys fall back to null, or to
         * empty for folder. The playback state is not stored, so a playlist read back starts
         * Stopped.
         */
        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist read = new Playlist();
            read.id = json.optString("id", null);
            read.title = json.optString("title", null);
            read.folder = json.optString("folder", "");
            read.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
            read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            read.ownerClassName = json.optString("ownerClassName", null);
            JSONArray items = json.getJSONArray("items");
            // Stops between items when cancelled, leaving a partial list that load() then
            // discards.
            for (int i = 0; (i < items.length()) && !isCancelled(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.Kind.valueOf(entry.getString("kind")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                read.items.add(item);
            }
            // Set after the items so that an index beyond a short list becomes -1 instead of
            // pointing past the end.
            read.setCurrentIndex(json.getInt("currentIndex"));
            return read;
        }
    }

    /**
     * Builds a playlist. The playlist managers expand one from a screen's four string arrays, keeping
     * the id, title and settings of the screen's template. Another thread may cancel() it while it
     * expands.
     */
    public static class PlaylistBuilder {
        /**
         * Copied into the playlist by build(); folder is not among these fields, so a built
         * playlist keeps the empty default.
         */
        public String id;
        public String title;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        /**
         * Tracks gathered by expand(); build() copies the references into the new playlist's own
         * list, so later expand() calls leave an already built playlist alone.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Uses the loader's state names; volatile so that cancel() from another thread stops the
         * expand() loop.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks a screen's four string arrays name, as expand() does. */
        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            // Reads the arrays in the order files, titles, descriptions, types.
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /**
         * Adds a track for each file, in order: file i has title i, description i and type i, the
         * name of its AudioItem.Kind. Stops when cancelled.
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A builder cancelled before it starts adds nothing and keeps CANCELLED.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoadState.EXPANDING;
            // Every array must be at least as long as files. A missing entry throws
            // ArrayIndexOutOfBoundsException, and a type that names no Kind throws
            // IllegalArgumentException; either way the state stays EXPANDING.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Kind.valueOf(types[i])));
            }
            // Only an uncancelled run reaches DONE; a cancelled one keeps CANCELLED and whatever
            // tracks it had already added.
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.DONE;
            }
            return this;
        }

        /**
         * Can be called in any state, so a cancelled builder yields a partial playlist; the result
         * has no current track.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.items.addAll(items);
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.EXPANDING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        /**
         * May be called from another thread; expand() notices it between tracks.
         */
        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }
    }
}
