package com.lorrerel.klash;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the device can keep offline copies (external storage mounted) and fetch them (a network
 * connected). Callers ask without a Context, so the application context is kept here once a
 * screen starts (setContext); until then the network counts as available.
 */
public final class DeviceState
{
    private static volatile Context appContext;

    private DeviceState()
    {
    }

    public static void setContext(Context context)
    {
        appContext = context.getApplicationContext();
    }

    /**
     * True when external storage, where AudioCacheService keeps its files, is mounted read-write.
     */
    public static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when a network is connected, so that queued downloads can run.
     */
    public static boolean isNetworkAvailable()
    {
        Context context = appContext;
        if (context == null)
        {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
        {
            return true;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
