/*
 * Describes one track or playlist entry: its uri, display text, optional tags and a type. The type
 * decides whether it comes from bundled assets or the network and whether it can be cached. Items
 * move between components as Parcelables. writeToParcel and CREATOR must keep the same field
 * order, with the type last as its enum name.
 */
package com.renriria.rilexingmusicofflinee;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioItem implements Parcelable {
    public enum TrackType {
        ASSET,
        URL,
        STREAM,
        ASSET_PLAYLIST,
        URL_PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * empty() hands out this one shared instance, and its fields are public, so any change to it
     * is seen by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET || type == TrackType.ASSET_PLAYLIST;
    }

    public boolean isRemote() {
        return type == TrackType.URL || type == TrackType.STREAM || type == TrackType.URL_PLAYLIST;
    }

    /**
     * Only plain URL tracks are cacheable; live streams and playlists are not.
     */
    public boolean isCacheable() {
        return type == TrackType.URL;
    }

    /**
     * Two items match when their type and uri are equal and their titles are equal or both null;
     * description and tags are ignored. A null uri never matches, not even against the same
     * object.
     */
    public boolean isSameTrack(AudioItem other) {
        return other != null && type == other.type && uri != null && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    /**
     * Two nulls or the same reference give true; exactly one null gives false.
     */
    public static boolean sameTrack(AudioItem first, AudioItem second) {
        return first == second || (first != null && first.isSameTrack(second));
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
        // type must not be null, because name() throws, and CREATOR's valueOf rejects any name the
        // enum does not know.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(uri, title, description, TrackType.valueOf(in.readString()));
            // The tags are set through fields because the constructor takes no parameters for
            // them.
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
