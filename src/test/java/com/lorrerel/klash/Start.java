/*
 * Opens one Activity through Host, chosen by the screen system property, prints the visible text
 * and ids of its window's view tree, then lays the window out at 480x800 and saves it as a PNG
 * under target/. print walks the tree depth-first, adding one space of indent per level.
 */
package com.lorrerel.klash;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: runs the app under Robolectric, the host here (with the stand-in server of
 * stubs/). Opens the home screen, or the screen named by -Dscreen=AudioNNNNNN, takes it to resumed, prints what a user would see and
 * writes a screenshot of the window to target/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    public void start() throws Exception
    {
        String screen = System.getProperty("screen", "");
        // An empty value, or one starting with $, counts as unset.
        if (screen.isEmpty() || screen.startsWith("$"))
        {
            screen = "HomeActivity";
        }
        // Throws ClassNotFoundException for an unknown name and ClassCastException if the class is
        // not an Activity.
        Class<? extends Activity> type = Class.forName("com.lorrerel.klash." + screen).asSubclass(Activity.class);
        Activity activity = new Host().open(type).get();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screen + ": " + activity.getTitle());
        print(root, "");
        // Fixed EXACTLY specs size the window to match the 480x800 bitmap, so the drawing fills it
        // whatever the host's own display size is.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/" + screen + ".png");
    }

    private static void print(View view, String indent)
    {
        // A hidden or gone view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // Views without a positive id, such as NO_ID (-1), have no resource entry name to look up.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        // Non-empty text wins over the id; containers never print a line for themselves, only
        // their children do.
        if (view instanceof TextView && ((TextView)view).getText().length() > 0)
        {
            System.out.println(indent + "\"" + ((TextView)view).getText() + "\"");
        }
        else if (id != null && !(view instanceof ViewGroup))
        {
            System.out.println(indent + "[" + id + "]");
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                print(((ViewGroup)view).getChildAt(i), indent + " ");
            }
        }
    }
}
