package com.jalberix.wialon_client;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.wialon_client.ui.MainActivity;
import com.wialon.remote.WialonServer;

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
        WialonServer.getInstance().reset();
    }

    @Test
    public void startSignsInWithTheActiveAccountAndShowsTheUnits() throws Exception {
        Activity activity = Launcher.startApp();

        assertTrue(activity instanceof MainActivity);
        assertEquals("demo", ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
        ListView units = (ListView) find(activity.findViewById(R.id.content_container), ListView.class);
        assertEquals(4, units.getAdapter().getCount());
    }

    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
