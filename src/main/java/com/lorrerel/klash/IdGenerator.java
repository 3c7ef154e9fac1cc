package com.lorrerel.klash;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out fresh request codes for PendingIntents, so that two otherwise equal intents never
 * share one. The sequence starts from the clock, so codes from an earlier run of the process are
 * not handed out again at once.
 */
public final class IdGenerator
{
    private static final AtomicInteger nextId =
        new AtomicInteger((int)((System.currentTimeMillis() / 1000) & 0x3fffffff));

    private IdGenerator()
    {
    }

    /**
     * Returns a positive code that no earlier call in this process returned.
     */
    public static int next()
    {
        return nextId.getAndIncrement() & Integer.MAX_VALUE;
    }
}
