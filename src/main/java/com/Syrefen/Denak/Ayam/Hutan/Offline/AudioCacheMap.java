/*
 * Keeps one CacheItem per track uri and serves as a CacheStore. Setters make an entry on first
 * use, getters fall back to CacheItem.empty() for unknown keys, and setStatus tells the one
 * registered listener about real state changes. The map travels to and from the cache services as
 * a parcel, whose field order writeToParcel and CREATOR share.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's entries by track uri. It travels as a parcel to AudioCacheSaver, which writes
 * it to the cache index file, and back from AudioCacheLoader. The files themselves are kept in the
 * app's cache directory on the shared storage.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /** Stands for no map at all. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * A LinkedHashMap keeps insertion order, so a parcel round trip lists entries in the order
     * they were first touched.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * At most one listener: setting another replaces it, and null turns notifications off.
     */
    private Listener listener;

    public AudioCacheMap() {
    }

    /** The key's entry, made when it has none yet. */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Getters never add an entry, so hasItem stays false for keys that are only read.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        Context context = AndromoApplication.getAppContext();
        File dir = context.getExternalCacheDir();
        // The path is empty when getExternalCacheDir gives no directory.
        return (dir != null) ? new File(dir, "audio").getPath() : "";
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    @Override
    public void setEntryStatus(String key, int total, CacheItem.CacheState status) {
        // The total is stored before setStatus, so a listener notified there already sees it.
        itemFor(key).total = total;
        setStatus(key, status);
    }

    @Override
    public void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = itemFor(key);
        // Setting the same state again changes nothing and sends no notification.
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    @Override
    public void setPath(String key, String path) {
        itemFor(key).path = path;
    }

    @Override
    public void setDownloaded(String key, boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    @Override
    public String getPath(String key) {
        return getItem(key).path;
    }

    @Override
    public String getTempPath(String key) {
        String path = getPath(key);
        // An empty path gives an empty temp path rather than a bare suffix.
        return path.isEmpty() ? "" : path + FileDownloader.TEMP_SUFFIX;
    }

    /** The file is named after the uri, and keeps the uri's extension so players can tell its type. */
    @Override
    public String generatePath(String key) {
        // The same uri always yields the same name-based UUID, so a track maps to one file across
        // runs.
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        // For a uri ending in song.mp3 the file is the UUID plus .mp3; with no extension it is the
        // UUID alone.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        return new File(getCacheDirPath(), extension.isEmpty() ? name : name + "." + extension).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count comes first, then each entry as key, path, state name, downloaded as 0 or 1,
        // progress and total. CREATOR reads them back in this exact order, so both must change
        // together.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeString(item.state.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.progress);
            out.writeInt(item.total);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // A key repeated in the parcel collapses into one entry, with the later values
            // winning.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.itemFor(in.readString());
                item.path = in.readString();
                // valueOf throws for a state name the enum does not have, which AudioCacheLoader
                // reports as ERROR.
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.progress = in.readInt();
                item.total = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
