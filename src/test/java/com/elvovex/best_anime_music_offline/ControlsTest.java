/*
 * Robolectric tests for three custom controls: SlidingPanel's duration attribute,
 * ColumnGridLayoutManager's column count on tablet and phone screens, and
 * CustomCheckboxPreference's title wrapping. The grid tests lay out a RecyclerView of fixed width
 * in a real activity and read the span count after the main looper has run the layout pass. The
 * panel test reads a private field by reflection.
 */
package com.elvovex.best_anime_music_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    private static int durationOf(SlidingPanel panel) throws Exception {
        // duration is private with no getter, so reflection reads it, and renaming the field
        // breaks this test.
        Field field = SlidingPanel.class.getDeclaredField("duration");
        field.setAccessible(true);
        return field.getInt(panel);
    }

    @Test
    public void slidingPanelReadsItsDurationOrKeepsTheDefault() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An attribute of 750 is taken as given; with no attribute the panel keeps its default of
        // 300.
        AttributeSet withDuration = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "750").build();
        assertEquals(750, durationOf(new SlidingPanel(context, withDuration)));
        AttributeSet without = Robolectric.buildAttributeSet().build();
        assertEquals(300, durationOf(new SlidingPanel(context, without)));
    }

    /** Lays out a RecyclerView 2000 px wide with the manager attached before the layout pass. */
    private static RecyclerView gridAfterLayout() {
        // setup takes the activity through create, start and resume so that its content view gets
        // laid out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(2000, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        // Idling the main looper runs the pending measure and layout; the width check proves the
        // 2000 px parameter took effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, recyclerView.getWidth());
        return recyclerView;
    }

    private static int spanCount(RecyclerView grid) {
        return ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    /**
     * mdpi makes one dp one pixel, so the sizes in the qualifier are also the pixel sizes used
     * below.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1200dp-h800dp-mdpi")
    public void columnGridOnATabletPicksTheColumnsClosestToThePreferredWidth() {
        // Screen 1200 px and base 2 prefer 600 px columns: 3 columns of 666 px are the closest.
        RecyclerView grid = gridAfterLayout();
        assertEquals(3, spanCount(grid));
        // Attached again, as when its page is recreated, the grid still starts from base 2.
        ViewGroup frame = (ViewGroup) grid.getParent();
        frame.removeView(grid);
        frame.addView(grid, new FrameLayout.LayoutParams(2000, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        // An equal count after re-attaching shows the earlier change did not compound.
        assertEquals(3, spanCount(grid));
    }

    /**
     * sw400dp is a small screen, where the base count of 2 is kept even at a width of 2000 px.
     */
    @Test
    @Config(qualifiers = "sw400dp-w400dp-h700dp-mdpi")
    public void columnGridOnAPhoneKeepsTheBaseCount() {
        assertEquals(2, spanCount(gridAfterLayout()));
    }

    @Test
    public void customCheckboxPreferenceLetsItsTitleWrap() {
        // The preference theme overlay supplies the attributes the preference layout needs in
        // order to inflate.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A long title that needs more than one line");
        // Inflated against a parent without attaching it, so the root gets layout params from the
        // frame.
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), new FrameLayout(context), false);
        TextView title = view.findViewById(android.R.id.title);
        // Before binding, the layout limits the title to one line; onBindViewHolder must lift that
        // limit.
        assertEquals(1, title.getMaxLines());
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertNotEquals(1, title.getMaxLines());
    }
}
