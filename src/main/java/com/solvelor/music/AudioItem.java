package com.solvelor.music;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its texts, its file name or URL, and its track type.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types, as written in each screen's R.array.*_track_types.
     */
    public enum TrackType {
        /** A file bundled under the playlist's asset folder. */
        ASSET,
        /** A file on a server, which may be downloaded into the cache. */
        REMOTE,
        /** A live stream. */
        LIVE_STREAM,
        /** A playlist file (.m3u) that the playlist manager expands into the tracks it lists. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type named by a track-types entry; an unknown entry is a remote file. */
        public static TrackType fromName(String name) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description;
    /** The file name under the asset folder, or the URL. */
    public String uri;
    public TrackType type;

    public AudioItem(String title, String uri, String description, TrackType type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /** Whether the item's address is worth adding to a shared text. */
    public boolean isShareableLink() {
        return (type == TrackType.REMOTE || type == TrackType.LIVE_STREAM) && !TextUtils.isEmpty(uri);
    }

    /** Whether both are the same track. */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == second || (first != null && first.isSameAs(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String description = in.readString();
            AudioItem item = new AudioItem(title, in.readString(), description, TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
