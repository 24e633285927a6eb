/*
 * A parcelable value holder whose TrackType decides how it is played and cached; identity comes
 * from isSameItem, which compares uri, type and title rather than object references.
 */
package com.mivorio.dev897117.app1034306;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset (uri relative to the playlist folder), a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, written in the screens' *_track_types arrays as "asset", "file", "stream" or "playlist"
     * (any case). A "playlist" entry is a remote M3U list that the PlaylistManager expands into its tracks.
     */
    public enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        public static TrackType parse(String s) {
            // Trims and upper-cases with Locale.US so the text parses the same in every locale (in
            // Turkish, i would become a dotted İ and playlist would fail); an unknown word throws
            // IllegalArgumentException.
            return valueOf(s.trim().toUpperCase(Locale.US));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == PLAYLIST;
        }
    }

    /**
     * Its uri is null, so isSameItem is false for it even against itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** The shared "no item" placeholder; it is the same as no row. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // False when a is null, even if b is also null.
        return a != null && a.isSameItem(b);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file that can be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /** The uri is a URL, worth showing when the track is shared. */
    public boolean isRemote() {
        // Anything but an asset counts, so files, streams and playlists with a uri are remote.
        return uri != null && !isAsset();
    }

    public boolean isSameItem(AudioItem o) {
        // Two null titles match; a null uri never matches.
        return o != null && uri != null && uri.equals(o.uri) && type == o.type
                && (title == null ? o.title == null : title.equals(o.title));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields go out in a fixed order that createFromParcel must read back in the same order;
        // the type travels as its constant name.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill title, description
            // and uri in the written order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
