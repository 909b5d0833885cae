/*
 * Robolectric tests of MainActivity after Launcher.startApp has signed in the data file's first
 * user. They cover the units list, the sliding menu, unit and cluster views over the map, the
 * order of back presses, keep-screen-on modes, session loss, logout, the feedback email and a
 * locale change. Each test reads visible texts through TestUtils.texts and advances the main
 * looper with idle, starting from reset().
 */
package com.jalberix.wialon_client;

import android.accounts.*;
import android.app.*;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;
import android.widget.*;

import com.google.android.gms.maps.model.LatLng;
import com.jalberix.internal.oauth_android.WialonAccountGeneral;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.ui.LoginActivity;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.adapters.TabListAdapter;
import com.jalberix.wialon_client.ui.fragments.*;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment.HeaderType;
import com.jalberix.wialon_client.ui.fragments.base.BaseMapFragment;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.remote.WialonServer;
import com.wialon.remote.handlers.ResponseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static com.jalberix.wialon_client.TestUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void unitsListAfterSignIn() throws Exception {
        MainActivity a = (MainActivity) Launcher.startApp();
        View c = a.findViewById(R.id.content_container);
        assertTrue(a.getCurrentContentFragment() instanceof UnitsFragment);
        // Header entries Units and Map come first, then units ordered by name, each row giving
        // name, state and, when known, an address. Trailer 04 has no address.
        assertEquals(Arrays.asList("Units", "Map", "Bus 03", "Moving", "Dubai Airport", "Trailer 04", "Parked",
                "Truck 01", "Moving", "Downtown Dubai", "Van 02", "Parked", "Dubai Marina"), texts(c));
    }

    @Test
    public void slidingMenu() throws Exception {
        MainActivity a = (MainActivity) Launcher.startApp();
        ImageView t = (ImageView) a.findViewById(R.id.menu_toggle);
        t.performClick();
        // Each click on the toggle flips its image between menu_close (open) and menu (closed).
        assertEquals(R.drawable.menu_close, shadowOf(t.getDrawable()).getCreatedFromResId());
        assertEquals(Arrays.asList("demo", "Units", "Map", "Notifications", "Settings", "Feedback", "Log out"),
                texts(a.findViewById(R.id.menu_container)));
        t.performClick();
        assertEquals(R.drawable.menu, shadowOf(t.getDrawable()).getCreatedFromResId());
        // An id stored under the close_button_key tag replaces menu_close as the image shown while
        // the menu is open.
        t.setTag(R.id.close_button_key, R.drawable.ic_launcher);
        t.performClick();
        assertEquals(R.drawable.ic_launcher, shadowOf(t.getDrawable()).getCreatedFromResId());
        ListView m = (ListView) a.findViewById(R.id.menu_list);
        Fragment units = a.getCurrentContentFragment();
        // Menu positions leave out the user name row: Units 0, Map 1, Notifications 2, Settings 3,
        // Feedback 4.
        shadowOf(m).performItemClick(3);
        idle(100);
        assertTrue(a.getCurrentContentFragment() instanceof SettingsFragment);
        // content held back until the menu closed
        assertTrue(a.findViewById(R.id.blockScreenLayout).isShown());
        // Picking Units afterwards brings back the same UnitsFragment instance, not a new one.
        a.switchToUnitNotifications(new TabListAdapter.TabListItem(-1L, "All"), HeaderType.BACK_TITLE);
        a.toggleMenu(null);
        shadowOf(m).performItemClick(0);
        assertSame(units, a.getCurrentContentFragment());
        a.toggleMenu(null);
        shadowOf(m).performItemClick(1);
        idle(100);
        // The map opened from the menu centers on all units.
        assertTrue(((BaseMapFragment) a.getCurrentContentFragment()).isCenterOnAllUnitsMode());
        a.toggleMenu(null);
        shadowOf(m).performItemClick(2);
        // Notifications opened from the menu has no back button, unlike the BACK_TITLE switch
        // above.
        assertFalse(((NotificationsFragment) a.getCurrentContentFragment()).hasBackButton());
        // the header's map button, not the menu
        a.switchToMapWithAllUnits(null);
        a.toggleMenu(null);
        // Opening the map from the header still marks Map, position 1, as checked in the menu.
        assertEquals(1, m.getCheckedItemPosition());
        // The controller is read from the shadow's private field so the activity can be recreated.
        // The open menu and its checked item must survive the recreation.
        ActivityController<?> c = ReflectionHelpers.getField(shadowOf(a), "controller");
        a = (MainActivity) c.recreate().get();
        idle(100);
        m = (ListView) a.findViewById(R.id.menu_list);
        assertTrue(m.isShown());
        assertEquals(1, m.getCheckedItemPosition());
    }

    @Test
    public void unitView() throws Exception {
        MainActivity a = (MainActivity) Launcher.startApp();
        // Position 2 is the third unit row, Truck 01, whose id 201 is read below.
        shadowOf(find(a.findViewById(R.id.content_container), ListView.class)).performItemClick(2);
        idle(100);
        SecondaryMenuFragment s = a.getSecondaryMenuFragment();
        // The unit view shows a secondary menu with back and a timeline, and the map stops
        // centering on all units.
        assertTrue(s.isVisible() && s.hasBackButton() && s.getTimeline().isVisible());
        assertFalse(((BaseMapFragment) a.getCurrentContentFragment()).isCenterOnAllUnitsMode());
        Unit u = (Unit) Session.getInstance().getItem(201);
        // The expected time is built through TimeUtils.formatTime, so it uses the same user time
        // zone as the screen.
        assertEquals(Arrays.asList("Back", "Truck 01", TimeUtils.formatTime(u.getLastMessageTime()), "Downtown Dubai",
                "Today's events"), texts(s.getView()).subList(0, 5));
        // Cluster rows follow the order of the given ids. Row 1 opens Bus 03 and closes the list.
        a.openClusterMarkersMenu(new LatLng(25, 55), Arrays.asList(202L, 203L));
        idle(100);
        ListView cl = (ListView) a.findViewById(R.id.cluster_list);
        assertEquals(Arrays.asList("Van 02", "Bus 03"), texts(cl));
        shadowOf(cl).performItemClick(1);
        idle(100);
        assertFalse(cl.isShown());
        assertEquals(Arrays.asList("Back", "Bus 03"), texts(s.getView()).subList(0, 2));
        a.switchToUnitAtMap(202);
        idle(100);
        u = (Unit) Session.getInstance().getItem(202);
        // The preview of unit 202 shows name, last message time, speed and address.
        assertEquals(Arrays.asList("Van 02", TimeUtils.formatTime(u.getLastMessageTime()), "0 km/h", "Dubai Marina"),
                texts(a.getFragmentManager().findFragmentByTag(UnitPreviewFragment.class.getName()).getView()));
        a.onBackPressed();
        idle(100);
        View over = a.findViewById(R.id.secondary_menu_container);
        // Back from the preview leaves nothing over the map.
        assertTrue(texts(over).isEmpty());
        // no message yet: no time
        a.switchToUnitAtMap(204);
        idle(100);
        // A unit with no message shows neither time nor address in its preview.
        assertEquals(Arrays.asList("Trailer 04", "0 km/h"),
                texts(a.getFragmentManager().findFragmentByTag(UnitPreviewFragment.class.getName()).getView()));
        assertEquals(Arrays.asList("Back", "Trailer 04", "Today's events"), texts(s.getView()).subList(0, 3));
        // the menu's screens show nothing of the map over them
        a.openClusterMarkersMenu(new LatLng(25, 55), Arrays.asList(202L, 203L));
        a.toggleMenu(null);
        shadowOf((ListView) a.findViewById(R.id.menu_list)).performItemClick(3);
        idle(100);
        // Settings from the menu, while the cluster list was open, leaves the overlay empty. Back
        // on the map, the cluster list can open again.
        assertTrue(texts(over).isEmpty());
        a.switchToMapWithAllUnits(null);
        a.openClusterMarkersMenu(new LatLng(25, 55), Arrays.asList(202L, 203L));
        assertTrue(cl.isShown());
    }

    @Test
    public void backOrder() throws Exception {
        MainActivity a = (MainActivity) Launcher.startApp();
        FragmentManager f = a.getFragmentManager();
        Fragment units = a.getCurrentContentFragment();
        a.switchContent(new SettingsFragment(), true);
        a.toggleMenu(null);
        // The first back only closes the menu and keeps Settings; the second returns to the same
        // UnitsFragment.
        a.onBackPressed();
        idle(100);
        assertFalse(a.findViewById(R.id.menu_list).isShown());
        assertTrue(a.getCurrentContentFragment() instanceof SettingsFragment);
        a.onBackPressed();
        idle(100);
        assertSame(units, a.getCurrentContentFragment());
        shadowOf(find(a.findViewById(R.id.content_container), ListView.class)).performItemClick(2);
        idle(100);
        // Back from a unit view hides the secondary menu and stays on the units list.
        a.onBackPressed();
        assertSame(units, a.getCurrentContentFragment());
        assertFalse(a.getSecondaryMenuFragment().isVisible());
        // notifications (back header), a notification, its unit
        a.switchToUnitNotifications(new TabListAdapter.TabListItem(-1L, "All"), HeaderType.BACK_TITLE);
        // The id returned by the insert is what opens that notification on the map; its unit
        // button then opens unit 202.
        a.switchToNotificationAtMap(NotificationsDbHelper.getInstance(a).insertNotification(0, 100L, 202L,
                "Speed 90", "", "", "Speeding", System.currentTimeMillis() / 1000));
        idle(100);
        a.findViewById(R.id.notification_unit).performClick();
        idle(100);
        // Each string holds the fragment name, whether the notification preview is gone, whether
        // the unit preview is gone, and whether the task moved to the back. The first back closes
        // both previews; the second sends the task to the back.
        for (String e : new String[]{"UnitsFragment truetruefalse", "UnitsFragment truetruetrue"}) {
            a.onBackPressed();
            idle(100);
            assertEquals(e, a.getCurrentContentFragment().getClass().getSimpleName() + " "
                    + (f.findFragmentByTag(NotificationPreviewFragment.class.getName()) == null)
                    + (f.findFragmentByTag(UnitPreviewFragment.class.getName()) == null) + shadowOf(a).isTaskMovedToBack());
        }
    }

    @Test
    public void screenModes() throws Exception {
        MainActivity a = (MainActivity) Launcher.startApp();
        ActivityController<?> c = ReflectionHelpers.getField(shadowOf(a), "controller");
        WindowManager.LayoutParams w = a.getWindow().getAttributes();
        // FLAG_KEEP_SCREEN_ON is bit 7
        StringBuilder b = new StringBuilder().append(w.flags >> 7 & 1);
        a.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle(10);
        b.append(w.flags >> 7 & 1);
        a.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle(10);
        b.append(w.flags >> 7 & 1);
        // A sticky broadcast, so the plugged state can still be read on the next resume.
        a.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 1));
        // Replays leaving and returning to the screen, so the flag is worked out again on resume
        // and on stop.
        c.pause().stop().restart().resume();
        b.append(w.flags >> 7 & 1);
        c.pause().stop();
        b.append(w.flags >> 7 & 1);
        LocalSettings.setBlockScreenMode(a, 1);
        c.restart().resume();
        b.append(w.flags >> 7 & 1);
        a.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle(10);
        b.append(w.flags >> 7 & 1);
        LocalSettings.setBlockScreenMode(a, 2);
        a.initScreenMode(2);
        b.append(w.flags >> 7 & 1);
        a.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle(10);
        // Each digit is the keep-screen-on bit after one step. Mode 0 follows power (0,1,0), sets
        // the flag on a plugged resume and clears it on stop (1,0). Mode 1 keeps it on even after
        // unplugging (1,1). Mode 2 keeps it off even when power connects (0,0).
        assertEquals("010101100", b.append(w.flags >> 7 & 1).toString());
    }

    @Test
    public void sessionLost() throws Exception {
        MainActivity a = (MainActivity) Launcher.startApp();
        ActivityController<?> c = ReflectionHelpers.getField(shadowOf(a), "controller");
        Session s = Session.getInstance();
        String sid = s.getId();
        WialonServer.getInstance().dropSessions();
        // 10.1 s of idling is enough for the app to get a new session id and rebuild the list from
        // it.
        idle(10100);
        assertNotNull(s.getId());
        assertNotEquals(sid, s.getId());
        // the list holds the new session's units
        ListView l = find(a.findViewById(R.id.content_container), ListView.class);
        // The first row is the new session's item object for unit 203, Bus 03, not one kept from
        // the old session.
        assertSame(s.getItem(203), l.getAdapter().getItem(0));
        AccountManager.get(a).setAuthToken(new Account("demo", a.getString(R.string.wialon_account_type)),
                "token_type_full_access", "bad");
        // The bad token is stored before resume, so the next restore attempt uses it; failing, it
        // starts LoginActivity without skip_splash.
        c.pause().resume();
        WialonServer.getInstance().dropSessions();
        idle(10100);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        assertFalse(i.hasExtra("skip_splash"));
        // no token, and no authenticator to ask
        AccountManager.get(a).invalidateAuthToken(a.getString(R.string.wialon_account_type), "bad");
        s.loginToken("demo-token", "", "", new ResponseHandler());
        WialonServer.getInstance().dropSessions();
        idle(10100);
        // With neither a token nor an authenticator, another activity is still started.
        assertNotNull(shadowOf(a).getNextStartedActivity());
        s.loginToken("demo-token", "", "", new ResponseHandler());
        c.pause();
        WialonServer.getInstance().dropSessions();
        // If the session is lost while the activity is paused, the activity is finishing after the
        // 120 s idled.
        idle(120100);
        assertTrue(a.isFinishing());
    }

    @Test
    public void logout() throws Exception {
        MainActivity a = (MainActivity) Launcher.startApp();
        a.toggleMenu(null);
        // The first Button found in the menu container is taken as Log out.
        find(a.findViewById(R.id.menu_container), Button.class).performClick();
        idle(100);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        // Logout, unlike session loss, sends skip_splash. It also clears both the session id and
        // the active account.
        assertTrue(i.getBooleanExtra("skip_splash", false));
        assertNull(Session.getInstance().getId());
        assertNull(WialonAccountGeneral.getAppActiveAccount(a, a.getString(R.string.wialon_account_type)));
        assertFalse(a.findViewById(R.id.menu_list).isShown());
    }

    @Test
    public void feedback() throws Exception {
        MainActivity a = (MainActivity) Launcher.startApp();
        Session.getInstance().initSession("https://wialon.example");
        a.toggleMenu(null);
        ListView m = (ListView) a.findViewById(R.id.menu_list);
        // Position 4 is Feedback. It opens a chooser around an email intent whose subject names
        // the app and version, and whose body lists app, Android, device, user and server lines,
        // each after a blank line.
        shadowOf(m).performItemClick(4);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        Intent e = i.getParcelableExtra(Intent.EXTRA_INTENT);
        String d = e.getData().getSchemeSpecificPart();
        String v = BuildConfig.VERSION_NAME;
        assertTrue(d, d.startsWith("support@feedback.example?subject=Fleet Tracker for Android: " + v + "&body="));
        for (String x : new String[]{"Application - Fleet Tracker " + v + " " + a.getPackageName(),
                "Android version - " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")",
                "Device - " + Build.MANUFACTURER, "User name - demo",
                "Server API and version - https://######.example(1.0-stand-in)"}) {
            assertTrue(x, d.contains("\n\n" + x));
        }
        // The first entry under the Analytics log tag records the sidebar pick.
        assertEquals("sidebar: CONTACTS", ShadowLog.getLogsForTag("Analytics").get(0).msg);
        // With activity checks on, an intent that no activity can take is refused, so the second
        // attempt shows the no-email toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(m).performItemClick(4);
        assertEquals("No email app is installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void localeChangeEndsProcess() throws Exception {
        MainActivity a = (MainActivity) Launcher.startApp();
        a.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        idle(10);
        // A locale-change broadcast ends the app's own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
