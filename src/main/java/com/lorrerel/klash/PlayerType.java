package com.lorrerel.klash;

/**
 * How a remote track is played: STREAM plays it from its address while it arrives; DOWNLOAD
 * fetches the whole file into the cache first and plays the local copy. The ordinal is the
 * value of the "com.lorrerel.klash.extra.PLAYER_TYPE" extra (0 is STREAM).
 */
public enum PlayerType
{
    STREAM,
    DOWNLOAD
}
