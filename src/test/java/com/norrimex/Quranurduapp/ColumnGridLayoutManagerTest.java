/*
 * Checks that ColumnGridLayoutManager, created with two columns, changes its span count to match
 * the tile width only on screens with the "large" qualifier. The helper lays out a list four tiles
 * wide in a fresh Robolectric activity and returns the span count that results. One test expects
 * four columns on a large screen, and the other expects the two columns it was given on any other
 * screen.
 */
package com.norrimex.Quranurduapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Lays out a list four tiles of the intended width wide, starting from two columns, and
     * attaches it to the window again.
     */
    private static int spanCountOfListFourTilesWide() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The tile width is half the spacer dimension, so a 200 px spacer gives 100 px tiles and a
        // 400 px wide list.
        int tileWidth = activity.getResources().getDimensionPixelSize(R.dimen.measuring_spacer_width) / 2;
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(list, new FrameLayout.LayoutParams(4 * tileWidth, 300));
        activity.setContentView(root);
        // Idling the main looper runs the pending layout pass, so the list has been measured at
        // its final width before it is detached.
        shadowOf(Looper.getMainLooper()).idle();
        root.removeView(list);
        root.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenGrowsSpanCountToKeepTileWidth() {
        // Here the list is four tiles wide, so the span count grows from 2 to 4.
        assertEquals(4, spanCountOfListFourTilesWide());
    }

    @Test
    public void otherScreensKeepSpanCount() {
        // Without the qualifier, the span count passed to the constructor stays the same.
        assertEquals(2, spanCountOfListFourTilesWide());
    }
}
