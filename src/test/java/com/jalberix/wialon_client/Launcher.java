package com.jalberix.wialon_client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalberix.internal.oauth_android.WialonAccountGeneral;
import com.jalberix.wialon_client.ui.LoginActivity;
import com.jalberix.wialon_client.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on the host: Android is Robolectric here. It does the host's part only: the
 * device's account store gets the data file's first user with its token, made the active account
 * through the sign-in stand-in; Robolectric has started the real WialonApp; LoginActivity opens
 * from the launcher intent. Each screen's visible texts are printed as the app moves on.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        startApp();
    }

    /** Runs the start and returns the screen it ends on. */
    public static Activity startApp() throws Exception {
        WialonApp app = (WialonApp) RuntimeEnvironment.getApplication();
        JsonObject user = JsonParser.parseReader(new InputStreamReader(Launcher.class
                .getResourceAsStream("/wialon-data.json"))).getAsJsonObject()
                .getAsJsonArray("users").get(0).getAsJsonObject();
        String type = app.getString(R.string.wialon_account_type);
        Account account = new Account(user.get("name").getAsString(), type);
        AccountManager accountManager = AccountManager.get(app);
        accountManager.addAccountExplicitly(account, null, null);
        accountManager.setAuthToken(account, "token_type_full_access", user.get("token").getAsString());
        WialonAccountGeneral.setAppActiveAccount(app, type, account);

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, LoginActivity.class);
        Activity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        printScreen(activity);
        Intent next = null;
        // The sign-in answers through the main looper; the next screen is the one it starts.
        for (int i = 0; i < 50 && (next = shadowOf(app).getNextStartedActivity()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        if (next != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            printScreen(activity);
            if (activity instanceof MainActivity) {
                // As a user taps the menu toggle.
                ((MainActivity) activity).toggleMenu(null);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                printScreen(activity);
                ((MainActivity) activity).toggleMenu(null);
            }
        }
        return activity;
    }

    public static void printScreen(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        for (String text : TestUtils.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
