package com.lorrerel.klash;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which cannot be had here: it shows no ads. A screen's ad slot is
 * left empty and collapsed, and each request is only logged.
 */
public final class AdManager
{
    private static final String TAG = "AdManager";

    private AdManager()
    {
    }

    /**
     * Would load an ad into the screen's ad container; the stand-in empties and collapses it.
     */
    public static void loadInto(Activity activity, LinearLayout container)
    {
        if (container != null)
        {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
        Log.d(TAG, "no ad service: nothing loaded for " + activity.getClass().getSimpleName());
    }

    /**
     * Would refresh the ads when a screen comes back to the front.
     */
    public static void refresh()
    {
        Log.d(TAG, "no ad service: nothing to refresh");
    }
}
