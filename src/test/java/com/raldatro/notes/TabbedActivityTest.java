package com.raldatro.notes;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabbedActivityTest {

    @Test
    public void launcherShowsTheNotesTabWithItsEmptyView() {
        TabbedActivity activity = Robolectric.buildActivity(TabbedActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.listView).getVisibility());
    }
}
