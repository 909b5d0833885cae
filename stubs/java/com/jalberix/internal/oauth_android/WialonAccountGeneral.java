// Stands in for the sign-in library's account helper (not served by any registry): it keeps the
// app's active account per account type.
package com.jalberix.internal.oauth_android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class WialonAccountGeneral {
    private static final String PREFS = "wialon_account_general";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Only an account that AccountManager still holds counts: a removed one is not active.
    public static Account getAppActiveAccount(Context context, String accountType) {
        String name = prefs(context).getString(accountType, null);
        if (name == null) {
            return null;
        }
        for (Account account : AccountManager.get(context).getAccountsByType(accountType)) {
            if (account.name.equals(name)) {
                return account;
            }
        }
        return null;
    }

    public static void setAppActiveAccount(Context context, String accountType, Account account) {
        prefs(context).edit().putString(accountType, account.name).commit();
    }

    public static void removeAppActiveAccount(Context context, String accountType,
                                              final AccountManagerCallback<Bundle> callback) {
        prefs(context).edit().remove(accountType).commit();
        if (callback != null) {
            // Like AccountManager, the callback runs later on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.run(new DoneFuture());
                }
            });
        }
    }

    // The removal is done at once, so the future is already complete.
    private static class DoneFuture implements AccountManagerFuture<Bundle> {
        private final Bundle result = new Bundle();

        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        public boolean isCancelled() {
            return false;
        }

        public boolean isDone() {
            return true;
        }

        public Bundle getResult() {
            return result;
        }

        public Bundle getResult(long timeout, TimeUnit unit) {
            return result;
        }
    }
}
