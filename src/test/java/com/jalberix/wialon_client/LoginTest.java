/*
 * Robolectric tests of LoginActivity's sign-in paths. They cover an active account with a stored
 * token, an auth hash passed as an extra, the account chooser and add-account request, server and
 * network errors shown as dialogs, and the batched post-login setup. acct, start, next, dialog and
 * progress wrap AccountManager, activity creation, the next started intent, the latest alert
 * message and a row's progress visibility. Asynchronous answers are driven by idling the main
 * looper.
 */
package com.jalberix.wialon_client;

import android.accounts.*;
import android.app.*;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.gson.*;
import com.jalberix.internal.oauth_android.WialonAccountGeneral;
import com.jalberix.wialon_client.ui.*;
import com.jalberix.wialon_client.utils.MemoryCache;
import com.wialon.core.Session;
import com.wialon.remote.WialonServer;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.util.Gis;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.*;

import static com.jalberix.wialon_client.TestUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * URL is the base address a default sign-in is expected to leave in the session. MAIN is
     * compared with the class name of each started intent.
     */
    static final String URL = "https://sdk.tracking.example", MAIN = MainActivity.class.getName();
    Application app = RuntimeEnvironment.getApplication();
    AccountManager am = AccountManager.get(app);
    String type = app.getString(R.string.wialon_account_type);
    /**
     * The Session singleton is shared by the app and the test, so assertions read whatever state
     * the activity left in it.
     */
    Session s = Session.getInstance();

    @Before
    public void setUp() {
        reset();
    }

    /**
     * The token is stored under token_type_full_access, the same type Launcher uses. active also
     * makes this account the app's active one.
     */
    Account acct(String name, String token, boolean active) {
        Account a = new Account(name, type);
        am.addAccountExplicitly(a, null, null);
        am.setAuthToken(a, "token_type_full_access", token);
        if (active) {
            WialonAccountGeneral.setAppActiveAccount(app, type, a);
        }
        return a;
    }

    LoginActivity start(Intent i) {
        return Robolectric.buildActivity(LoginActivity.class, i).setup().get();
    }

    Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * getView is called with no convertView, so a fresh row is built from the adapter's current
     * state for that position.
     */
    int progress(ListView l, int pos) {
        return l.getAdapter().getView(pos, null, l).findViewById(R.id.account_progress).getVisibility();
    }

    @Test
    public void activeAccountSignsInAndOpensMain() {
        acct("demo", "demo-token", true);
        LoginActivity a = start(new Intent().putExtra("push_notification_show", true));
        idle(500);
        Intent i = next();
        assertEquals(MAIN, i.getComponent().getClassName());
        // The push extra given to LoginActivity must be passed on to MainActivity.
        assertTrue(i.getBooleanExtra("push_notification_show", false));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        assertEquals(URL, s.getBaseUrl());
        assertEquals("demo", s.getCurrUser().getName());
    }

    @Test
    public void authHashSignsInWithOrWithoutAccounts() {
        s.initSession(URL);
        s.loginToken("demo-token", "a", "b", new ResponseHandler());
        final String[] h = new String[1];
        s.createAuthHash(new ResponseHandler() {
            public void onSuccess(String r) {
                h[0] = r;
            }
        });
        // A real hash is taken from a logged-in session, then the session is cleared, so the
        // activity has to sign in from the hash alone.
        s.initSession(null);
        Intent i = new Intent().putExtra("wialon_auth_hash_key", h[0]);
        // The first pass runs with no accounts. The second runs after the blocked account is made
        // active and checks that the hash still decides who signs in.
        for (int n = 0; n < 2; n++) {
            start(i);
            idle(500);
            assertEquals(MAIN, next().getComponent().getClassName());
            assertEquals("demo", s.getCurrUser().getName());
            assertEquals(URL, s.getBaseUrl());
            // the hash wins over an active account
            acct("blocked", "blocked-token", true);
        }
        // a refused hash: an account picked next signs in with its own token
        acct("demo", "demo-token", false);
        LoginActivity a = start(new Intent().putExtra("wialon_auth_hash_key", "refused"));
        idle(600);
        // A refused hash leads to an add-account request, and the list of accounts is still
        // offered.
        assertNotNull(shadowOf(am).getNextAddAccountOptions());
        ListView l = find(a.findViewById(R.id.login_container), ListView.class);
        // The row is found by the index of "demo" among the list's texts, not by a fixed position.
        l.performItemClick(null, texts(l).indexOf("demo"), 0);
        idle(500);
        assertEquals(MAIN, next().getComponent().getClassName());
        assertEquals("demo", s.getCurrUser().getName());
    }

    @Test
    public void accountChooserAndAddAccount() throws Exception {
        LoginActivity a = start(new Intent());
        idle(600);
        View add = a.findViewById(R.id.add_account);
        // With no accounts, the container shows only the add entry and the app name.
        assertEquals(Arrays.asList("Add account", "Fleet Tracker"), texts(a.findViewById(R.id.loginContainer)));
        add.performClick();
        Bundle o = shadowOf(am).getNextAddAccountOptions();
        assertEquals(app.getPackageName(), o.getString("key_package_extra"));
        // key_exists_user is null here, unlike the unknown-token case below, because no existing
        // account is being asked for again.
        assertNull(o.getString("key_exists_user"));
        // the authenticator hands the token back under key_token_extra
        Field f = ShadowAccountManager.class.getDeclaredField("pendingAddFuture");
        // The pending request's result bundle is reached by reflection into the shadow's private
        // fields, so the token can be placed in it before addAccount completes the request.
        f.setAccessible(true);
        Object fu = f.get(null);
        Field b = fu.getClass().getDeclaredField("resultBundle");
        b.setAccessible(true);
        ((Bundle) b.get(fu)).putString("key_token_extra", "demo-token");
        shadowOf(am).addAuthenticator(type);
        shadowOf(am).addAccount(new Account("demo", type));
        idle(500);
        assertEquals(MAIN, next().getComponent().getClassName());
        ListView l = find(a.findViewById(R.id.login_container), ListView.class);
        // While MainActivity starts, the first row keeps its progress shown and the add button is
        // hidden.
        assertEquals(View.VISIBLE, progress(l, 0));
        assertEquals(View.INVISIBLE, add.getVisibility());

        acct("demo", "demo-token", false);
        acct("other", "x", false);
        a = start(new Intent());
        idle(100);
        // At 100 ms the list is not built yet; after a further 500 ms it holds the accounts, with
        // Add account last.
        assertNull(find(a.findViewById(R.id.login_container), ListView.class));
        idle(500);
        l = find(a.findViewById(R.id.login_container), ListView.class);
        assertEquals(Arrays.asList("demo", "other", "Add account"), texts(l));
        // Position 2 is Add account and starts an add request; position 0 is demo and signs in.
        l.performItemClick(null, 2, 0);
        assertNotNull(shadowOf(am).getNextAddAccountOptions());
        l.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, progress(l, 0));
        idle(500);
        assertEquals(MAIN, next().getComponent().getClassName());
    }

    @Test
    public void errorsShowDialogsAndGoBackToTheList() {
        acct("blocked", "blocked-token", false);
        Account demo = acct("demo", "demo-token", false);
        acct("ghost", "nope", true);
        LoginActivity a = start(new Intent());
        idle(600);
        // 8: unknown token
        Bundle o = shadowOf(am).getNextAddAccountOptions();
        // An active account whose token is unknown is offered for re-entry by its name and stops
        // being the active account.
        assertEquals("ghost", o.getString("key_exists_user"));
        assertNull(WialonAccountGeneral.getAppActiveAccount(app, type));
        ListView l = find(a.findViewById(R.id.login_container), ListView.class);
        assertEquals(Arrays.asList("blocked", "demo", "ghost", "Add account"), texts(l));
        // 7: denied
        l.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, progress(l, 0));
        idle(500);
        // Code 7 shows access_denied, hides the row's progress again and starts nothing.
        assertEquals(app.getString(R.string.access_denied), dialog());
        assertEquals(View.GONE, progress(l, 0));
        assertNull(next());
        // other: a server that isn't there
        WialonAccountGeneral.setAppActiveAccount(app, type, demo);
        a = start(new Intent().putExtra("qa_url", "https://none.example"));
        idle(600);
        assertEquals("https://none.example", s.getBaseUrl());
        assertEquals(app.getString(R.string.server_not_available), dialog());
        assertNotNull(find(a.findViewById(R.id.login_container), ListView.class));
        // no network
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // With no active network, no_connection is shown and no activity is started.
        start(new Intent());
        idle(600);
        assertEquals(app.getString(R.string.no_connection), dialog());
        assertNull(next());
    }

    @Test
    public void postLoginSetupInOneBatch() throws Exception {
        // A non-default value is set first, so the later check for 0 proves that login overwrote
        // it from the user's settings.
        MemoryCache.userMeasure = 5;
        Activity m = Launcher.startApp();
        assertEquals("134232128", ((Map<?, ?>) MemoryCache.locale).get("tz"));
        assertEquals(1125, Gis.geocodingParams.flags);
        assertEquals(5.0, Gis.geocodingParams.city_radius, 0);
        assertEquals(10.0, Gis.geocodingParams.dist_from_unit, 0);
        assertEquals(0, MemoryCache.userMeasure);
        // With no saved choice, login writes all four unit ids into mu_units.
        assertEquals("[201,202,203,204]", s.getCurrUser().getCustomProperty("mu_units", ""));
        final String[] r = new String[1];
        LoginActivity.doPostLoginInitialization(new ResponseHandler() {
            public void onSuccess(String x) {
                r[0] = x;
            }
        });
        // locale, renderer locale, geofences layer, units with the user's apps
        JsonArray b = JsonParser.parseString(r[0]).getAsJsonArray();
        // Four results in one batch; the geofence and unit answers are checked by a name they
        // contain.
        assertEquals(4, b.size());
        assertTrue(b.get(2).getAsString().contains("Depot"));
        assertTrue(b.get(3).getAsString().contains("Fleet Tablet"));

        // session restore with the user's own choice of units
        s.getCurrUser().updateCustomProperty("mu_units", "[202]", new ResponseHandler());
        s.getCurrUser().updateCustomProperty("us_addr_fmt", "9_1", new ResponseHandler());
        // After the server drops all sessions, 11 s of idling lets the app restore its session.
        // The list then shows only unit 202, and the geocoding flags are derived again from the
        // new us_addr_fmt value.
        WialonServer.getInstance().dropSessions();
        idle(11000);
        List<String> t = texts(m.findViewById(R.id.content_container));
        assertTrue(t.contains("Van 02"));
        assertFalse(t.contains("Truck 01"));
        assertEquals(Gis.getLevelFlags(4, 5, 3, 0, 0), Gis.geocodingParams.flags);
        // The restore keeps the user's own choice instead of writing all units back.
        assertEquals("[202]", s.getCurrUser().getCustomProperty("mu_units", ""));
    }
}
