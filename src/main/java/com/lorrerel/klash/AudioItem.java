package com.lorrerel.klash;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is an asset path relative to the playlist's folder, a remote
 * file's URL, or a live stream's URL; its type tells which. It goes into intents and saved state,
 * so it is Parcelable.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kinds of track the resource arrays name ("asset", "remote", "live"); the expandable
     * kinds ("playlist", "feed") become tracks of these kinds when Playlist.PlaylistBuilder
     * expands them.
     */
    public enum TrackType
    {
        ASSET, REMOTE, LIVE;

        public boolean isLive()
        {
            return this == LIVE;
        }

        /**
         * The kind that a resource array's type string names; null for the expandable kinds and
         * unknown names.
         */
        public static TrackType fromName(String name)
        {
            for (TrackType type : values())
            {
                if (type.name().equalsIgnoreCase(name))
                {
                    return type;
                }
            }
            return null;
        }
    }

    public String    title;
    public String    description;
    public String    artist;
    public String    album;
    public String    year;
    public String    uri;
    public TrackType type = TrackType.REMOTE;

    public AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item with no uri: it is the same track as no other item.
     */
    public static AudioItem empty()
    {
        return new AudioItem(null, null, null, TrackType.REMOTE);
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    /**
     * A remote file, which can be downloaded for offline play; assets and live streams cannot.
     */
    public boolean isCacheable()
    {
        return type == TrackType.REMOTE && uri != null && uri.length() > 0;
    }

    /**
     * True when the uri is a web address worth sharing; an asset's path is not.
     */
    public boolean hasUrl()
    {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Same uri and title; an item without a uri is the same track as none.
     */
    public boolean isSameTrack(AudioItem other)
    {
        return other != null && uri != null && uri.equals(other.uri)
               && (title == null ? other.title == null : title.equals(other.title));
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b)
    {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
