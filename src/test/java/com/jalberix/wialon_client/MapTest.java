/*
 * Robolectric tests that drive the signed-in MainActivity and check what the Google map shows.
 * Each test starts the app in setUp and then reaches the map in one of four ways: the header map
 * button, opening a unit, a notification, or a timeline row. It then reads camera target, padding,
 * markers, circles, tile providers and map type back from the map instance found by tag. Custom
 * user properties are set through prop() before the map is drawn or redrawn, so the next draw
 * reads them. The expected coordinates, names and unit ids come from the data the test server
 * returns.
 */
package com.jalberix.wialon_client;

import android.graphics.Color;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.fragments.googlemap.GoogleMapFragment;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.PushUtils;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wialon.core.Session;
import com.wialon.remote.WialonServer;
import com.wialon.remote.handlers.ResponseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * The activity started in setUp; every helper and test reaches views, fragments and map calls
     * through it.
     */
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        TestUtils.reset();
        a = (MainActivity) Launcher.startApp();
    }

    /**
     * Looks the map fragment up by its class name as tag, so a test that switches screens must
     * call this again to get the map that is shown now.
     */
    GoogleMap map() {
        return ((GoogleMapFragment) a.getFragmentManager()
                .findFragmentByTag(GoogleMapFragment.class.getName())).getMap();
    }

    /**
     * Clicks a list row through the Robolectric shadow, then idles so the fragment switch the
     * click starts has run before the caller asserts.
     */
    void click(int listId, int pos) {
        shadowOf((ListView) a.findViewById(listId)).performItemClick(pos);
        TestUtils.idle(500);
    }

    /**
     * Writes a custom property of the session's current user; tests call it before the map is
     * drawn or redrawn so the new value is picked up.
     */
    void prop(String name, String value) {
        Session.getInstance().getCurrUser().updateCustomProperty(name, value, new ResponseHandler());
    }

    // as a tap in the units list does
    void openUnit(long id) {
        a.switchToUnitAtMapAndSecondaryMenu(id, BaseHeaderFragment.HeaderType.BACK_TITLE);
        TestUtils.idle(500);
    }

    @Test
    @Config(qualifiers = "w160dp")
    public void headerMapButtonShowsAllUnitsWithClusters() {
        // With m_gu "1" and m_un "0", the map below groups nearby units into one cluster marker
        // and draws unit markers with no title.
        prop("m_gu", "1");
        prop("m_un", "0");
        LocalSettings.setZoomControlsVisibility(a, false);
        // The header's map button is the first Button found in the content container.
        TestUtils.find(a.findViewById(R.id.content_container), android.widget.Button.class).performClick();
        TestUtils.idle(500);
        GoogleMap m = map();
        assertTrue(a.isCenterOnAllUnitsMode());
        // All units are framed, so the camera centre is the middle of the units' extent, not the
        // position of any single unit.
        assertEquals(55.253, m.getCameraPosition().target.longitude, 1e-9);
        assertEquals(2, m.getMarkers().size());
        Marker cluster = m.getMarkers().get(0), van = m.getMarkers().get(1);
        // A cluster's title is its unit count, "2", and its tag lists the ids it holds, 201 then
        // 203; the lone unit 202 stays a separate marker.
        assertEquals("2", cluster.getTitle());
        assertEquals(Arrays.asList(201L, 203L), cluster.getTag());
        assertNull(van.getTitle());
        assertEquals(1, van.getAlpha(), 0);
        // Geofences are drawn as two circles; the layer is satellite and traffic is off with these
        // properties.
        assertEquals(2, m.getCircles().size());
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, m.getMapType());
        assertFalse(m.isTrafficEnabled());
        assertFalse(m.getUiSettings().isZoomControlsEnabled());
        assertTrue(a.findViewById(R.id.content_container).findViewById(R.id.menu_toggle).isShown());

        m.performMarkerClick(cluster);
        TestUtils.idle(100);
        // Tapping the cluster opens a list of its units' names in tag order.
        assertEquals(Arrays.asList("Truck 01", "Bus 03"), TestUtils.texts(a.findViewById(R.id.cluster_list)));
        // clusters follow the zoom
        a.centerOnUnit(201);
        // Centring on unit 201 zooms the camera in, the cluster splits, and there are three
        // markers, one per unit.
        assertEquals(3, m.getMarkers().size());
    }

    @Test
    public void unitAndNotificationAreFollowed() {
        openUnit(201);
        GoogleMap m = map();
        // Opening a unit centres on its last position at zoom 15.
        assertEquals(new LatLng(25.2048, 55.2708), m.getCameraPosition().target);
        assertEquals(15, m.getCameraPosition().zoom, 0);
        int header = a.getHeaderContainerHeight();
        assertTrue(header > 0);
        // Padding reads as {left, top, right, bottom}; the top value is the header height so the
        // marker isn't hidden under the header.
        assertEquals(header, m.getPadding()[1]);
        assertFalse(a.isCenterOnAllUnitsMode());

        // Custom padding is applied as given: 1, 2, 3, 4 come back in the same order.
        a.setMapCenterWithCustomPadding(25, 55, 1, 2, 3, 4);
        assertArrayEquals(new int[]{1, 2, 3, 4}, m.getPadding());
        a.setMapCenter(24, 54);
        assertEquals(new LatLng(24, 54), m.getCameraPosition().target);
        // Marker padding restores the header-height top padding that setMapCenter leaves in place.
        a.setMapCenterWithMarkerPadding(23, 53);
        assertArrayEquals(new int[]{0, header, 0, 0}, m.getPadding());
        assertEquals(new LatLng(23, 53), m.getCameraPosition().target);

        // The row is stored under the current server hash and user 100 for unit 202, with a
        // timestamp in seconds, so the notifications list shows it first.
        NotificationsDbHelper.getInstance(a).insertNotification(PushUtils.getCurrentServerHashCode(),
                100L, 202L, "Stopped", "{}", "{}", "Stop", System.currentTimeMillis() / 1000);
        click(R.id.menu_list, 2);
        click(R.id.notifications_list, 0);
        // Fetched again because the notification path may replace the map fragment.
        m = map();
        assertEquals(new LatLng(25.0805, 55.1403), m.getCameraPosition().target);
        // A notification is centred with zero padding and hides the menu toggle, unlike the unit
        // view.
        assertArrayEquals(new int[4], m.getPadding());
        assertFalse(a.findViewById(R.id.content_container).findViewById(R.id.menu_toggle).isShown());
    }

    @Test
    @Config(qualifiers = "w160dp")
    public void settingsReachTheShownMap() {
        // not a number: WebGIS
        prop("m_ml", "x");
        click(R.id.menu_list, 1);
        GoogleMap m = map();
        // An m_ml value that isn't a number gives a map with no base layer, MAP_TYPE_NONE.
        assertEquals(GoogleMap.MAP_TYPE_NONE, m.getMapType());
        assertEquals(3, m.getMarkers().size());
        assertEquals("Truck 01", m.getMarkers().get(0).getTitle());
        prop("m_mt", "1");
        // WebGIS: the server's tiles alone, kept through redraws
        a.initMapLayer(11);
        assertEquals(GoogleMap.MAP_TYPE_NONE, m.getMapType());
        // The first tile provider builds URLs from the session base URL followed by
        // "/gis_render/".
        assertTrue(((UrlTileProvider) m.getTileProviders().get(0)).getTileUrl(1, 2, 3).toString()
                .startsWith(Session.getInstance().getBaseUrl() + "/gis_render/"));
        a.groupUnitsOnMap(false);
        // Regrouping redraws the units but keeps the single server tile provider in place.
        assertEquals(1, m.getTileProviders().size());
        // Layer 4 is terrain: the server tiles are removed, and traffic turns on because m_mt was
        // set to "1" above.
        a.initMapLayer(4);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, m.getMapType());
        assertTrue(m.getTileProviders().isEmpty());
        assertTrue(m.isTrafficEnabled());
        a.changeUnitNamesVisibilityOnMap(false);
        a.changeUnitIconsVisibilityOnMap(false);
        a.changeGeofencesVisibility(false);
        // With names, icons and geofences all off, every unit marker keeps its place but has no
        // title and alpha 0.
        for (Marker k : m.getMarkers()) {
            assertNull(k.getTitle());
            assertEquals(0, k.getAlpha(), 0);
        }
        assertEquals(0, m.getCircles().size());
        a.groupUnitsOnMap(true);
        // Grouping again merges two of the three units into one cluster, so the map holds two
        // markers.
        assertEquals(2, m.getMarkers().size());
        a.changeGeofencesVisibility(true);
        assertEquals(2, m.getCircles().size());
    }

    @Test
    public void timelineDrawsCheckedEvents() {
        openUnit(201);
        ListView tl = TestUtils.find(a.getSecondaryMenuFragment().getTimeline().getView(), ListView.class);
        // the user's midnight: UTC+4 in the data
        long now = System.currentTimeMillis() / 1000, z = 4 * 3600;
        // Local midnight for UTC+4, as UTC seconds. For example, with now = 100000: (100000 +
        // 14400) / 86400 * 86400 = 86400, minus 14400 gives 72000, which is at or before now.
        long mid = (now + z) / 86400 * 86400 - z;
        int begun = 0;
        // Counts the fixture's events that have started by now; offset 0 always counts, so the
        // list has at least one row for the title check.
        for (long from : new long[]{0, 28800, 31500, 34200}) {
            begun += mid + from <= now ? 1 : 0;
        }
        assertEquals(begun, tl.getCount());
        String title = "Parking " + TimeUtils.formatTime(mid) + " - " + TimeUtils.formatTime(mid + 28800);
        // Row 0 is the parking event from local midnight to eight hours later, labelled with its
        // start and end times.
        assertEquals(title, tl.getItemAtPosition(0));

        ShadowLog.clear();
        shadowOf(tl).performItemClick(0);
        GoogleMap m = map();
        LatLng p = new LatLng(25.0118, 55.0617);
        // Checking the row adds two markers to the three unit markers: one at the event's first
        // point and one carrying the row's title.
        assertEquals(5, m.getMarkers().size());
        assertEquals(p, m.getMarkers().get(0).getPosition());
        float[] hsv = new float[3];
        Color.colorToHSV(0xFFE53935, hsv);
        // Both event markers use the hue of the first colour in the timeline's palette, computed
        // here with Color.colorToHSV.
        assertEquals(hsv[0], m.getMarkers().get(0).getIconHue(), 0);
        assertEquals(title, m.getMarkers().get(1).getTitle());
        assertEquals(hsv[0], m.getMarkers().get(1).getIconHue(), 0);
        assertEquals(p.latitude, m.getCameraPosition().target.latitude, 1e-9);
        // Drawing the event writes exactly one log line under the TimelineFragment tag.
        assertEquals(1, ShadowLog.getLogsForTag("TimelineFragment").size());

        // The bottom toggle hides the drawn event markers and restores them on the second click.
        a.findViewById(R.id.bottom_menu_toggle).performClick();
        assertEquals(3, m.getMarkers().size());
        a.findViewById(R.id.bottom_menu_toggle).performClick();
        assertEquals(5, m.getMarkers().size());
        // Clicking the checked row again unchecks it and removes its two markers.
        shadowOf(tl).performItemClick(0);
        assertEquals(3, m.getMarkers().size());

        shadowOf(tl).performItemClick(0);
        // Going back and reopening the unit drops the drawn event and the row's checked state.
        a.onBackPressed();
        TestUtils.idle(500);
        openUnit(201);
        assertEquals(3, map().getMarkers().size());
        assertEquals(0, tl.getCheckedItemCount());

        shadowOf(tl).performItemClick(0);
        // Switching to all units clears the checked row in the same way.
        a.switchToMapWithAllUnits(null);
        TestUtils.idle(500);
        assertEquals(3, map().getMarkers().size());
        assertEquals(0, tl.getCheckedItemCount());

        // seven rows, each its own colour: unchecking the first leaves the seventh drawn
        JsonArray ev = ((JsonObject) ReflectionHelpers.getField(WialonServer.getInstance(), "data"))
                .getAsJsonArray("units").get(2).getAsJsonObject().getAsJsonArray("events");
        // Appends seven one-point parking events to the third unit record in the server data,
        // which openUnit(203) below then lists.
        for (int i = 0; i < 7; i++) {
            ev.add(JsonParser.parseString("{type:parking,from:" + i + ",to:" + i + ",points:[[25,55]]}"));
        }
        openUnit(203);
        shadowOf(tl).performItemClick(0);
        shadowOf(tl).performItemClick(6);
        shadowOf(tl).performItemClick(0);
        // Rows 0 and 6 are checked, then row 0 is unchecked; only row 6's pair of markers remains,
        // so 3 + 2 = 5.
        assertEquals(5, map().getMarkers().size());
    }

    @Test
    public void logoutClearsTheMap() {
        openUnit(201);
        shadowOf(TestUtils.find(a.getSecondaryMenuFragment().getTimeline().getView(), ListView.class))
                .performItemClick(0);
        GoogleMap m = map();
        // The checked event comes with the unit's two geofence circles.
        assertEquals(2, m.getCircles().size());
        a.logout(null);
        TestUtils.idle(500);
        // Logout removes every marker and circle from the same map instance.
        assertTrue(m.getMarkers().isEmpty());
        assertTrue(m.getCircles().isEmpty());
    }
}
