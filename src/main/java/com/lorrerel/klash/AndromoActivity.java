package com.lorrerel.klash;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate lets the screen set its layout (setContentView()) and sets up
 * the action bar: the title, and the up button when the parent screen is reachable. Up opens the
 * first of getParentClassNamesArray() and closes this screen. After the screen's onCreate it
 * hands the screen the toolbar colours once (onToolbarSwatchReady) and then, once the screen is
 * up, asks it once to load its ads (onDelayedAdLoad). Analytics is a stand-in that only logs.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    private static final String TAG = "AndromoActivity";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run()
        {
            if (!isFinishing() && !isDestroyed())
            {
                onDelayedAdLoad();
            }
        }
    };
    /**
     * The action bar's text colour: the app theme (Theme.AppCompat.Light.DarkActionBar) has a
     * dark action bar with white text.
     */
    private static final int TOOLBAR_TEXT_COLOR = Color.WHITE;

    /**
     * The screen's title as its analytics events name it.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * The kind of screen as its analytics events name it (e.g. "Audio").
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Class names of the parent screens (e.g. "com.lorrerel.klash.HomeActivity"); up opens the
     * first.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * True when the status bar takes the toolbar colour; otherwise the theme's colour stays.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * True for a detail screen: up goes back to the screen it came from, not to the parent.
     */
    protected abstract boolean isDetailActivity();

    /**
     * Whether the up button shows and leads to the parent screen.
     */
    protected abstract boolean isParentReachable();

    /**
     * Whether the action bar shows; true unless the screen says otherwise.
     */
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * Gives the screen the toolbar's background and text colours, once after its onCreate.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CachePrefs.setContext(this);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            if (isToolbarEnabled())
            {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassName() != null);
            }
            else
            {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        int backgroundColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        if (getHandleCustomWindowColor())
        {
            getWindow().setStatusBarColor(backgroundColor);
        }
        onToolbarSwatchReady(backgroundColor, TOOLBAR_TEXT_COLOR);
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(TAG, "analytics: " + getActivityTypeForAnalytics() + " screen \"" + getActivityTitleForAnalytics() + "\" shown");
    }

    @Override
    protected void onDestroy()
    {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Called once when the screen is up; a screen loads its ads here after calling super.
     */
    public void onDelayedAdLoad()
    {
        Log.d(TAG, "delayed ad load for \"" + getActivityTitleForAnalytics() + "\"");
    }

    /**
     * Shows the string resource as the action bar's title.
     */
    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu once its items are in the menu; every screen passes
     * its inflater and false.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void navigateUp()
    {
        String parent = getParentClassName();
        if (!isDetailActivity() && parent != null)
        {
            Intent intent = new Intent().setClassName(this, parent);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    private String getParentClassName()
    {
        String[] names = getParentClassNamesArray();
        return names != null && names.length > 0 ? names[0] : null;
    }

    /**
     * Answers the screens' theme check: a feature tied to a theme is there only when that theme
     * is the app's theme, which is the material (AppCompat) one.
     */
    public static class ActivityHelper
    {
        /**
         * The name of the theme that the app runs.
         */
        public static final String APP_THEME = "material";

        public boolean isReachable(Context context, String themeName)
        {
            return APP_THEME.equals(themeName);
        }
    }
}
