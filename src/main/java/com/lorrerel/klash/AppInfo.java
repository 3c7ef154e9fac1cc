package com.lorrerel.klash;

import android.content.Context;

/**
 * The app's name from its resources: the string resource id of the app label, and the name
 * that such an id gives (used in the "listening to" share text).
 */
public final class AppInfo
{
    private AppInfo()
    {
    }

    /**
     * The string resource id of the app label that the manifest declares (R.string.app_name).
     */
    public static int getAppNameId(Context context)
    {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /**
     * The text of the string resource nameId; an id not yet set (-1 or 0) gives the app's label.
     */
    public static String getAppName(Context context, int nameId)
    {
        if (nameId <= 0)
        {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getString(nameId);
    }
}
