/*
 * Starts the launcher screen, on the host AppTest arranges, and checks the notes tab shows its
 * empty view instead of the list.
 */
package com.raldatro.notes;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

public class TabbedActivityTest extends AppTest {

    @Test
    public void launcherShowsTheNotesTabWithItsEmptyView() {
        // launch calls setup, so the screen is created, started and resumed before its views are
        // read.
        TabbedActivity activity = launch(TabbedActivity.class);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.listView).getVisibility());
    }
}
