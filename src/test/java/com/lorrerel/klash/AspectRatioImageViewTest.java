/*
 * Checks AspectRatioImageView's measuring against a 200x100 drawable, so every expected size keeps
 * a 2:1 ratio. The three cases fit within both bounds, within an exact width, and within a cap
 * taken from an ancestor found by id. Each case builds its view from attributes given as an
 * AttributeSet, then measures it and compares the measured sides.
 */
package com.lorrerel.klash;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    /**
     * One activity set up through Robolectric gives every view in the test its context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void sizesFromTheDrawablesRatioCappedByTheReferenceAncestor()
    {
        // Both sides: a 200x100 drawable in 400x300 bounds fills the width.
        AspectRatioImageView both = view(Robolectric.buildAttributeSet()
            .addAttribute(R.attr.adjustFlags, "3").build());
        // 400x300 is offered as AT_MOST. A width of 400 needs a height of 200, which fits under
        // 300, so the width is the side that binds.
        assertMeasured(both, 400, 200);

        // Width only: an exact width of 300 stays and the height follows it.
        AspectRatioImageView width = view(Robolectric.buildAttributeSet()
            .addAttribute(R.attr.adjustFlags, "1").build());
        width.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        // An ancestor 300px wide with widthRatio 0.5 caps the width at 150.
        AspectRatioImageView capped = view(Robolectric.buildAttributeSet()
            .addAttribute(R.attr.adjustFlags, "3")
            .addAttribute(R.attr.widthRatio, "0.5")
            .addAttribute(R.attr.referenceView, "@id/screens").build());
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.screens);
        FrameLayout inner = new FrameLayout(activity);
        reference.addView(inner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        inner.addView(capped);
        // The reference is only given layout params and is never measured or laid out. 300 x 0.5
        // gives 150 wide, and the 2:1 ratio makes that 75 high.
        reference.setLayoutParams(new ViewGroup.LayoutParams(300, 1000));
        assertMeasured(capped, 150, 75);
    }

    private AspectRatioImageView view(AttributeSet attrs)
    {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // The intrinsic 200x100 size sets the 2:1 ratio that every expected size in the test is
        // checked against.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void assertMeasured(AspectRatioImageView view, int width, int height)
    {
        // Offers at most 400x300, so the view may come out smaller than these bounds but not
        // larger.
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }
}
