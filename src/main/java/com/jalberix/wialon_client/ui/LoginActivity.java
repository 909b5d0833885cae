/*
 * Signs the user in to a Wialon session when the activity starts, using one of three routes: an
 * auth hash passed in the intent, a token for the app's active Android account, or the login
 * screen or add-account button. Tokens come from AccountManager through TokenCallback, and
 * loginToken then starts the Session with a LoginHandler. After a successful login,
 * doPostLoginInitialization queues locale, geocoding, renderer and data-flag requests into one
 * batch, and the activity then starts MainActivity. Runnables posted to mHandler swap
 * LoginFragment in and out and animate the splash logo. The fields authHash, mHandler and the
 * static mDensity are shared across these paths.
 */
package com.jalberix.wialon_client.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.jalberix.internal.oauth_android.WialonAccountGeneral;
import com.jalberix.intro.IntroView;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.fragments.LoginFragment;
import com.jalberix.wialon_client.ui.fragments.SplashFragment;
import com.jalberix.wialon_client.utils.AddressUtils;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.MemoryCache;
import com.jalberix.wialon_client.utils.MonitoringUnitsUtils;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.UnitUtils;
import com.jalberix.wialon_client.utils.maps.MapUtils;
import com.wialon.core.Session;
import com.wialon.extra.UpdateSpec;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.util.DateTime;
import com.wialon.util.Gis;

