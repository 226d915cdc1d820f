/*
 * Opens HomeActivity, checks that its list has ten entries, and checks that a tap starts the
 * matching screen's activity.
 */
package com.mivorio.dev893577.app1071762;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void startShowsTheTenScreensAndOpensTheTappedOne() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.list);
        assertEquals(10, list.getAdapter().getCount());
        // Entry 5 must be the Gallery226985 screen's title string.
        assertEquals(home.getString(R.string.Gallery226985_activity_title), list.getAdapter().getItem(5));

        // Clicks position 5 with the row view the adapter builds, as a tap would; the started
        // component must be Gallery226985_Content.
        list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.mivorio.dev893577.app1071762.Gallery226985_Content", started.getComponent().getClassName());
    }
}
