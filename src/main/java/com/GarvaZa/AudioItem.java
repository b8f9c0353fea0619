/*
 * Holds one track's description as plain public fields and moves it between components as a
 * Parcelable. Identity is the data source alone. The track type decides whether a track is
 * streamed, downloaded as a file, or read as an asset.
 */
package com.GarvaZa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it plays from (dataSource), how (trackType) and what it is called.
 */
public class AudioItem implements Parcelable {
    /** How a track's data source is played; the lower-case names are the resource track-type strings. */
    public enum TrackType {
        STREAM, FILE, ASSET, PLAYLIST;

        public boolean isStream() {
            return this == STREAM;
        }

        /** Parses a resource track-type string ("stream", "file", "asset", "playlist"); anything else is FILE. */
        public static TrackType fromString(String value) {
            // Trimmed and matched ignoring case, e.g. " Stream " gives STREAM, while null, "" or
            // "mp3" give FILE.
            if (value != null) {
                String name = value.trim();
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(name)) {
                        return type;
                    }
                }
            }
            return FILE;
        }
    }

    /**
     * Fields start as "" rather than null; only the Parcel constructor can leave them null.
     */
    public String title = "";
    public String album = "";
    public String artist = "";
    public String year = "";
    public String dataSource = "";
    public String description = "";
    public TrackType trackType = TrackType.FILE;

    public AudioItem() {
    }

    public AudioItem(String dataSource, String title, String description, TrackType trackType) {
        // Null arguments become "" or FILE, so a built item never holds null.
        this.dataSource = (dataSource == null) ? "" : dataSource;
        this.title = (title == null) ? "" : title;
        this.description = (description == null) ? "" : description;
        this.trackType = (trackType == null) ? TrackType.FILE : trackType;
    }

    /**
     * Read order must match writeToParcel exactly, since a Parcel carries no field names.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        dataSource = in.readString();
        description = in.readString();
        // A null or unknown name from the parcel becomes FILE.
        trackType = TrackType.fromString(in.readString());
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isStream() {
        return trackType == TrackType.STREAM;
    }

    /** True for a FILE track whose data source is an http(s) URL, so it can be downloaded. */
    public boolean isFile() {
        return trackType == TrackType.FILE && isUrl(dataSource);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isSameItem(AudioItem other) {
        // Only dataSource decides sameness; differing titles or types still count as the same
        // item.
        return other != null && (other == this
                || (dataSource == null ? other.dataSource == null : dataSource.equals(other.dataSource)));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first argument gives false.
        return a != null && a.isSameItem(b);
    }

    static boolean isUrl(String source) {
        if (source == null) {
            return false;
        }
        String lower = source.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public String toString() {
        return "AudioItem[" + trackType + " " + dataSource + " \"" + title + "\"]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(dataSource);
        dest.writeString(description);
        // A null type is written as null, which the reading constructor turns back into FILE.
        dest.writeString(trackType == null ? null : trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
