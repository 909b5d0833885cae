/*
 * Robolectric tests for the settings screen and for where its values end up: the user's custom
 * properties on the server, LocalSettings, the map and the window flags. start() stores a GCM id
 * so no registration runs, then opens the app; row() switches screens through the side menu, where
 * row 3 is settings, 1 the map and 0 the units list. Leaving settings or sending the app to the
 * background saves the changes. relogin() then checks what was saved through props() and hasApp().
 */
package com.jalberix.wialon_client;

import android.app.*;
import android.media.MediaPlayer;
import android.widget.*;

import com.google.android.gms.maps.GoogleMap;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.googlemap.GoogleMapFragment;
import com.jalberix.wialon_client.utils.*;
import com.wialon.core.Session;
import com.wialon.remote.WialonServer;
import com.wialon.remote.handlers.ResponseHandler;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Application app = RuntimeEnvironment.getApplication();
    MainActivity a;
    /**
     * Shadow of the last MediaPlayer created, captured by the listener so the sound preview can be
     * checked.
     */
    ShadowMediaPlayer played;

    @Before
    public void setUp() {
        TestUtils.reset();
    }

    void start(String regId) throws Exception {
        // a stored GCM id: no registration runs
        app.getSharedPreferences("gcm_preferences_key", 0).edit().putString("property_reg_id", regId)
                .putInt("property_app_version", BuildConfig.VERSION_CODE).commit();
        a = (MainActivity) Launcher.startApp();
    }

    /**
     * Logs out and starts the app again, so the values read afterwards come from the server rather
     * than from screen state.
     */
    void relogin() throws Exception {
        a.logout(null);
        TestUtils.idle(500);
        a = (MainActivity) Launcher.startApp();
    }

    /**
     * Clicks a side-menu row and idles so the screen has switched before the caller reads views.
     */
    void row(int i) {
        ListView menu = (ListView) a.findViewById(R.id.menu_list);
        menu.performItemClick(menu, i, i);
        TestUtils.idle(500);
    }

    /**
     * Clicks a settings row that opens a list dialog and picks the item at that position.
     */
    void pick(int view, int item) {
        a.findViewById(view).performClick();
        TestUtils.idle(100);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        TestUtils.idle(100);
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    Switch sw(int id) {
        return (Switch) a.findViewById(id);
    }

    /**
     * The seven properties in a fixed order, each followed by a space, with "" for an unset one;
     * "3 1 0 0 1 0 1 " means m_ml is "3", m_mt "1", m_un "0", and so on.
     */
    String props() {
        String s = "";
        for (String p : new String[]{"m_ml", "m_mt", "m_un", "m_ui", "m_gu", "m_ge", "m_gia"}) {
            s += Session.getInstance().getCurrUser().getCustomProperty(p, "") + " ";
        }
        return s;
    }

    boolean hasApp(String regId) {
        return PushUtils.getUserApp(Session.getInstance().getCurrUser(), regId) != null;
    }

    @Test
    public void showsTheUsersAndLocalSettings() throws Exception {
        LocalSettings.setZoomControlsVisibility(app, false);
        LocalSettings.setBlockScreenMode(app, 1);
        LocalSettings.setNotificationSound(app, 2);
        start("old-reg-id");
        String[] p = {"m_ml", "x", "m_un", "0", "m_mt", "1", "m_gu", "1", "m_gia", "1"};
        for (int i = 0; i < p.length; i += 2) {
            Session.getInstance().getCurrUser().updateCustomProperty(p[i], p[i + 1], new ResponseHandler());
        }
        row(3);
        assertEquals("WebGIS", text(R.id.map_value));
        // Unit names follow m_un "0", and zoom controls follow the local setting made before
        // start.
        assertFalse(sw(R.id.switch_unit_names).isChecked() || sw(R.id.switch_zoom_visibility).isChecked());
        assertTrue(sw(R.id.switch_unit_icons).isChecked() && sw(R.id.switch_group_units).isChecked()
                && sw(R.id.switch_geofences).isChecked() && sw(R.id.switch_geofences_instead_address).isChecked()
                && sw(R.id.switch_push_notifications).isChecked() && sw(R.id.traffic).isChecked());
        // Traffic is checked from m_mt "1", but the switch and its label are disabled while the
        // layer is WebGIS.
        assertFalse(sw(R.id.traffic).isEnabled() || a.findViewById(R.id.traffic_label).isEnabled());
        // Block mode 1 and sound 2 are shown by name.
        assertEquals("Always on", text(R.id.blockScreenValue));
        assertEquals("Middle tone", text(R.id.soundValue));
    }

    @Test
    public void changesLayerModeSoundAndWarnsOfThisDevice() throws Exception {
        start("reg-1");
        // A second app record, for reg-0, so switching push notifications triggers the same-apps
        // warning.
        PushUtils.addPushAppToWialonUser(a, "reg-0");
        row(3);
        pick(R.id.map_layout, 3);
        assertEquals("Google Hybrid", text(R.id.map_value));
        assertTrue(sw(R.id.traffic).isEnabled());
        pick(R.id.blockScreenLayout, 1);
        assertEquals("Always on", text(R.id.blockScreenValue));
        assertEquals(1, LocalSettings.getBlockScreenMode(app));
        // Mode 1 sets window flag 128, the keep-screen-on flag of WindowManager.LayoutParams.
        assertEquals(128, a.getWindow().getAttributes().flags & 128);
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer mp, ShadowMediaPlayer s) {
                played = s;
            }
        });
        // raw sounds have no media info here
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource d) {
                return new ShadowMediaPlayer.MediaInfo();
            }
        });
        // Picking a sound plays it at once and stores it locally as 2.
        pick(R.id.soundItemContainer, 2);
        assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());
        assertEquals(2, LocalSettings.getNotificationSound(app));
        assertEquals("Middle tone", text(R.id.soundValue));
        sw(R.id.switch_push_notifications).performClick();
        TestUtils.idle(100);
        assertTrue(TestUtils.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                .contains(a.getString(R.string.same_remote_apps_warning)));
    }

    @Test
    public void leavingSavesAndTheMapFollows() throws Exception {
        start("reg-1");
        row(3);
        pick(R.id.map_layout, 3);
        for (int id : new int[]{R.id.traffic, R.id.switch_unit_names, R.id.switch_unit_icons, R.id.switch_group_units,
                R.id.switch_geofences, R.id.switch_geofences_instead_address, R.id.switch_push_notifications,
                R.id.switch_zoom_visibility}) {
            // Flips each of the eight switches once, from whatever state the screen showed.
            sw(id).performClick();
        }
        // Leaving settings saves; the units list now shows a geofence name.
        row(0);
        // a geofence name now, not the cached address
        assertTrue(TestUtils.texts(a.findViewById(R.id.content_container)).contains("Downtown"));
        row(1);
        GoogleMap map = ((GoogleMapFragment) a.getFragmentManager()
                .findFragmentByTag(GoogleMapFragment.class.getName())).getMap();
        assertTrue(map.getMapType() == GoogleMap.MAP_TYPE_HYBRID && map.isTrafficEnabled()
                && !map.getUiSettings().isZoomControlsEnabled());
        assertNull(map.getMarkers().get(0).getTitle());
        // The first marker has alpha 0 and there are no circles, so the sum is 0.
        assertEquals(0, map.getMarkers().get(0).getAlpha() + map.getCircles().size(), 0);
        relogin();
        // After re-login the saved values read back, and the user has an app record for reg-1.
        assertEquals("3 1 0 0 1 0 1 ", props());
        assertTrue(hasApp("reg-1"));
        row(3);
        assertEquals("Google Hybrid", text(R.id.map_value));
        assertTrue(sw(R.id.switch_push_notifications).isChecked() && sw(R.id.switch_group_units).isChecked());
        assertFalse(sw(R.id.switch_zoom_visibility).isChecked());
        sw(R.id.switch_push_notifications).performClick();
        row(0);
        // Turning push notifications off and leaving removes this device's record.
        assertFalse(hasApp("reg-1"));
        // saved when the app goes to the background, then set back
        row(3);
        sw(R.id.switch_geofences).performClick();
        ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(a), "controller")).pause().stop().restart().start().resume();
        sw(R.id.switch_geofences).performClick();
        row(0);
        // m_ge is back to "0", so the save on leaving was sent after the one made in the
        // background.
        assertEquals("0", Session.getInstance().getCurrUser().getCustomProperty("m_ge", ""));
    }

    @Test
    public void sendsOnlyChangesAndTrafficOnlyAtLayers2To4() throws Exception {
        start("old-reg-id");
        PushUtils.addPushAppToWialonUser(a, "reg-0");
        // changed by another device
        WialonServer.getInstance().call("setCustomProperty", Session.getInstance().getId(), new Object[]{"m_un", "0"});
        row(3);
        sw(R.id.switch_push_notifications).performClick();
        sw(R.id.switch_push_notifications).performClick();
        TestUtils.idle(100);
        // Two flips bring push back to where it started, so nothing is sent and no warning dialog
        // is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        sw(R.id.switch_zoom_visibility).performClick();
        pick(R.id.map_layout, 2);
        boolean on = sw(R.id.traffic).isEnabled();
        pick(R.id.map_layout, 4);
        on &= sw(R.id.traffic).isEnabled();
        pick(R.id.map_layout, 1);
        // Traffic is enabled at layers 2 and 4 and disabled at layer 1.
        assertTrue(on && !sw(R.id.traffic).isEnabled());
        // the map opened next shows the zoom setting just made
        row(1);
        assertFalse(((GoogleMapFragment) a.getFragmentManager().findFragmentByTag(GoogleMapFragment.class.getName()))
                .getMap().getUiSettings().isZoomControlsEnabled());
        row(3);
        sw(R.id.switch_geofences_instead_address).performClick();
        row(0);
        relogin();
        // m_un still reads "0" as the other device set it, so unchanged switches aren't written
        // back; the old-reg-id record remains.
        assertEquals("1 0 0 1 0 1 1 ", props());
        assertTrue(hasApp("old-reg-id"));
    }
}
