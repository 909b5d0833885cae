package com.jalberix.wialon_client;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.wialon_client.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestUtils.reset();
    }

    @Test
    public void startSignsInWithTheActiveAccountAndShowsTheUnits() throws Exception {
        Activity activity = Launcher.startApp();

        assertTrue(activity instanceof MainActivity);
        assertEquals("demo", ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
        ListView units = TestUtils.find(activity.findViewById(R.id.content_container), ListView.class);
        assertEquals(4, units.getAdapter().getCount());
    }
}
