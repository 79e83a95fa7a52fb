/*
 * A playlist track that is passed between components as a Parcelable, matched by address and
 * title. Artist, album and year are set after construction and travel with the parcel.
 */
package com.mivorio.dev735643.app841983;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. For an asset, uri is a file name inside the playlist's folder.
 */
public final class AudioItem implements Parcelable {
    /**
     * It has a stream type because writeToParcel calls streamType.name(), and an item with a null
     * streamType cannot be parceled.
     */
    private static final AudioItem NONE = new AudioItem(null, null, null, StreamType.FILE);

    /**
     * Any of these may be null, and the parcel keeps nulls as they are.
     */
    public String title, description, uri, artist, album, year;
    public StreamType streamType;

    public AudioItem(String title, String description, String uri, StreamType streamType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.streamType = streamType;
    }

    /** The "no track" item; it matches no other item. */
    public static AudioItem none() {
        return NONE;
    }

    public boolean isAsset() {
        return streamType == StreamType.ASSET;
    }

    /** A track at a remote address, which can be fetched into the download cache. */
    public boolean isPlayable() {
        return !isAsset() && !TextUtils.isEmpty(uri);
    }

    /** Whether the address is worth showing, e.g. in the text shared for the track. */
    public boolean showsUri() {
        return !isAsset();
    }

    public boolean matches(AudioItem other) {
        // Two items match on an equal non-null uri and equal titles, where two null titles count
        // as equal; description and metadata are ignored. For example, the same uri with titles
        // "A" and "a" does not match.
        return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // The same reference, including two nulls, counts as the same track; otherwise matches
        // decides, so none() is the same only as itself.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of this array is the parcel format, and createFromParcel reads by these
        // indexes, so both must change together.
        out.writeStringArray(new String[] {title, description, uri, artist, album, year, streamType.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            // valueOf throws when the stream type name is unknown.
            AudioItem item = new AudioItem(s[0], s[1], s[2], StreamType.valueOf(s[6]));
            item.artist = s[3];
            item.album = s[4];
            item.year = s[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
