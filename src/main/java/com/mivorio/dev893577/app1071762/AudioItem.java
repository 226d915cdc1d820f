/*
 * An immutable track value built through the mutable Builder, compared field by field and passed
 * between components as a Parcelable. Its static helpers decide when two items name one track. Its
 * instance checks decide what a uri allows: sharing it, or downloading it into the audio cache.
 */
package com.mivorio.dev893577.app1071762;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset track's uri is a file name within the playlist's folder in the
 * app's assets; any other track's uri is its URL.
 */
public class AudioItem implements Parcelable {

    /** The names are the ones the track types array holds. */
    public enum TrackType {
        ASSET,
        REMOTE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        /**
         * A builder that is never given a type produces a REMOTE track.
         */
        public TrackType type = TrackType.REMOTE;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }

    private AudioItem(Builder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        type = builder.type;
    }

    /** An item with no uri and no text, which matches no track. */
    public static AudioItem empty() {
        // The result has type REMOTE and a null uri, so hasWebUri, hasShareableUri and isCacheable
        // are all false for it.
        return new Builder().build();
    }

    private boolean hasWebUri() {
        return uri != null &&
            (uri.regionMatches(true, 0, "http://", 0, 7) ||
             uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /** A web address can be shared; an asset's file name means nothing outside the app. */
    public boolean hasShareableUri() {
        return !isAsset() && hasWebUri();
    }

    /** Only a file on the web can be downloaded into the audio cache; a live stream has no end. */
    public boolean isCacheable() {
        // A null or ASSET type fails here, as does LIVE_STREAM.
        return type == TrackType.REMOTE && hasWebUri();
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * The form in which two spellings of one address compare equal (ignoring case): trimmed and
     * without trailing slashes. A null uri gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** Whether the two items are one track: equal, or both with the same normalized uri. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls count as the same track; null and an item never do.
            return a == b;
        }
        return a.equals(b) || (a.uri != null && b.uri != null &&
            normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title) &&
            ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist) &&
            ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal items hash alike.
        return java.util.Arrays.hashCode(
            new Object[] { uri, title, description, artist, album, year, type });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in this order, and createFromParcel must read them back in the same
        // order.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type travels by its name, or as null when it is null.
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.artist = in.readString();
            builder.album = in.readString();
            builder.year = in.readString();
            String typeName = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a constant, so
            // renaming a constant breaks reading an older name.
            builder.type = typeName == null ? null : TrackType.valueOf(typeName);
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
