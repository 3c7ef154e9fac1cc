package com.lorrerel.klash;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the default SharedPreferences.
 */
public final class PodcastPreferences
{
    /**
     * Holds the name of a PlayerType constant ("STREAM" or "DOWNLOAD").
     */
    public static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences()
    {
    }

    /**
     * The chosen player type; STREAM when none is set or the stored name is unknown.
     */
    public static PlayerType getPlayerType(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try
        {
            return PlayerType.valueOf(name);
        }
        catch (IllegalArgumentException e)
        {
            return PlayerType.STREAM;
        }
    }
}
