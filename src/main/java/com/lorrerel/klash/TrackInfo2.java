package com.lorrerel.klash;

/**
 * A live stream's status as its SHOUTcast server reports it on /7.html: listeners, bitrate,
 * status (1 online, 0 offline) and the song now playing. empty() is the one shared instance that
 * stands for "no status"; screens compare it by reference.
 */
public class TrackInfo2
{
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamTitle;

    public TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners,
                      int uniqueListeners, int bitrate, String streamTitle)
    {
        this.currentListeners = currentListeners;
        this.status           = status;
        this.peakListeners    = peakListeners;
        this.maxListeners     = maxListeners;
        this.uniqueListeners  = uniqueListeners;
        this.bitrate          = bitrate;
        this.streamTitle      = streamTitle != null ? streamTitle : "";
    }

    public static TrackInfo2 empty()
    {
        return EMPTY;
    }

    /**
     * The song now playing, never null ("" when the server names none).
     */
    public String getStreamTitle()
    {
        return streamTitle;
    }
}
