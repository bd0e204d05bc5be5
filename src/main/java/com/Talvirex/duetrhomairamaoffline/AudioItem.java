/*
 * A plain parcelable value for one playlist track, with public mutable fields. Source decides
 * whether a track can be downloaded or is a live stream. isSameAs compares tracks by address,
 * title and source only, ignoring description, artist, album and year. Parcelling writes the seven
 * fields in a fixed order that CREATOR reads back in the same order.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset in the playlist's audio folder, a remote file, a live stream
 * or a remote playlist entry not yet expanded. {@code uri} is the asset name or the URL, and also
 * the key of the track in the download cache.
 */
public class AudioItem implements Parcelable {

    /** What kind of track this is; the track data name them by their {@link #type} words. */
    public enum Source {
        ASSET("asset"), REMOTE("remote"), LIVE("live"), PLAYLIST("playlist");

        public final String type;

        Source(String type) {
            this.type = type;
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /** The source for a track type word of the track data; an unknown word is a remote file. */
        public static Source fromType(String type) {
            for (Source source : values()) {
                // Example: " Live " is trimmed and matched ignoring case, giving LIVE; null is
                // treated as an empty word, matches nothing and falls through to REMOTE.
                if (source.type.equalsIgnoreCase(type == null ? "" : type.trim())) return source;
            }
            return REMOTE;
        }
    }

    /**
     * A single shared instance: empty() returns this same object every time, so its public fields
     * are shared by all callers.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A remote file can be downloaded into the cache; a live stream never ends, so it can't. */
    public boolean isCacheable() {
        return source == Source.REMOTE;
    }

    /** Only a web address means something to whoever the share text goes to. */
    public boolean hasShareableUrl() {
        // Only the http and https prefixes count, and case matters, so an asset name never
        // qualifies.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The same track: this item, or one with the same address, title and source. */
    public boolean isSameAs(AudioItem other) {
        return other == this || (other != null && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title) && source == other.source);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; one null and one item never do, whichever side the null is
        // on.
        return a == b || (a != null && a.isSameAs(b));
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
        // The enum's constant name is written, not its type word, and createFromParcel turns it
        // back with valueOf.
        dest.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Source is left null here and filled in after the three metadata strings, because the
            // parcel holds them before the source name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
