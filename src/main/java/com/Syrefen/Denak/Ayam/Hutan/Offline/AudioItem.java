/*
 * Describes a track by its uri, texts and Kind. The Kind decides how AudioService opens the track
 * and whether it can be downloaded, and the uri alone decides whether two items are the same
 * track. Items travel between the service and the screens as parcels.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset bundled with the app, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from. The playlists' track-type arrays hold these names. */
    public enum Kind {
        ASSET,
        REMOTE,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * One shared instance, so empty() returns the same object each time.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Kind.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Kind kind;

    public AudioItem(String uri, String title, String description, Kind kind) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.kind = kind;
    }

    /** The item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Whether both are the same track, or both are null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a == null) ? (b == null) : a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Titles and other texts are ignored: two items with the same uri are the same track, and
        // so are two with null uris.
        return (other != null) && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public boolean isAsset() {
        return kind == Kind.ASSET;
    }

    /** Remote files can be downloaded into the cache; assets are on the device and live streams never end. */
    public boolean isDownloadable() {
        return kind == Kind.REMOTE;
    }

    /** Whether the uri means something to a listener it is shared with: assets are only inside the app. */
    public boolean showsUrl() {
        return !isAsset();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The kind is written as its name, so the reading side must know the same constant names.
        out.writeString(kind.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel wrote them; kind stays null until its
            // name is read last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.kind = Kind.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /** The track's genre, which a share of the track names; null when not known. */
    public String genre;
}
