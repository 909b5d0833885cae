/*
 * Robolectric checks of startup: launching the app must reach MainActivity signed in as "demo"
 * with four units listed, and the Application must have set up Mapbox, Fabric, Sentry, analytics
 * and the Google map fragment.
 */
package com.jalberix.wialon_client;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.wialon_client.analytics.AllAnalytics;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.googlemap.GoogleMapFragment;
import com.mapbox.mapboxsdk.Mapbox;

import io.fabric.sdk.android.Fabric;
import io.sentry.Sentry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // Clears what an earlier test left in the session, server and units list, so results do
        // not depend on the order the tests run in.
        TestUtils.reset();
    }

    @Test
    public void startSignsInWithTheActiveAccountAndShowsTheUnits() throws Exception {
        Activity activity = Launcher.startApp();

        assertTrue(activity instanceof MainActivity);
        assertEquals("demo", ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
        // The search is depth first, so the first ListView under the content container is the one
        // counted.
        ListView units = TestUtils.find(activity.findViewById(R.id.content_container), ListView.class);
        assertEquals(4, units.getAdapter().getCount());
    }

    @Test
    public void appSetsUpMapsCrashReportingAndAnalytics() {
        // Robolectric has already created this Application and run its onCreate, so the checks
        // below see its startup work.
        WialonApp app = (WialonApp) RuntimeEnvironment.getApplication();

        assertEquals(app.getString(R.string.mapbox_access_token), Mapbox.getAccessToken());
        assertTrue(Fabric.isInitialized());
        assertTrue(Sentry.isInitialized());
        assertTrue(WialonApp.getAnalytics(app) instanceof AllAnalytics);
        assertEquals(GoogleMapFragment.class, WialonApp.getMapFragmentClass());
        assertTrue(WialonApp.getMapFragment() instanceof GoogleMapFragment);
    }
}
