/*
 * Robolectric tests for push messages, from the broadcast to the stored rows, the system
 * notification and the notification list. push() delivers a message as the platform would, then
 * runs the service on the test thread and checks that the wake lock is held while it works and
 * released afterwards. Registration and the user's app record are checked through PushUtils and
 * the dialogs the app shows. Rows live in the NotificationsDbHelper singleton, keyed by server
 * hash and user id. The tests read them back directly or through the list screen, which rows()
 * flattens into one string.
 */
package com.jalberix.wialon_client;

import android.accounts.*;
import android.app.*;
import android.content.Intent;
import android.view.View;
import android.widget.*;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.JsonObject;
import com.jalberix.internal.oauth_android.WialonAccountGeneral;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.services.PushService;
import com.jalberix.wialon_client.ui.*;
import com.jalberix.wialon_client.ui.fragments.*;
import com.jalberix.wialon_client.ui.fragments.base.BaseMapFragment;
import com.jalberix.wialon_client.utils.*;
import com.wialon.core.Session;
import com.wialon.item.User;
import com.wialon.remote.handlers.ResponseHandler;
import org.junit.*;
import org.junit.runner.RunWith;
import java.util.Arrays;
import org.robolectric.*;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Exposes the service's onHandleIntent so a test can run it synchronously with the intent the
     * receiver started.
     */
    public static class Svc extends PushService {
        void run(Intent i) { onHandleIntent(i); }
    }

    Application app = RuntimeEnvironment.getApplication();
    NotificationsDbHelper db = NotificationsDbHelper.getInstance(app);
    /**
     * Shadow of the system notification manager, used to read posted notifications by id and to
     * count them.
     */
    ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService("notification"));
    /**
     * Current time in seconds, the unit the messages and stored rows use for timestamps.
     */
    long now = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() { TestUtils.reset(); }

    /**
     * Resets the Play services status that a test sets to 2, so later tests don't inherit it.
     */
    @After
    public void tearDown() { GooglePlayServicesUtil.status = 0; }

    // As GCM sends it: to the manifest's receiver, which starts the service under a wake lock.
    void push(String msg) {
        Intent in = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // A null msg sends the intent with no extra, to check that the service handles a missing
        // message.
        app.sendBroadcast(msg == null ? in : in.putExtra("msg", msg));
        TestUtils.idle(10);
        Intent i = shadowOf(app).getNextStartedService();
        // The receiver has started the service and holds a wake lock; the service must release it
        // once it is done.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Robolectric.buildService(Svc.class, i).create().get().run(i);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Builds a message for user 100 named "demo"; for example, m("A", 201, 5) gives
     * {"t":"A","p":{"nf":"NA","uid":201,"tm":5},"cp":{"un":"demo","ui":100}}.
     */
    static String m(String t, long unit, long tm) {
        return "{\"t\":\"" + t + "\",\"p\":{\"nf\":\"N" + t + "\",\"uid\":" + unit + ",\"tm\":" + tm
                + "},\"cp\":{\"un\":\"demo\",\"ui\":100}}";
    }

    // Registration calls back on its own thread.
    void waitDialogs(int n) throws Exception {
        // Polls at most 300 times, sleeping 10 ms and idling each time, until n dialogs have been
        // shown; the count is cumulative across the test.
        for (int i = 0; i < 300 && ShadowDialog.getShownDialogs().size() < n; i++) {
            Thread.sleep(10);
            TestUtils.idle(10);
        }
        assertEquals(n, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Confirms the newest dialog and returns its message, so a test can both dismiss a dialog and
     * check its text.
     */
    String okLatest() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtils.idle(10);
        return shadowOf(d).getMessage().toString();
    }

    /**
     * Joins the text of every row in list order, so newest first gives strings such as "CBA".
     */
    String rows(Activity a) {
        ListView l = (ListView) a.findViewById(R.id.notifications_list);
        String s = "";
        for (int i = 0; i < l.getCount(); i++) s += ((NotificationsDbHelper.Notification) l.getItemAtPosition(i)).text;
        return s;
    }

    @Test
    public void registersAndAddsThisAppToTheUser() throws Exception {
        MainActivity a = (MainActivity) Launcher.startApp();
        User user = Session.getInstance().getCurrUser();
        // The first start with no stored id registers and then asks about notifications in one
        // dialog.
        waitDialogs(1);
        String id = PushUtils.getRegistrationId(a);
        assertTrue(PushUtils.isRegistrationIdValid(a));
        assertEquals(app.getString(R.string.notifications_dialog_phrase), okLatest());
        JsonObject rec = PushUtils.getUserApp(user, id);
        // The user's app record for this registration id names this package and carries the user
        // name "demo".
        assertEquals(app.getPackageName(), rec.getAsJsonObject("as").get("appid").getAsString());
        assertEquals("demo", rec.getAsJsonObject("cp").get("un").getAsString());
        // No id again: this device has the app now, so the warning comes before adding.
        app.getSharedPreferences("gcm_preferences_key", 0).edit().clear().commit();
        a.pushesCheck();
        waitDialogs(2);
        // Two new dialogs are shown here: the first is dismissed unread, and the second is the
        // warning that comes before the record is added.
        okLatest();
        assertEquals(app.getString(R.string.same_remote_apps_warning), okLatest());
        assertNotNull(PushUtils.getUserApp(user, PushUtils.getRegistrationId(a)));
        // The user's mobile apps plugin holds three records after the add.
        assertEquals(3, user.getMobileAppsPlugin().getProperties().size());
        // An id of an older version: registers again, the record moves to the new id.
        app.getSharedPreferences("gcm_preferences_key", 0).edit().putString("property_reg_id", "old-reg-id")
                .putInt("property_app_version", -1).commit();
        a.pushesCheck();
        // Waits up to about 3 s for the record under the old id to disappear.
        for (int i = 0; i < 300 && PushUtils.getUserApp(user, "old-reg-id") != null; i++) Thread.sleep(10);
        // The record keeps id 1 and the record count stays 3, so re-registering moves the record
        // rather than adding one.
        assertEquals(1, PushUtils.getUserApp(user, PushUtils.getRegistrationId(a)).get("id").getAsInt());
        assertEquals(3, user.getMobileAppsPlugin().getProperties().size());
        // Play services need an update: its dialog, no registration.
        GooglePlayServicesUtil.status = 2;
        app.getSharedPreferences("gcm_preferences_key", 0).edit().clear().commit();
        a.pushesCheck();
        // Four dialogs in all: the two earlier ones plus the two from the checks above.
        waitDialogs(4);
        assertEquals("Google Play services need an update.", okLatest());
        Thread.sleep(100);
        // With the update dialog shown, no id was stored, so the stored id reads as empty.
        assertEquals("", PushUtils.getRegistrationId(a));
    }

    @Test
    public void pushShowsASystemNotificationThatOpensTheList() throws Exception {
        LocalSettings.setNotificationSound(app, 2);
        Launcher.startApp();
        // Twenty older rows "o0" to "o19" with increasing timestamps, all older than the pushed
        // message.
        for (int i = 0; i < 20; i++) db.insertNotification(0, 100L, 201L, "o" + i, "", "", "", now - 100 + i);
        push(m("Speeding", 201, now));
        Notification n = nm.getNotification(100);
        assertEquals("demo", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Speeding", n.extras.getString(Notification.EXTRA_TEXT));
        // Lines run newest first: "Speeding", then "o19" down to "o1"; that fills the 20 lines, so
        // "o0" is left out while the count is 21.
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(20, lines.length);
        assertEquals("o1", lines[19]);
        assertEquals(21, n.number);
        // Sound 2 from LocalSettings becomes the raw resource sound_2 in the notification's sound
        // URI.
        assertTrue(n.sound.toString().endsWith("/" + R.raw.sound_2));
        // The intent saved in the tap's PendingIntent is replayed into a new MainActivity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity m = Robolectric.buildActivity(MainActivity.class, new Intent(tap)).setup().get();
        TestUtils.idle(1100);
        assertTrue(m.getCurrentContentFragment() instanceof NotificationsFragment);
        // The pushed text comes first, followed directly by the newest older row.
        assertTrue(rows(m).startsWith("Speedingo19"));
        // No session: through the login screen.
        Session.getInstance().logout(new ResponseHandler());
        // With the session logged out, the same intent starts LoginActivity instead, and the test
        // follows it.
        Robolectric.buildActivity(MainActivity.class, new Intent(tap)).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(LoginActivity.class, next).setup();
        // Waits up to 50 idles of 100 ms for LoginActivity to start the next activity.
        for (int i = 0; i < 50 && (next = shadowOf(app).getNextStartedActivity()) == null; i++) TestUtils.idle(100);
        m = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestUtils.idle(1100);
        // "Speedingo19…o0" split on "o" gives "Speeding" plus the 20 numbers, 21 parts, so all
        // rows are shown after login.
        assertEquals(21, rows(m).split("o").length);
    }

    @Test
    public void listShowsTheUsersNotificationsAndOpensThem() throws Exception {
        MainActivity a = (MainActivity) Launcher.startApp();
        push(m("A", 201, now - 300));
        push(m("B", 202, now - 200));
        push(m("C", 201, now - 100));
        // A message for another user; the list below leaves it out.
        push("{\"t\":\"X\",\"cp\":{\"un\":\"other\",\"ui\":7}}");
        a.toggleMenu(null);
        TestUtils.idle(100);
        ((ListView) a.findViewById(R.id.menu_list)).performItemClick(null, 2, 2);
        TestUtils.idle(100);
        assertEquals("CBA", rows(a));
        Spinner units = (Spinner) a.findViewById(R.id.notifications_units);
        // The unit filter has three entries, the last being "Van 02"; entry 1 limits the list to
        // unit 201, leaving C and A.
        assertEquals(3, units.getCount());
        assertEquals("Van 02", units.getItemAtPosition(2).toString());
        units.setSelection(1);
        TestUtils.idle(100);
        assertEquals("CA", rows(a));
        ListView list = (ListView) a.findViewById(R.id.notifications_list);
        TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.notification_name);
        // An unread row's name is bold (style 1).
        assertEquals(1, name.getTypeface().getStyle());
        list.performItemClick(null, 0, 0);
        TestUtils.idle(100);
        assertTrue(a.getCurrentOverlayContentFragment() instanceof NotificationPreviewFragment);
        assertFalse(((BaseMapFragment) a.getCurrentContentFragment()).isCenterOnAllUnitsMode());
        assertTrue(TestUtils.texts(a.findViewById(R.id.secondary_menu_container)).contains("Truck 01"));
        // Opening C marks it read, so two of the three are still unread.
        assertEquals(2, db.getUnreadNotificationsCount(0, 100L));
        a.onBackPressed();
        // Back restores the unfiltered list, and the row just opened is no longer bold.
        assertEquals("CBA", rows(a));
        assertNull(a.getFragmentManager().findFragmentByTag(NotificationPreviewFragment.class.getName()));
        list = (ListView) a.findViewById(R.id.notifications_list);
        name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.notification_name);
        assertNull(name.getTypeface());
        list.performItemClick(null, 0, 0);
        a.findViewById(R.id.notification_unit).performClick();
        TestUtils.idle(100);
        assertTrue(a.getCurrentOverlayContentFragment() instanceof UnitPreviewFragment);
        a.onBackPressed();
        assertTrue(a.getCurrentContentFragment() instanceof UnitsFragment);
        // no name, and a unit the user doesn't have: named by its text, no unit link
        a.switchToNotificationAtMap(db.insertNotification(0, 100L, 999L, "Ghost", "", "", "", now));
        TestUtils.idle(100);
        assertEquals(Arrays.asList("Ghost", "Ghost"),
                TestUtils.texts(a.findViewById(R.id.secondary_menu_container)).subList(0, 2));
        assertFalse(a.findViewById(R.id.notification_unit).isShown());
    }

    @Test
    public void unreadMarksFollowTheDatabase() throws Exception {
        push(m("Old", 201, now - 31 * 86400));
        push(m("New", 201, now - 60));
        MainActivity a = (MainActivity) Launcher.startApp();
        // On start the 31-day-old row is removed; polls up to about 3 s until one row is left.
        for (int i = 0; i < 300 && db.getNotifications(0, 100L, -1).length > 1; i++) Thread.sleep(10);
        assertEquals("New", db.getNotifications(0, 100L, -1)[0].text);
        a.toggleMenu(null);
        push(m("Newer", 201, now));
        TestUtils.idle(100);
        View decor = a.getWindow().getDecorView();
        // The menu shows the unread count "2", the header indicator is visible, and one system
        // notification is up.
        assertTrue(TestUtils.texts(a.findViewById(R.id.menu_list)).contains("2"));
        assertEquals(View.VISIBLE, decor.findViewById(R.id.notifications_indicator).getVisibility());
        assertEquals(1, nm.size());
        // Marking every row read hides the count and all indicator views and cancels the system
        // notification.
        for (NotificationsDbHelper.Notification n : db.getNotifications(0, 100L, -1)) db.markAsRead(n.id);
        TestUtils.idle(100);
        assertFalse(TestUtils.texts(a.findViewById(R.id.menu_list)).contains("2"));
        for (View v : UIUtils.getViewsById(decor, R.id.notifications_indicator)) assertEquals(View.GONE, v.getVisibility());
        assertEquals(0, nm.size());
    }

    @Test
    public void serviceStoresEveryTextButNotifiesOnlyTheActiveUser() throws Exception {
        Launcher.startApp();
        // Five messages: no "t", a JSON array, no message at all, another user, and "uh" set to 5.
        push("{\"p\":{\"uid\":201},\"cp\":{\"un\":\"demo\",\"ui\":100}}");
        push("[\"t\"]");
        push(null);
        push("{\"t\":\"x\",\"cp\":{\"un\":\"other\",\"ui\":7}}");
        push("{\"t\":\"y\",\"cp\":{\"un\":\"demo\",\"ui\":100,\"uh\":5}}");
        // None of them is stored under server 0 and user 100.
        assertEquals(0, db.getNotifications(0, 100L, -1).length);
        // The other user's text is stored under user 7, and the "uh" value becomes the first key
        // of its row.
        assertEquals("x", db.getNotifications(0, 7L, -1)[0].text);
        assertEquals("y", db.getNotifications(5, 100L, -1)[0].text);
        // There is no active account yet, so none of these is shown.
        assertEquals(0, nm.size());
        // The account's user is the name before a backslash.
        String type = app.getString(R.string.wialon_account_type);
        // The account name "demo\srv" makes "demo" the active user, so the next message for demo
        // is shown.
        Account acc = new Account("demo\\srv", type);
        AccountManager.get(app).addAccountExplicitly(acc, null, null);
        WialonAccountGeneral.setAppActiveAccount(app, type, acc);
        push(m("z", 201, now));
        assertEquals(1, nm.size());
        // no user id: its own notification
        push("{\"t\":\"w\",\"cp\":{\"un\":\"demo\"}}");
        // A message with a user name but no "ui" still gets its own notification, making two.
        assertEquals(2, nm.size());
    }
}
