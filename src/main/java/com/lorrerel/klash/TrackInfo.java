package com.lorrerel.klash;

/**
 * The tags of an asset or a remote file (artist, album, year) as AssetInfoTask and
 * StreamInfoTask read them; a tag the file lacks is an empty string.
 */
public class TrackInfo
{
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year)
    {
        this.artist = artist != null ? artist : "";
        this.album  = album != null ? album : "";
        this.year   = year != null ? year : "";
    }
}
