package com.lorrerel.klash;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The offline-copy settings, read from the default SharedPreferences (both on by default).
 * Callers ask without a Context, so the application context is kept here once a screen starts
 * (AndromoActivity.onCreate); until then the defaults apply.
 */
public final class CachePrefs
{
    /**
     * Whether offline copies are kept and used at all.
     */
    public static final String KEY_CACHE_ENABLED = "cache_enabled";
    /**
     * Whether queued downloads are started again without the user asking.
     */
    public static final String KEY_AUTO_DOWNLOAD_ENABLED = "auto_download_enabled";

    private static volatile Context appContext;

    private CachePrefs()
    {
    }

    public static void setContext(Context context)
    {
        appContext = context.getApplicationContext();
    }

    public static boolean isCacheEnabled()
    {
        return read(KEY_CACHE_ENABLED);
    }

    public static boolean isAutoDownloadEnabled()
    {
        return read(KEY_AUTO_DOWNLOAD_ENABLED);
    }

    private static boolean read(String key)
    {
        Context context = appContext;
        if (context == null)
        {
            return true;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
    }
}
