/*
 * Checks how AspectRatioImageView sizes itself from a 2:1 drawable under each aspectMode, and how
 * a referenceView with widthRatio caps it. Each view is built from Robolectric attribute sets and
 * measured directly with explicit MeasureSpecs, without a layout pass.
 */
package com.draderen.rihannadailyoffical;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

/**
 * AspectRatioImageView built from its XML attributes, measuring a 200x100 drawable.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * One started activity supplies the Context, and also the window the second test needs.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static AttributeSetBuilder attrs(String mode) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode);
    }

    private AspectRatioImageView view(AttributeSetBuilder attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        // A ShapeDrawable has no size of its own, so the intrinsic 200x100 sets the 2:1 ratio that
        // every expected value derives from.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int[] measure(AspectRatioImageView view, int width, int widthMode, int height, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void measuresHeightFromWidthWidthFromHeightOrBoth() {
        // 300 wide at 2:1 gives 300 / 2 = 150 high.
        assertEquals(150, measure(view(attrs("heightFromWidth")), 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST)[1]);
        // 120 high at 2:1 gives 120 * 2 = 240 wide.
        assertEquals(240, measure(view(attrs("widthFromHeight")), 1000, MeasureSpec.AT_MOST, 120, MeasureSpec.EXACTLY)[0]);
        // Both modes within 400x300: 400 wide needs 200 high, which fits under 300, so the result
        // is 400x200.
        int[] both = measure(view(attrs("heightFromWidth|widthFromHeight")), 400, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST);
        assertEquals(400, both[0]);
        assertEquals(200, both[1]);
    }

    @Test
    public void referenceViewBoundsTheSizeByItsRatio() {
        // The ID sits on the parent's parent, so the search has to walk past the immediate parent.
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(android.R.id.content);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(activity);
        reference.addView(parent);
        AspectRatioImageView view = view(attrs("heightFromWidth")
                .addAttribute(R.attr.referenceView, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5"));
        parent.addView(view);

        // The height follows the width bound of 400 * 0.5, not the 300 offered.
        assertEquals(100, measure(view, 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST)[1]);

        // In a window where no ancestor has the ID, the search ends at the root and nothing bounds.
        AspectRatioImageView unbound = view(attrs("heightFromWidth")
                .addAttribute(R.attr.referenceView, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.5"));
        // The view becomes the content itself, so the upward search runs through a real window
        // hierarchy.
        activity.setContentView(unbound);
        // With nothing bounding it, the plain 2:1 rule gives 300 / 2 = 150.
        assertEquals(150, measure(unbound, 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST)[1]);
    }
}
