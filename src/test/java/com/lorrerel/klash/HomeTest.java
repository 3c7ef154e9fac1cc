/*
 * Checks that the home screen lists one entry per name in ScreenList.SCREENS, labelled with that
 * screen's <name>_activity_title string, and that tapping entry i starts the activity class
 * com.lorrerel.klash.<name>. Each started intent is taken off the shadow's queue right after its
 * own click, so the i-th intent read always belongs to the i-th entry.
 */
package com.lorrerel.klash;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
    @Test
    public void listsTheScreensByTitleAndOpensTheOneTapped()
    {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView)home.findViewById(R.id.screens);
        assertEquals(ScreenList.SCREENS.length, list.getAdapter().getCount());
        for (int i = 0; i < ScreenList.SCREENS.length; i++)
        {
            String title = home.getString(home.getResources().getIdentifier(
                ScreenList.SCREENS[i] + "_activity_title", "string", home.getPackageName()));
            assertEquals(title, list.getAdapter().getItem(i).toString());
            list.performItemClick(null, i, i);
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals("com.lorrerel.klash." + ScreenList.SCREENS[i], started.getComponent().getClassName());
        }
    }
}