import io.fabric.sdk.android.Fabric;
import io.sentry.Sentry;
import io.sentry.event.UserBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LoginActivity extends Activity {
	/**
	 * Intent extra; when true, the login fragment gets no fade-in, the logo move takes 0 ms and
	 * login(Bundle) shows the login screen with no delay.
	 */
	static final String SKIP_SPLASH = "skip_splash";

	/**
	 * Adds LoginFragment only when none tagged with its class name exists, so the several failure
	 * paths that post this runnable never stack fragments; it also moves and shrinks the splash
	 * logo.
	 */
	private Runnable mShowLogin = new Runnable() {
		@Override
		public void run() {
			// get the fragment
			if (getFragmentManager().findFragmentByTag(
					LoginFragment.class.getName()) == null) {
				// create the fragment and pass the arguments
				LoginFragment loginFragment = new LoginFragment();
				// Empty arguments, unlike ForceShowLoginWithProgress, which passes a
				// "force_account_progress" position.
				Bundle params = new Bundle();
				loginFragment.setArguments(params);
				FragmentTransaction fragTransaction = getFragmentManager()
						.beginTransaction();
				if (!getIntent().getBooleanExtra(SKIP_SPLASH, false)) {
					fragTransaction.setCustomAnimations(R.animator.fragment_fade_in,
							0);
				}
				// commitAllowingStateLoss is used because this runs from a handler post that may
				// arrive after the activity state was saved, when a plain commit would throw
				// IllegalStateException.
				fragTransaction.replace(R.id.login_container, loginFragment,
						LoginFragment.class.getName()).commitAllowingStateLoss();
				final View logoAfterAnim = findViewById(R.id.logo_after_anim);
				final View splashLogo = findViewById(R.id.splash_logo_container);
				// Centres the logo on logo_after_anim: the placeholder's vertical midpoint minus
				// half the logo height; with top 100, bottom 300 and a logo 80 high, 200 - 40 =
				// 160.
				float newY = ((float) (logoAfterAnim.getTop() + logoAfterAnim
						.getBottom()) / 2) - splashLogo.getHeight() / 2f;
				final int animDuration = getIntent().getBooleanExtra(SKIP_SPLASH, false) ? 0
						: getResources()
								.getInteger(R.integer.login_anim_duration_ms);
				// A result of exactly 0 is taken to mean layout hasn't run yet, so the position is
				// recomputed once the next global layout pass has measured the views.
				if (newY == 0) {
					splashLogo.getViewTreeObserver().addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {
								@Override
								public void onGlobalLayout() {
									float newY = ((float) (logoAfterAnim
											.getTop() + logoAfterAnim
											.getBottom()) / 2)
											- splashLogo.getHeight() / 2f;
									splashLogo.animate().setDuration(animDuration).y(newY)
											.scaleX(0.7f).scaleY(0.7f)
											.start();
									// The listener removes itself after its first call so the
									// animation runs once; before Jelly Bean only the
									// removeGlobalOnLayoutListener name exists.
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
										splashLogo
												.getViewTreeObserver()
												.removeGlobalOnLayoutListener(
														this);
									} else {
										splashLogo
												.getViewTreeObserver()
												.removeOnGlobalLayoutListener(
														this);
									}

								}
							});
				} else {
					splashLogo.animate().setDuration(animDuration).y(newY).scaleX(0.7f)
							.scaleY(0.7f).start();
				}
			}
		}
	};

	/**
	 * Posted after a new account is added; mPosition is that account's index in the
	 * getAccountsByType array, which the fragment uses to show progress on that entry.
	 */
	private class ForceShowLoginWithProgress implements Runnable {
		private int mPosition;

		public ForceShowLoginWithProgress(int position) {
			mPosition = position;
		}

		@Override
		public void run() {
			Fragment fragment = getFragmentManager().findFragmentByTag(
					LoginFragment.class.getName());
			// With no fragment yet, one is created with the position argument and the logo jumps
			// at once (duration 0); an existing fragment is simply told to show progress.
			if (fragment == null) {
				fragment = new LoginFragment();
				Bundle params = new Bundle();
				params.putInt("force_account_progress",
						mPosition);
				fragment.setArguments(params);
				FragmentTransaction fragTransaction = getFragmentManager()
						.beginTransaction();
				fragTransaction
						.replace(R.id.login_container, fragment,
								LoginFragment.class.getName())
						.commitAllowingStateLoss();
				final View logoAfterAnim = findViewById(R.id.logo_after_anim);
				final View splashLogo = findViewById(R.id.splash_logo_container);
				float newY = ((float) (logoAfterAnim.getTop() + logoAfterAnim
						.getBottom()) / 2) - splashLogo.getHeight() / 2f;
				if (newY == 0) {
					splashLogo.getViewTreeObserver().addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {
								@Override
								public void onGlobalLayout() {
									float newY = ((float) (logoAfterAnim
											.getTop() + logoAfterAnim
											.getBottom()) / 2)
											- splashLogo.getHeight() / 2f;
									splashLogo.animate().setDuration(0).y(newY)
											.scaleX(0.7f).scaleY(0.7f)
											.start();
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
										splashLogo.getViewTreeObserver()
												.removeGlobalOnLayoutListener(
														this);
									} else {
										splashLogo.getViewTreeObserver()
												.removeOnGlobalLayoutListener(
														this);
									}

								}
							});
				} else {
					splashLogo.animate().setDuration(0).y(newY).scaleX(0.7f)
							.scaleY(0.7f).start();
				}
				// INVISIBLE rather than GONE, so the button keeps its layout space while hidden.
				if (findViewById(R.id.add_account).getVisibility() == View.VISIBLE) {
					findViewById(R.id.add_account)
							.setVisibility(View.INVISIBLE);
				}
			} else {
				((LoginFragment) fragment).showProgress(mPosition);
			}
		}
	}

	/**
	 * Reverses mShowLogin: fades the fragment out, returns the logo to full size at the vertical
	 * centre of linear_container and fades in the add-account button; it does nothing when no
	 * LoginFragment is present.
	 */
	private Runnable mHideLogin = new Runnable() {
		@Override
		public void run() {
			// get the fragment
			FragmentManager fragmentManager = getFragmentManager();
			Fragment loginFragment = fragmentManager
					.findFragmentByTag(LoginFragment.class.getName());
			if (loginFragment != null && loginFragment instanceof LoginFragment) {
				FragmentTransaction fragTransaction = fragmentManager
						.beginTransaction();
				fragTransaction.setCustomAnimations(0,
						R.animator.fragment_fade_out)
						.remove(loginFragment).commitAllowingStateLoss();
				final View splashLogo = findViewById(R.id.splash_logo_container);
				final View container = findViewById(R.id.linear_container);
				// Container 800 high and logo 80 high gives 400 - 40 = 360.
				float newY = (float) container.getHeight() / 2
						- splashLogo.getHeight() / 2f;
				splashLogo
						.animate()
						.setDuration(
								getResources().getInteger(
										R.integer.login_anim_duration_ms))
						.y(newY).scaleX(1f).scaleY(1f).start();
				View addAccountButton = findViewById(R.id.add_account);
				// Alpha is zeroed before the view becomes VISIBLE so it fades in from nothing
				// instead of appearing at full opacity first.
				addAccountButton.setAlpha(0);
				addAccountButton.setVisibility(View.VISIBLE);
				addAccountButton
						.animate()
						.setDuration(
								getResources().getInteger(
										R.integer.login_anim_duration_ms))
						.alpha(1).start();
			}
		}
	};

	/**
	 * Static so the static doPostLoginInitialization can read it; written in onCreate and stays 0
	 * until an instance has been created.
	 */
	private static float mDensity;

	/**
	 * Wraps the caller's handler, which it passes to the ResponseHandler constructor, and adds the
	 * activity's own success and failure handling after the super calls.
	 */
	private class LoginHandler extends ResponseHandler {
		String mUserName;

		/**
		 * Skipped unless Fabric is initialized; mUserName is null for auth-hash logins.
		 */
		private void logUser() {
			if (!Fabric.isInitialized()) {
				return;
			}
			Crashlytics.setUserName(mUserName);
		}

		public LoginHandler(String userName, ResponseHandler callback) {
			super(callback);
			mUserName = userName;
			logUser();

		}

		@Override
		public void onSuccess(String response) {
			super.onSuccess(response);
			// Login alone isn't enough: the activity switches screens only after the post-login
			// batch succeeds, and a failed batch shows the server error instead.
			doPostLoginInitialization(new ResponseHandler() {
				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					// finish, startActivity and dialogs must run on the UI thread, while these
					// callbacks may arrive on another thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							User user = Session.getInstance().getCurrUser();
							if (user != null) {
								Sentry.getContext().setUser(
										new UserBuilder()
												.setId(String.valueOf(user
														.getId()))
												.setUsername(user.getName())
												.setIpAddress(
														Session.getInstance()
																.getBaseUrl())
												.setEmail(
														Session.getInstance()
																.getAjaxVersion())
												.build());
							}
							// The result is set before finish so the caller receives RESULT_OK;
							// MainActivity then starts with CLEAR_TOP.
							setResult(RESULT_OK);
							finish();
							Intent intent = new Intent(LoginActivity.this,
									MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// The push flag is forwarded only when it is true.
							if (getIntent().getBooleanExtra(
									"push_notification_show",
									false)) {
								intent.putExtra(
										"push_notification_show",
										true);
							}
							startActivity(intent);
						}
					});

				}

				@Override
				public void onFailure(int errorCode, Throwable throwableError) {
					super.onFailure(errorCode, throwableError);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							UIUtils.showErrorDialog(LoginActivity.this,
									R.string.server_not_available);
						}
					});
				}
			});
		}

		@Override
		public void onFailure(final int errorCode, Throwable throwableError) {
			super.onFailure(errorCode, throwableError);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Error code 8 reopens the add-account flow for the same user name; code 7 and
					// all other codes show a dialog.
					if (errorCode == 8) {
						addAccount(mUserName);
					} else {
						int errorText;
						if (errorCode == 7) { // access denied
							errorText = R.string.access_denied;
						} else { // other errors
							errorText = R.string.server_not_available;
						}
						UIUtils.showErrorDialog(LoginActivity.this, errorText);
					}
				}
			});
		}
	}

	private String mAccountType;
	private Handler mHandler;
	private AccountManager mAccountManager;
	/**
	 * When non-null, every login path uses loginAuthHash instead of a token; the failure callback
	 * in login(Bundle) clears it.
	 */
	private String authHash;

	/**
	 * Receives AccountManager's result, extracts the token, finds the matching account by name and
	 * logs in to that account's stored server URL; mIsNew marks results that come from addAccount.
	 */
	private class TokenCallback implements AccountManagerCallback<Bundle> {
		private ResponseHandler mCallback;
		private boolean mIsNew = false;

		public TokenCallback(ResponseHandler callback) {
			mCallback = callback;
		}

		public TokenCallback(ResponseHandler callback, boolean isNew) {
			this(callback);
			mIsNew = isNew;
		}

		@Override
		public void run(AccountManagerFuture<Bundle> future) {
			try {
				Bundle bnd = future.getResult();
				String authToken = bnd
						.getString(AccountManager.KEY_AUTHTOKEN);
				// Falls back to the "key_token_extra" entry; if both are null, the throw lands in
				// the catch below.
				if (authToken == null) {
					authToken = bnd.getString("key_token_extra");
					if (authToken == null) {
						throw new Exception("AuthToken is null");
					}
				}
				String name = bnd
						.getString(AccountManager.KEY_ACCOUNT_NAME);
				Account account = null;
				Account[] allAccounts = mAccountManager
						.getAccountsByType(mAccountType);
				// Linear scan by name; with no match, account stays null and neither a login nor
				// the login screen follows.
				for (Account acc : allAccounts) {
					if (acc.name.equals(name)) {
						account = acc;
						break;
					}
				}
                if (account != null) {
                    if (mIsNew) {
                        // The index is taken from the same array order the fragment lists, so its
                        // progress appears on the right entry.
                        mHandler.post(new ForceShowLoginWithProgress(Arrays.asList(allAccounts).indexOf(account)));
                    }

                    String accountUrl = mAccountManager.getUserData(account, "key_base_url_extra");
                    // On failure, this wrapper removes the fragment's progress on the UI thread
                    // and re-posts mShowLogin so the user can choose again.
                    loginToken(name, authToken, accountUrl, new ResponseHandler(mCallback) {
                        @Override
                        public void onFailure(int errorCode, Throwable throwableError) {
                            super.onFailure(errorCode, throwableError);
                            final Fragment fragment = getFragmentManager().findFragmentByTag(LoginFragment.class.getName());
                            if (fragment != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((LoginFragment) fragment).removeProgress();
                                    }
                                });
                            }
                            // mHandler is null after onDestroy, which stops posts to a destroyed
                            // activity.
                            if (mHandler != null) {
                                mHandler.post(mShowLogin);
                            }
                        }
                    });
                }
			} catch (Exception e) {
				e.printStackTrace();
				// Covers cancelled requests, authenticator errors and missing tokens; the login
				// screen is reposted only when accounts exist.
				if (mAccountManager.getAccountsByType(mAccountType).length > 0) {
					if (mHandler != null) {
						mHandler.post(mShowLogin);
					}
				}
			}
		}
	}

    /**
     * Passed to login(Bundle) when the intro finishes; that method does work only when it receives
     * null.
     */
    private Bundle tmpSavedInstanceState;
    private IntroView introView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// An ArrayIndexOutOfBoundsException from super.onCreate is printed and creation continues.
		try {
			super.onCreate(savedInstanceState);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
 		}
        setContentView(R.layout.activity_login);

		mHandler = new Handler();
		mDensity = getResources().getDisplayMetrics().density;

		mAccountManager = AccountManager.get(this);
		mAccountType = getString(R.string.wialon_account_type);

		// Any existing session is logged out, and the result ignored, so the new login doesn't
		// reuse it.
		if (Session.getInstance().getId() != null) {
            Session.getInstance().logout(new ResponseHandler() {});
        }
        UIUtils.setVisibility(false, findViewById(R.id.introContainer));
        login(savedInstanceState);
    }

	/**
	 * Runs only on first creation; after recreation the fragment manager restores fragments
	 * itself, and adding the splash again would duplicate it. Order of choice: intent hash, then
	 * active account, then a delayed login screen, then the add-account button alone when no
	 * accounts exist.
	 */
	private void login(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			getFragmentManager()
					.beginTransaction()
					.add(R.id.splash_logo_container,
							new SplashFragment())
					.commitAllowingStateLoss();
			// Shared failure path: whichever route fails, the login screen is shown so another
			// account can be picked.
			ResponseHandler callback = new ResponseHandler() {
                @Override
                public void onFailure(int errorCode, Throwable throwableError) {
                    super.onFailure(errorCode, throwableError);
                    // a refused hash is not tried again: the account picked next signs in
                    authHash = null;
                    if (mHandler != null) {
                        mHandler.post(mShowLogin); // post to ui queue
                    }
                }
            };

			if (getIntent().getStringExtra("wialon_auth_hash_key") != null) {
				authHash = getIntent().getStringExtra("wialon_auth_hash_key");
				login(null, callback);
			} else {
				Account[] accounts = mAccountManager.getAccountsByType(mAccountType);
				if (accounts != null && accounts.length > 0) { // Has account
					Account activeAccount = WialonAccountGeneral.getAppActiveAccount(this, mAccountType);
					if (activeAccount != null) {
						login(activeAccount, callback);
					} else {
						// Accounts exist but none is active: the login screen waits one animation
						// length so the splash shows first, unless SKIP_SPLASH is set.
						mHandler.postDelayed(mShowLogin,
								getIntent().getBooleanExtra(SKIP_SPLASH,
										false) ? 0 : getResources()
										.getInteger(
												R.integer.login_anim_duration_ms)); // post to ui queue
					}
				} else {
					findViewById(R.id.add_account).setVisibility(
							View.VISIBLE);
				}
			}
		}
	}

    /**
     * Loads three string arrays from resources and hands them to IntroView with the skip and done
     * labels and text colour; FinishButtonClickListener ends the intro.
     */
    private void initIntroView() {
        introView = (IntroView) findViewById(R.id.introView);

        int[] slidesId = {R.array.slides};
        int[] slidesTextId = {R.array.tutorial_titles};
        int[] slidesDescId = {R.array.tutorial_bodies};

        String[] slides = getResources().getStringArray(slidesId[0]);
        String[] slidesText = getResources().getStringArray(slidesTextId[0]);
        String[] slidesDesc = getResources().getStringArray(slidesDescId[0]);
        int colorTxt = getResources().getColor(R.color.tutorial_view_text_color);
        String skip = getString(R.string.skip);
        String finish = getString(R.string.done);

        introView.setData(slides, slidesText, slidesDesc, skip, finish, colorTxt, new FinishButtonClickListener());
        introView.setTopButtonTextColor(colorTxt);
    }

    /**
     * Hides the intro, shows the login container, saves that the intro should not show again, then
     * runs the login choice.
     */
    private class FinishButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            UIUtils.setVisibility(false, findViewById(R.id.introContainer));
            UIUtils.setVisibility(true, findViewById(R.id.loginContainer));
            LocalSettings.setShowIntro(getApplicationContext(), false);
            login(tmpSavedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // introView stays null unless initIntroView has run.
        if (introView != null)
            introView.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mAccountManager != null) {
			Account[] userAccounts = mAccountManager
					.getAccountsByType(mAccountType);

			// With no accounts of this type, goToFirstScreen posts mHideLogin, leaving only the
			// logo and the add-account button.
			if (userAccounts.length == 0) {
				goToFirstScreen();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHandler != null) {
			// Clears every pending post; nulling mHandler makes later callbacks skip their posts
			// through the null checks.
			mHandler.removeCallbacksAndMessages(null); // remove pending posts
														// from ui queue
			mHandler = null;
		}
	}

	/**
	 * With authHash set, starts the session if needed, using the base URL stored on the account
	 * when one is given, and logs in with a null user name. Otherwise it requests a
	 * "token_type_full_access" token, passing this activity so AccountManager can launch any login
	 * UI; TokenCallback handles the result.
	 */
	public void login(Account account,
                      ResponseHandler callback) {
		if (authHash != null) {
			if (!Session.getInstance().isInitialized()) {
				String baseUrlExtra = null;
				if (account != null) {
                    baseUrlExtra = mAccountManager.getUserData(account, "key_base_url_extra");
				}
                String serverSdkUrl = MapUtils.getServerSdkUrl(LoginActivity.this, baseUrlExtra);
				Session.getInstance().initSession(serverSdkUrl);
			}
			Session.getInstance().loginAuthHash(authHash, new LoginHandler(null, callback));
		} else {
			Bundle options = new Bundle();
			mAccountManager.getAuthToken(account,
					"token_type_full_access", options, this,
					new TokenCallback(callback), null);
		}
	}

	/**
	 * Needs a network, or only a dialog appears. For an existing user name, the options carry that
	 * name and the base URL of the first account with that name among all accounts of any type,
	 * and the app's active-account mark is cleared.
	 */
	public void addAccount(String userName) {
		if (isNetworkAvailable(this)) {
			AccountManager accountManager = AccountManager.get(this);
			Bundle options = new Bundle();
			options.putString("key_package_extra", getPackageName());
            if (userName != null && !userName.isEmpty()) {
                options.putString("key_exists_user", userName);
                Account[] exist_accounts = accountManager.getAccounts();
                for (Account exist_account : exist_accounts) {
                    if (exist_account.name.equals(userName)) {
                        try {
                            String urlExtra = accountManager.getUserData(exist_account, "key_base_url_extra");
                            options.putString("key_base_url_extra", urlExtra);
                            WialonAccountGeneral.removeAppActiveAccount(this, mAccountType, null);
                            break;
                        } catch (SecurityException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
            }
			accountManager.addAccount(mAccountType,
                    "token_type_full_access", null, options,
                    this, new TokenCallback(null, true),
                    null);
		} else {
			UIUtils.showErrorDialog(this, R.string.no_connection);
		}
	}

	/**
	 * View-argument overload for a layout click; the empty name skips the existing-user options.
	 */
	public void addAccount(View view) {
		addAccount("");
	}

	public void goToFirstScreen() {
		mHandler.post(mHideLogin);
	}

	private static void updateUnitsDataFlagsValue() {
	};

	/**
	 * Every request between startBatch and finishBatch is queued and sent as one request with a
	 * 30000 ms timeout, and callback receives the batch result, so startBatch must come first.
	 * Per-user caches are reset here.
	 */
	public static void doPostLoginInitialization(ResponseHandler callback) {
		RemoteHttpClient.getInstance().startBatch();

        // Null selects all units by type, up to 100; a non-empty array selects that collection; an
        // empty array sets neither, so neither update spec is sent below.
        JsonArray jArrMonitoringUnits = MonitoringUnitsUtils.getMonitoringUnitsArray();

		User user = Session.getInstance().getCurrUser();
		TimeUtils.resetCalendar();
        MemoryCache.unitInfoFlags = -1L;
        MemoryCache.mapRestrictIconsAlertWasShown = false;
		if (user != null) {
            user.getLocale(new ResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    super.onSuccess(response);
                    Type mapType = new TypeToken<Map<String,String>>(){}.getType();
                    MemoryCache.locale = Session.getInstance().getGson().fromJson(response, mapType);
                }
            });
			AddressUtils.cleanAddressesCache();
			try {
				TimeUtils.resetCalendar();
			} catch (Exception e) {
				e.printStackTrace();
			}
			int geoCodingFlags = Gis.getLevelFlags(4, 5, 3, 0, 0);
			Gis.geocodingParams.flags = geoCodingFlags;
			// Expected form is "flags_radius_dist", for example "1234_5_10" giving flags 1234,
			// city radius 5.0 and distance 10.0; any other part count is ignored.
			String usAddr = user.getCustomProperty("us_addr_fmt", "");
			if (!TextUtils.isEmpty(usAddr)) {
                String[] parts = usAddr.split("_");
                if(parts.length == 3) {
                    try {
                        // A non-numeric flags part keeps the default flags.
                        geoCodingFlags = Integer.valueOf(parts[0]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    String cityRadius = parts[1];
                    String distFromUnit = parts[2];
                    Gis.geocodingParams.flags = geoCodingFlags;
                    try {
                        // Both values share one try, so a bad radius also leaves the distance
                        // unset.
                        Gis.geocodingParams.city_radius = Double.valueOf(cityRadius);
                        Gis.geocodingParams.dist_from_unit = Double.valueOf(distFromUnit);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
			}
            MemoryCache.userMeasure = user.getMeasureUnits();
			if (Session.getInstance().getRenderer() != null) {
				Session.getInstance()
						.getRenderer()
						.setLocale(
								DateTime.getTimezoneOffset(),
								Locale.getDefault().getLanguage(),
								MapUtils.getDensityConstant(mDensity),
								new ResponseHandler() {});
			}

			// Custom property "m_ge" equal to "1" turns on the geofence layer.
			boolean showGeofences = Session.getInstance().getCurrUser() != null ?
					Session.getInstance().getCurrUser().getCustomProperty("m_ge", "0").equals("1") : false;
			if (showGeofences) {
				UnitUtils.createGeofencesLayer(new ResponseHandler() {

				});
			}
		}

		updateUnitsDataFlagsValue();
		final UpdateSpec updateSpec = new UpdateSpec();
		updateSpec.setMode(1);
		if (jArrMonitoringUnits == null) {
			updateSpec.setType("type");
			updateSpec.setData(Item.ItemType.avl_unit);
			updateSpec.setMaxItems(100);
		} else {
			if(jArrMonitoringUnits.size() > 0) {
				updateSpec.setType("col");
				updateSpec.setData(jArrMonitoringUnits);
			}
		}
		updateSpec.setFlags(MemoryCache.unitsUpdateDataFlags);

		// Requests the current user's mobile-apps data alongside the units.
		final UpdateSpec userSpec = new UpdateSpec();
        JsonArray userDataArr = new JsonArray();
        userDataArr.add(new JsonPrimitive(user.getId()));
		userSpec.setData(userDataArr);
		userSpec.setFlags(User.dataFlag.mobileApps.getValue());
		userSpec.setType("col");
		userSpec.setMode(1);

        // Both specs are sent together only when the unit spec got a type and data; an empty
        // monitoring list drops the user spec as well.
        if (updateSpec.getType() != null && updateSpec.getData() != null) {
            Session.getInstance().updateDataFlags(new UpdateSpec[]{updateSpec, userSpec}, new ResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    super.onSuccess(response);
                    // Only for the all-units request, the ids of every loaded unit are stored
                    // through MonitoringUnitsUtils as the monitoring list.
                    if (updateSpec.getType().equals("type") && updateSpec.getData().equals(Item.ItemType.avl_unit)) {
                        Collection<Unit> units = Session.getInstance().getItems(Unit.class);
                        List<Long> ids = new ArrayList<>();
                        if (units != null) {
                            for(Unit unit: units) {
                                ids.add(unit.getId());
                            }
                        }
                        MonitoringUnitsUtils.updateMonitoringUnitsUsersProperty(ids);
                    }
                }
            });
        }

		// Execute the whole batch in one request
		RemoteHttpClient.getInstance().finishBatch(callback,
				30000);
	}

	/**
	 * Starts the session on the account's server URL on every call, then logs in with authHash
	 * when set, otherwise with the token. Without a network it reports failure code 4 to the
	 * callback, which in the TokenCallback path removes progress and reshows login, and then shows
	 * a dialog.
	 */
	public void loginToken(final String user, String token, String baseUrl,
			final ResponseHandler callback) {
		if (isNetworkAvailable(this)) {
			final Session session = Session.getInstance();
            String serverSdkUrl = MapUtils.getServerSdkUrl(LoginActivity.this, baseUrl);
			session.initSession(serverSdkUrl);
			if (authHash != null) {
				session.loginAuthHash(authHash, new LoginHandler(user, callback));
			} else {
				session.loginToken(token, "wialon_mobile_client",
						"example.client.app", new LoginHandler(user, callback));
			}

		} else {
			callback.onFailure(4, null);
			UIUtils.showErrorDialog(this, R.string.no_connection);
		}
	}

	/**
	 * True only when an active network exists and is connected; getActiveNetworkInfo returns null
	 * when there is none.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}
