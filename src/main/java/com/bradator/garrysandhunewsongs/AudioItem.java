/*
 * Parcelable record of one playlist track: its uri, display text, optional tags and a TrackType.
 * The type decides how the player opens the track and whether the track can be downloaded or
 * shared. Two items count as the same by uri alone.
 */
package com.bradator.garrysandhunewsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
    /**
     * Track types as written in the R.array.*_track_types strings: "asset", "remote", "stream"
     * and "podcast" (an RSS 2.0 feed URL that a PlaylistBuilder expands).
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, PODCAST;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        // Returns null for an unknown or empty type; the AudioItem constructor then decides by uri.
        static TrackType fromString(String s) {
            // The names are looked up by ordinal, so this array must stay in the same order as the
            // constants: ASSET, REMOTE, LIVE_STREAM, PODCAST.
            String[] names = {"asset", "remote", "stream", "podcast"};
            for (TrackType t : values()) {
                // Matching ignores case and surrounding spaces, so " Remote " gives REMOTE; a null
                // s matches nothing.
                if (s != null && names[t.ordinal()].equalsIgnoreCase(s.trim())) {
                    return t;
                }
            }
            return null;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.ASSET);

    String uri, title, description, artist, album, year;
    TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        if (type == null) {
            String u = uri == null ? "" : uri.toLowerCase();
            type = u.startsWith("http://") || u.startsWith("https://") ? TrackType.REMOTE : TrackType.ASSET;
        }
        this.type = type;
    }

    // Shared sentinel; its null uri matches no item
    static AudioItem empty() {
        return EMPTY;
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // Items with null uris are never the same, so the EMPTY sentinel matches nothing, not even
        // itself.
        return a != null && b != null && a.uri != null && a.uri.equals(b.uri);
    }

    boolean matches(AudioItem other) {
        return areSame(this, other);
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    // A remote file (not an asset, not a live stream)
    boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    boolean hasShareableUri() {
        return type != TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // Stored by name, last in the order that createFromParcel reads back.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The null type makes the constructor infer one for a moment; the type from the parcel
            // then replaces it, so the stored value wins.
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
