/*
 * Runs the main screen. It keeps three fragment areas: content_container shows one main fragment
 * at a time, secondary_menu_container stacks overlays such as the secondary menu, front map and
 * previews, and a left SlidingMenu hosts SlidingMenuFragment. Fragments are looked up by tags
 * equal to their class names. Every map command is forwarded to whatever fragment is tagged with
 * WialonApp.getMapFragmentClass()'s name. onResume requires a live Session and otherwise restarts
 * through LoginActivity. An invalidSession event restores a token through AccountManager, then
 * mRestoreCallback, then onNewIntent(null), which rebuilds EventsService and calls onNewSession on
 * each registered SessionHandler. The keep-screen-on flag follows a stored mode and power
 * broadcasts.
 */
package com.jalberix.wialon_client.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.jalberix.internal.oauth_android.WialonAccountGeneral;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.WialonApp;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.services.EventsService;
import com.jalberix.wialon_client.ui.adapters.ContentAdapter;
import com.jalberix.wialon_client.ui.adapters.TabListAdapter;
import com.jalberix.wialon_client.ui.fragments.FrontMapFragment;
import com.jalberix.wialon_client.ui.fragments.NotificationPreviewFragment;
import com.jalberix.wialon_client.ui.fragments.NotificationsFragment;
import com.jalberix.wialon_client.ui.fragments.SecondaryMenuFragment;
import com.jalberix.wialon_client.ui.fragments.SlidingMenuFragment;
import com.jalberix.wialon_client.ui.fragments.UnitPreviewFragment;
import com.jalberix.wialon_client.ui.fragments.UnitsFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseMapFragment;
import com.jalberix.wialon_client.ui.fragments.dialogs.OkCancelDialogFragment;
import com.jalberix.wialon_client.ui.views.timeline.OnAttachEventListener;
import com.jalberix.wialon_client.ui.views.timeline.PopupEventEntity;
import com.jalberix.wialon_client.ui.views.timeline.TimelineFragment;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.PushUtils;
import com.jalberix.wialon_client.utils.SessionHandler;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.Utils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.wialon.core.EventHandler;
import com.wialon.core.Session;
import com.wialon.item.User;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("MagicConstant")
public class MainActivity extends AppCompatActivity {

	/**
	 * Created in addSlidingMenu during onCreate. Several methods check it for null, but
	 * onBackPressed, switchContent, hideMenuIfNeeded and onSaveInstanceState use it directly, so
	 * they rely on onCreate having already run.
	 */
	private SlidingMenu mMenu;

	/**
	 * Set true only in onResume when the session is alive, and false in onPause. It decides
	 * whether a delayed showContent runs after the menu closes, whether an invalid session is
	 * restored or the activity finishes, and whether a successful restore refreshes the screen.
	 */
	private boolean mIsActivityVisible;

	/**
	 * Width in pixels of the edge strip where a drag can open the menu. addSlidingMenu fills it
	 * from 20 dp, and setMenuTouchModeEnabled switches the margin between this value and 0.
	 */
	private int slidingMenuTouch;

	private static final String MENU_IS_OPEN_KEY = "menu_is_open_key";

	/**
	 * Intent extra that holds the signed-in user's name. restoreSession uses it to pick the
	 * matching account, and onNewIntent uses it to notice that a different user is now signed in.
	 */
	private static final String WIALON_CUR_USER_KEY = "wialon_cur_user_key";

	/**
	 * Receiver for phone locale change.
	 */
	private BroadcastReceiver mChangeLocaleReceiver = new BroadcastReceiver() {

		// Any locale change ends the whole process instead of updating each screen, so no view
		// keeps text from the old locale.
		@Override
		public void onReceive(Context context, Intent intent) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	};

	/**
	 * Setup order matters: the layout must exist before fragments are added to its containers, and
	 * the sliding menu must exist before any push-driven navigation or state restore uses mMenu.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//clear out-of-date local notifications
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on a background thread so the database cleanup does not block the main
				// thread during startup.
				NotificationsDbHelper.getInstance(MainActivity.this).clearOutOfDateNotifications();
			}
		}).start();

		User user = Session.getInstance().getCurrUser();
		// The name is saved in the launching intent so a later session restore can find the same
		// account, even after the Session singleton has logged out.
		if (user != null) {
			getIntent().putExtra(WIALON_CUR_USER_KEY, user.getName());
		}

		// Any previous service is destroyed before being replaced, the same pattern onNewIntent
		// uses, so only one EventsService is live at a time.
		if(mEventsService != null){
			mEventsService.destroy();
		}
		mEventsService = new EventsService();

		setContentView(R.layout.activity_main);

		final FragmentManager fragmentManager = getFragmentManager();
		// Initial fragments are added only on a fresh start. On recreation the FragmentManager
		// restores them itself, and adding them again would put duplicates into the containers.
		if (savedInstanceState == null) {
			SecondaryMenuFragment secondaryMenuFragment = new SecondaryMenuFragment();
			// Registered so it receives onNewSession when the session is rebuilt. The units list
			// and the sliding menu are registered the same way.
			mSessionHandlers.add(secondaryMenuFragment);

			Bundle bundle = new Bundle();
			// The secondary menu starts with the unit title and hidden. It is shown later by
			// setSecondaryMenuVisibility when a unit is opened on the map.
			bundle.putString("header_title_text", getString(R.string.unit));
			secondaryMenuFragment.setArguments(bundle);

			UnitsFragment unitsFragment = new UnitsFragment();
			mSessionHandlers.add(unitsFragment);

			bundle = new Bundle();
			// Index 0 of sliding_menu_names is the units list title. The notifications screens use
			// index 2 of the same array.
			bundle.putString("header_title_text",
					getResources().getStringArray(R.array.sliding_menu_names)[0]);
			unitsFragment.setArguments(bundle);

			// The front map overlay goes into the same secondary container as the hidden secondary
			// menu and stays visible on top of the content.
			FrontMapFragment frontMapFragment = new FrontMapFragment();

			fragmentManager.beginTransaction()
					.disallowAddToBackStack()
					.add(R.id.content_container, unitsFragment, UnitsFragment.class.getName())
					.add(R.id.secondary_menu_container, secondaryMenuFragment,
							SecondaryMenuFragment.class.getName()).hide(secondaryMenuFragment)
					.add(R.id.secondary_menu_container, frontMapFragment,
							FrontMapFragment.class.getName())
					.commit();
		}

		addInvalidateSessionListener();

		addSlidingMenu();

		pushesCheck();

		// A launch from a push notification needs a session. Without a session id the activity
		// restarts through login and passes the push flag along. With one, the notifications list
		// opens after a 1000 ms delay, which gives the transaction committed above time to run.
		if (getIntent().getBooleanExtra("push_notification_show", false)) {
			if (Session.getInstance().getId() == null) {
				restart();
			} else {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						showNotifications();
					}
				}, 1000);
			}
		}

		// Both receivers are unregistered in onDestroy. The power receiver is stored in
		// plugInControlReceiver in the same expression so it can be unregistered.
		registerReceiver(mChangeLocaleReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
		registerReceiver(plugInControlReceiver = new PlugInControlReceiver(), new IntentFilter() {
			{
				addAction(Intent.ACTION_POWER_CONNECTED);
				addAction(Intent.ACTION_POWER_DISCONNECTED);
			}
		});
	}

	/**
	 * The screen mode is applied again on every start because onStop always clears the
	 * keep-screen-on flag.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Init screen mode
		initScreenMode(LocalSettings.getBlockScreenMode(this));
	}

	/**
	 * Mode 0 keeps the screen on only while Utils.isCharging reports charging, mode 1 always keeps
	 * it on, and mode 2 never does. Any other value leaves the window flag as it is. For example,
	 * mode 0 on a phone without a charger clears the flag, and PlugInControlReceiver sets it again
	 * when power is connected.
	 */
	public void initScreenMode(int screenMode) {
		switch (screenMode) {
			case 0:
				// keep screen on only while charging
				if (Utils.isCharging(this))
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			case 1:
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			case 2:
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Clear FLAG_KEEP_SCREEN_ON
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Check registration and show dialog to opt for enabling push notifications.
	 */
	public void pushesCheck() {
		// Nothing happens unless PushUtils.checkPlayServices passes. An empty stored registration
		// id triggers a new registration. The push app is added to the user only after the user
		// accepts both dialogs, and it uses the id returned by registration. A stored id that is
		// no longer valid is renewed silently, and the user's push app is updated only if the new
		// id differs.
		if (PushUtils.checkPlayServices(this)) {
			final String regId = PushUtils.getRegistrationId(getApplicationContext());
			if (regId.isEmpty()) {
				PushUtils.registerInBackground(getApplicationContext(), new ResponseHandler() {
					@Override
					public void onSuccess(final String response) {
						UIUtils.showOkCancelDialog(MainActivity.this, R.string.app_name,
								R.string.notifications_dialog_phrase, R.string.ok,
								new OkCancelDialogFragment.BtnListener() {
									@Override
									public void onPressed() {
										UIUtils.showSameRemoteAppsDialog(MainActivity.this,
												new Runnable() {
													@Override
													public void run() {
														PushUtils.addPushAppToWialonUser(getApplicationContext(),
																response);
													}
												}, true);
									}
								});
					}
				});
			} else if (!PushUtils.isRegistrationIdValid(getApplicationContext())) {
				PushUtils.registerInBackground(getApplicationContext(), new ResponseHandler() {
					@Override
					public void onSuccess(String response) {
						// regId is the old stored id captured before registration, so the update
						// runs only when registration returns a different one.
						if (!regId.equals(response)) {
							PushUtils.updateUserPushAppIfNeeded(regId, response);
						}
					}
				});
			}
		}
	}

	/**
	 * Does nothing when no FrontMapFragment is tagged. Neither this method nor
	 * hideFrontMapFragment adds the change to the back stack.
	 */
	public void showFrontMapFragment() {
		FrontMapFragment frontMapFragment = getFrontMapFragment();
		if (frontMapFragment != null) {
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.disallowAddToBackStack();
			fragmentTransaction.show(frontMapFragment);
			fragmentTransaction.commit();
		}
	}

	public void hideFrontMapFragment() {
		FrontMapFragment frontMapFragment = getFrontMapFragment();
		if (frontMapFragment != null) {
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.disallowAddToBackStack();
			fragmentTransaction.hide(frontMapFragment);
			fragmentTransaction.commit();
		}
	}

	/**
	 * Finds the fragment by the class-name tag it was added with in onCreate. It returns null if
	 * it was never added.
	 */
	public FrontMapFragment getFrontMapFragment() {
		return (FrontMapFragment) getFragmentManager().findFragmentByTag(FrontMapFragment.class.getName());
	}

	private SlidingMenuFragment getSlidingMenuFragment() {
		return (SlidingMenuFragment) getFragmentManager().findFragmentByTag(
				SlidingMenuFragment.class.getName());
	}

	public SecondaryMenuFragment getSecondaryMenuFragment() {
		return (SecondaryMenuFragment) getFragmentManager().findFragmentByTag(
				SecondaryMenuFragment.class.getName());
	}

	/**
	 * Returns 0 when the secondary menu fragment is not present, so callers can use the value as
	 * padding without a null check.
	 */
	public int getHeaderContainerHeight() {
		SecondaryMenuFragment secondaryMenuFragment = getSecondaryMenuFragment();
		return secondaryMenuFragment != null ? secondaryMenuFragment.getHeaderContainerHeight() : 0;
	}

	/**
	 * Reopens the menu if it was open when state was saved. This runs after onCreate, so mMenu
	 * exists, and the menu fragment's selection is updated to match the restored content.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		boolean menuIsOpen = savedInstanceState != null
				&& savedInstanceState.getBoolean(MENU_IS_OPEN_KEY, false);
		if (menuIsOpen) {
			mMenu.showMenu();
			getSlidingMenuFragment().updateSelectedPosition(getCurrentContentFragment());
		}
	}

	/**
	 * Perform tokens restoring.
	 *
	 * param baseUrl wialon base url
	 */
	private void restoreSession(final String baseUrl) {
		// Without a saved user name there is nothing to restore, so the login screen opens. With
		// one, only the first account of the app's account type whose name matches is used. If no
		// account matches, nothing further happens.
		String curUser = getIntent().getStringExtra(WIALON_CUR_USER_KEY);
		if (curUser != null) {
			AccountManager accountManager = AccountManager.get(this);
			Account[] accounts = accountManager.getAccountsByType(
					getString(R.string.wialon_account_type));
			for (Account account : accounts) {
				if (account.name.equals(curUser)) {
					Bundle options = new Bundle();
					// Passing the activity lets AccountManager start its own prompt if the token
					// cannot be issued silently. The callback runs with the result once it is
					// ready.
					accountManager.getAuthToken(account, "token_type_full_access",
							options, this, new AccountManagerCallback<Bundle>() {
								@Override
								public void run(AccountManagerFuture<Bundle> future) {
									try {
										// getResult throws if the request failed or was canceled.
										// Every exception here, and a bundle with no token under
										// either key, falls back to the login screen.
										Bundle bnd = future.getResult();
										String token = bnd
												.getString(AccountManager.KEY_AUTHTOKEN);
										if (token == null) {
											token = bnd.getString(
													"key_token_extra");
											if (token == null) {
												goToLoginScreen(false);
												return;
											}
										}
										// The session is initialized with the saved base URL only
										// if it has not been set up yet. The token login then
										// reports its result to mRestoreCallback.
										if (!Session.getInstance().isInitialized()) {
											Session.getInstance().initSession(baseUrl);
										}
										Session.getInstance()
												.loginToken(token, "wialon_mobile_client",
														"YOUR_CLIENT_APP_ID",
														mRestoreCallback);
									} catch (Exception e) {
										e.printStackTrace();
										goToLoginScreen(false);
									}
								}
							}, null);
					break;
				}
			}
		} else {
			goToLoginScreen(false);
		}
	}

	/**
	 * Add InvalidSession event listener.
	 */
	private void addInvalidateSessionListener() {
		// Paired with removeListener in onDestroy. The handler restores or finishes when the
		// server reports the session as invalid.
		Session.getInstance()
				.addListener(mSessionEventHandler, Session.events.invalidSession);
	}

	/**
	 * Set map center to appropriate unit.
	 *
	 * param latitude  The latitude of the map center.
	 * param longitude The longitude of the map center.
	 */
	public void setMapCenter(double latitude, double longitude) {
		// Every map delegate below follows the same pattern: it looks up the fragment tagged with
		// WialonApp.getMapFragmentClass()'s name and does nothing unless that fragment exists and
		// is a BaseMapFragment.
		Fragment mapFragment = getFragmentManager().findFragmentByTag(
				WialonApp.getMapFragmentClass().getName());
		if (mapFragment != null && mapFragment instanceof BaseMapFragment) {
			((BaseMapFragment) mapFragment).centerMap(latitude, longitude);
		}
	}

	/**
	 * Set map center to appropriate unit.
	 *
	 * param latitude  The latitude of the map center.
	 * param longitude The longitude of the map center.
	 */
	public void setMapCenterWithMarkerPadding(double latitude, double longitude) {
		// Same as setMapCenter, but the map fragment applies its marker padding while centering.
		Fragment mapFragment = getFragmentManager().findFragmentByTag(
				WialonApp.getMapFragmentClass().getName());
		if (mapFragment != null && mapFragment instanceof BaseMapFragment) {
			((BaseMapFragment) mapFragment).centerMapWithMarkerPadding(latitude, longitude);
		}
	}

	/**
	 * Set map center to appropriate unit.
	 *
	 * param latitude  The latitude of the map center.
	 * param longitude The longitude of the map center.
	 */
	public void setMapCenterWithCustomPadding(double latitude, double longitude, int paddingLeft,
											  int paddingTop, int paddingRight, int paddingBottom) {
		// Same lookup as setMapCenter. All four padding values are passed to the map fragment
		// unchanged.
		Fragment mapFragment = getFragmentManager().findFragmentByTag(
				WialonApp.getMapFragmentClass().getName());
		if (mapFragment != null && mapFragment instanceof BaseMapFragment) {
			((BaseMapFragment) mapFragment)
					.centerMapWithCustomPadding(latitude, longitude, paddingLeft, paddingTop,
							paddingRight, paddingBottom);
		}
	}

	/**
	 * Set custom map padding.
	 *
	 * param paddingLeft   Padding from left.
	 * param paddingTop    Padding from top.
	 * param paddingRight  Padding from right.
	 * param paddingBottom Padding from bottom.
	 */
	public void setMapPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom,
							  boolean needToCenter) {
		// needToCenter is handed to the map fragment together with the new padding.
		Fragment mapFragment = getFragmentManager().findFragmentByTag(
				WialonApp.getMapFragmentClass().getName());
		if (mapFragment != null && mapFragment instanceof BaseMapFragment) {
			((BaseMapFragment) mapFragment).setMapPadding(paddingLeft, paddingTop,
					paddingRight, paddingBottom, needToCenter);
		}
	}

	/**
	 * A null header type leaves the header type stored in the secondary menu's arguments
	 * unchanged.
	 */
	public void setSecondaryMenuVisibility(boolean visible) {
		setSecondaryMenuVisibility(visible, null);
	}

	/**
	 * Change header type and set secondary menu visible or hide it.
	 *
	 * param visible
	 */
	public void setSecondaryMenuVisibility(boolean visible, BaseHeaderFragment.HeaderType headerType) {
		// The header type is written into the existing fragment's argument bundle before it is
		// shown. A commit after the activity has saved its state throws IllegalStateException,
		// which is caught and logged, so the call then changes nothing.
		try {
			SecondaryMenuFragment secondaryMenuFragment = getSecondaryMenuFragment();
			if (secondaryMenuFragment != null) {
				if (headerType != null) {
					Bundle args = secondaryMenuFragment.getArguments();
					args.putString("key_header_type", headerType.name());
				}
				FragmentTransaction fragmentTransaction =
						getFragmentManager().beginTransaction();
				fragmentTransaction.disallowAddToBackStack();
				if (visible) {
					fragmentTransaction.show(secondaryMenuFragment);
				} else {
					fragmentTransaction.hide(secondaryMenuFragment);
				}
				fragmentTransaction.commit();
			}
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
		}
	}

	/**
	 * A margin of 0 turns off opening the menu by dragging from the edge, while the toggle button
	 * still works.
	 */
	public void setMenuTouchModeEnabled(boolean isEnabled) {
		if (mMenu != null) {
			mMenu.setTouchmodeMarginThreshold(isEnabled ? slidingMenuTouch : 0);
		}
	}

	/**
	 * Has the signature of a click handler. It toggles the menu with animation and hides the soft
	 * keyboard so it does not cover the menu.
	 */
	public void toggleMenu(View v) {
		if (mMenu != null) {
			mMenu.toggle(true);
			UIUtils.hideSoftKeyboard(this);
		}
	}

	/**
	 * The menu state is put in the bundle before super runs. onRestoreInstanceState reads it back
	 * to reopen the menu.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			outState.putBoolean(MENU_IS_OPEN_KEY, mMenu.isMenuShowing());
			super.onSaveInstanceState(outState);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Add left sliding menu.
	 */
	private void addSlidingMenu() {
		// TOUCHMODE_MARGIN means only a drag that starts within the margin set by
		// setMenuTouchModeEnabled can pull the menu open.
		mMenu = new SlidingMenu(this);
		mMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

		final int threshold = 20;

		slidingMenuTouch = (int) UIUtils.dpToPx(threshold);
		setMenuTouchModeEnabled(true);

		// The menu panel is 250 dp wide. The content behind it scrolls at half speed, and both
		// sides fade by 0.35.
		int width = (int) UIUtils.dpToPx(250);

		mMenu.setBehindWidth(width);
		mMenu.setAboveOffset(0);
		mMenu.setFadeEnabled(true);
		mMenu.setShadowWidthRes(R.dimen.sliding_menu_shadow_width);
		mMenu.setShadowDrawable(R.drawable.sliding_menu_shadow);
		mMenu.setContentFadeEnabled(true);
		mMenu.setFadeDegree(0.35f);
		mMenu.setContentFadeDegree(0.35f);
		mMenu.setMode(SlidingMenu.LEFT);
		mMenu.setBehindScrollScale(0.5f);
		mMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

		// The menu host is a FrameLayout built in code and given the id menu_container, so the
		// fragment transaction below has a container to place SlidingMenuFragment into. It must be
		// set as the menu before that transaction runs.
		FrameLayout frameLayout = new FrameLayout(this);
		ViewGroup.LayoutParams params =
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
		frameLayout.setLayoutParams(params);
		frameLayout.setId(R.id.menu_container);
		mMenu.setMenu(frameLayout);

		SlidingMenuFragment menuFragment = new SlidingMenuFragment();
		mSessionHandlers.add(menuFragment);

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		// replace, not add, is used, so any fragment already in menu_container is swapped out for
		// this new instance, which is the one registered as a session handler.
		fragmentTransaction.replace(R.id.menu_container,
				menuFragment, SlidingMenuFragment.class.getName()).commit();

		mMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			public void onOpen() {
				// Every menu_toggle ImageView in the window switches to a close icon. A view can
				// choose its own icon by storing a drawable resource id under the close_button_key
				// tag, and otherwise the default close icon is used.
				List<View> menuToggles = UIUtils.getViewsById(getWindow().getDecorView(),
						R.id.menu_toggle);
				if (menuToggles != null) {
					for (View view : menuToggles) {
						if (view instanceof ImageView) {
							Object closeTag = view.getTag(R.id.close_button_key);
							if (closeTag != null && closeTag instanceof Integer) {
								((ImageView) view).setImageResource((Integer) closeTag);
							} else {
								((ImageView) view).setImageResource(R.drawable.menu_close);
							}
						}
					}
				}

				// Keeps the highlighted menu row in step with the fragment currently shown as
				// content. Any failure here is only logged.
				try {
					getSlidingMenuFragment()
							.updateSelectedPosition(getCurrentContentFragment());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		mMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
			public void onClose() {
				// Every menu_toggle ImageView gets the plain menu icon back, undoing the onOpen
				// change.
				List<View> menuToggles = UIUtils.getViewsById(getWindow().getDecorView(),
						R.id.menu_toggle);
				if (menuToggles != null) {
					for (View view : menuToggles) {
						if (view instanceof ImageView) {
							((ImageView) view).setImageResource(R.drawable.menu);
						}
					}
				}
			}
		});
	}

	/**
	 * Perform logout operation.
	 *
	 * param v logout view in sliding menu
	 */
	public void logout(View v) {
		// The menu closes without animation before the account is removed.
		if (mMenu != null) {
			mMenu.showContent(false);
		}

		// The account is removed first. Everything else runs in the callback once removal
		// completes: the saved temporary user is cleared, the session is logged out only when a
		// future was delivered, the events service is destroyed, map resources are released, and
		// the login screen opens without the splash. A failure in any step before the login screen
		// is logged and stops the rest.
		WialonAccountGeneral.removeAppActiveAccount(this,
				getString(R.string.wialon_account_type),
				new AccountManagerCallback<Bundle>() {
					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						try {
							//clear saved temporary user
							getSharedPreferences("shared_preferences_key", MODE_PRIVATE)
									.edit().putString("shared_preferences_tmp_user", "").commit();
							if (future != null) {
								Session.getInstance().logout(
										new ResponseHandler() {
										});
							}
							if(mEventsService != null){
								mEventsService.destroy();
							}
							try {
								BaseMapFragment baseMapFragment = getMapFragment();
								if(baseMapFragment != null){
									baseMapFragment.clearMapResources();
								}
							} catch (Exception e){
								e.printStackTrace();
							}

							goToLoginScreen(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Back actions are tried in a fixed priority: close an open menu, pop the fragment back stack,
	 * leave the unit view with a back button, close a notification preview, close a unit preview,
	 * return from a notifications list to its previous screen, or finally move the task to the
	 * background.
	 */
	@Override
	public void onBackPressed() {
		if (mMenu.isMenuShowing()) {
			mMenu.showContent();
		} else if (getFragmentManager().getBackStackEntryCount() > 0) {
			back(null);
		} else if (getSecondaryMenuFragment() != null && getSecondaryMenuFragment().isVisible() &&
				getSecondaryMenuFragment().hasBackButton()) {
			// Returns to the units list from the unit view. Pending transactions run before the
			// timeline is hidden so the switch is finished first.
			switchContent(getFragmentManager().findFragmentByTag(UnitsFragment.class.getName()));
			clearEventsOnMap();
			getFragmentManager().executePendingTransactions();
			changeTimelineVisibility(false);
		} else if (getFragmentManager()
				.findFragmentByTag(NotificationPreviewFragment.class.getName()) != null) {
			clearEventsOnMap();
			switchContent(
					getFragmentManager().findFragmentByTag(NotificationsFragment.class.getName()));
			getFragmentManager().beginTransaction().disallowAddToBackStack()
					.remove(getFragmentManager()
							.findFragmentByTag(NotificationPreviewFragment.class.getName()))
					.commit();
			getFragmentManager().executePendingTransactions();
		} else if (getFragmentManager().findFragmentByTag(UnitPreviewFragment.class.getName()) !=
				null) {
			clearEventsOnMap();
			switchContent(
					getFragmentManager().findFragmentByTag(NotificationsFragment.class.getName()));
			getFragmentManager().beginTransaction().disallowAddToBackStack()
					.remove(getFragmentManager()
							.findFragmentByTag(UnitPreviewFragment.class.getName()))
					.commit();
			getFragmentManager().executePendingTransactions();
		} else if (getCurrentContentFragment() != null &&
				getCurrentContentFragment() instanceof NotificationsFragment &&
				((BaseHeaderFragment) getCurrentContentFragment()).hasBackButton()) {
			// prev_fragment holds the class name of the screen that opened this list, and defaults
			// to the units list. If that screen was the map, the map reopens on the unit stored
			// under unit_id_key with the secondary menu shown.
			final String prevFragmentTag =
					getCurrentContentFragment().getArguments().getString("prev_fragment",
							UnitsFragment.class.getName());
			Fragment fragment = getFragmentManager().findFragmentByTag(prevFragmentTag);
			if (WialonApp.getMapFragmentClass().isInstance(fragment)) {
				switchToUnitAtMapAndSecondaryMenu(
						getCurrentContentFragment().getArguments().getLong("unit_id_key"),
						BaseHeaderFragment.HeaderType.MENU_TITLE_MAP);
			} else {
				switchContent(fragment);
			}
			getFragmentManager().executePendingTransactions();
		} else {
			// Moves the task to the background without finishing, so the activity and its session
			// stay alive.
			moveTaskToBack(true);
		}
	}

	//******
	//  MAP
	//******

	public void initMapLayer(int layerId) {
		// Passes the layer id through unchanged; the map fragment decides what it means.
		Fragment mapFragment = getFragmentManager().findFragmentByTag(
				WialonApp.getMapFragmentClass().getName());
		if (mapFragment != null && mapFragment instanceof BaseMapFragment) {
			((BaseMapFragment) mapFragment).initMapLayer(layerId);
		}
	}

	public void changeUnitNamesVisibilityOnMap(boolean visible) {
		Fragment mapFragment = getFragmentManager().findFragmentByTag(
				WialonApp.getMapFragmentClass().getName());
		if (mapFragment != null && mapFragment instanceof BaseMapFragment) {
			((BaseMapFragment) mapFragment).changeUnitNamesVisibilityOnMap(visible);
		}
	}

	public void changeUnitIconsVisibilityOnMap(boolean visible) {
		Fragment mapFragment = getFragmentManager().findFragmentByTag(
				WialonApp.getMapFragmentClass().getName());
		if (mapFragment != null && mapFragment instanceof BaseMapFragment) {
			((BaseMapFragment) mapFragment).changeUnitIconsVisibilityOnMap(visible);
		}
	}

	public void groupUnitsOnMap(boolean status) {
		Fragment mapFragment = getFragmentManager().findFragmentByTag(
				WialonApp.getMapFragmentClass().getName());
		if (mapFragment != null && mapFragment instanceof BaseMapFragment) {
			((BaseMapFragment) mapFragment).groupUnitsOnMap(status);
		}
	}

	public void changeGeofencesVisibility(boolean visible) {
		Fragment mapFragment = getFragmentManager().findFragmentByTag(
				WialonApp.getMapFragmentClass().getName());
		if (mapFragment != null && mapFragment instanceof BaseMapFragment) {
			((BaseMapFragment) mapFragment).changeGeofencesVisibility(visible);
		}
	}

	/**
	 * Returns the tagged map fragment if there is one. Otherwise it builds a new one through
	 * WialonApp.getMapFragment, registers it as a session handler and gives it an empty argument
	 * bundle, so callers can always put values into getArguments(). A new instance is not added
	 * here; switchContent adds it under its class-name tag.
	 */
	private BaseMapFragment getMapFragment() {
		BaseMapFragment mapFragment = (BaseMapFragment) getFragmentManager().findFragmentByTag(
				WialonApp.getMapFragmentClass().getName());
		if (mapFragment == null) {
			mapFragment = WialonApp.getMapFragment();
			mSessionHandlers.add(mapFragment);
			Bundle bundle = new Bundle();
			mapFragment.setArguments(bundle);
		}
		return mapFragment;
	}

	//********
	//  EVENT
	//********

	public void drawEvent(Event event) {
		Fragment mapFragment = getFragmentManager().findFragmentByTag(
				WialonApp.getMapFragmentClass().getName());
		if (mapFragment != null && mapFragment instanceof BaseMapFragment) {
			((BaseMapFragment) mapFragment).drawEvent(event);
		}
	}

	/**
	 * The listener and color are handed to the map fragment, which attaches the event to its
	 * timeline.
	 */
	public void addTimelineEvent(PopupEventEntity entity, int color,
								 OnAttachEventListener onAttachListener) {
		Fragment mapFragment = getFragmentManager().findFragmentByTag(
				WialonApp.getMapFragmentClass().getName());
		if (mapFragment != null && mapFragment instanceof BaseMapFragment) {
			((BaseMapFragment) mapFragment).addTimelineEvent(entity, color, onAttachListener);
		}
	}

	/**
	 * switchToMapWithAllUnits calls the map fragment's version with true and -1 to remove every
	 * timeline event.
	 */
	public void removeTimelineEvent(boolean shouldRemoveAll, int unitColor) {
		Fragment mapFragment = getFragmentManager().findFragmentByTag(
				WialonApp.getMapFragmentClass().getName());
		if (mapFragment != null && mapFragment instanceof BaseMapFragment) {
			((BaseMapFragment) mapFragment).removeTimelineEvent(shouldRemoveAll, unitColor);
		}
	}

	public void showTimelineEvents() {
		Fragment mapFragment = getFragmentManager().findFragmentByTag(
				WialonApp.getMapFragmentClass().getName());
		if (mapFragment != null && mapFragment instanceof BaseMapFragment) {
			((BaseMapFragment) mapFragment).showTimelineEvent();
		}
	}

	public void hideTimelineEvent() {
		Fragment mapFragment = getFragmentManager().findFragmentByTag(
				WialonApp.getMapFragmentClass().getName());
		if (mapFragment != null && mapFragment instanceof BaseMapFragment) {
			((BaseMapFragment) mapFragment).hideTimelineEvent();
		}
	}

	public void collapseBottomMenu() {
		SecondaryMenuFragment secondaryMenuFragment =
				getSecondaryMenuFragment();
		if (secondaryMenuFragment != null) {
			secondaryMenuFragment.collapseBottomMenu();
		}
	}

	public void openClusterMarkersMenu(LatLng coords, List<Long> unitsIds) {
		FrontMapFragment frontMapFragment = getFrontMapFragment();
		if (frontMapFragment != null) {
			frontMapFragment.openClusterMenu(coords, unitsIds);
		}
	}

	public void closeClusterMarkersMenu() {
		FrontMapFragment frontMapFragment = getFrontMapFragment();
		if (frontMapFragment != null) {
			frontMapFragment.closeClusterMenu();
		}
	}

	public void centerOnUnit(final LatLng latLngs, boolean withZooming) {
		Fragment mapFragment = getFragmentManager().findFragmentByTag(
				WialonApp.getMapFragmentClass().getName());
		if (mapFragment != null && mapFragment instanceof BaseMapFragment) {
			((BaseMapFragment) mapFragment).centerOnUnit(latLngs, withZooming);
		}
	}

	public void centerMap(final LatLng latLngs) {
		Fragment mapFragment = getFragmentManager().findFragmentByTag(
				WialonApp.getMapFragmentClass().getName());
		if (mapFragment != null && mapFragment instanceof BaseMapFragment) {
			((BaseMapFragment) mapFragment).centerMap(latLngs.latitude, latLngs.longitude);
		}
	}

	public void centerOnUnit(long unitId) {
		Fragment mapFragment = getFragmentManager().findFragmentByTag(
				WialonApp.getMapFragmentClass().getName());
		if (mapFragment != null && mapFragment instanceof BaseMapFragment) {
			((BaseMapFragment) mapFragment).centerOnUnit(unitId);
		}
	}

	public void clearEventsOnMap() {
		Fragment mapFragment = getFragmentManager().findFragmentByTag(
				WialonApp.getMapFragmentClass().getName());
		if (mapFragment != null && mapFragment instanceof BaseMapFragment) {
			((BaseMapFragment) mapFragment).clearEventsOnMap();
		}
	}

	public void changeTimelineVisibility(boolean visible) {
		Fragment mapFragment = getFragmentManager().findFragmentByTag(
				WialonApp.getMapFragmentClass().getName());
		if (mapFragment != null && mapFragment instanceof BaseMapFragment) {
			((BaseMapFragment) mapFragment).changeTimelineVisibilityStatus(visible);
		}
	}

	public void centerOnEvent(PopupEventEntity entity) {
		Fragment mapFragment = getFragmentManager().findFragmentByTag(
				WialonApp.getMapFragmentClass().getName());
		if (mapFragment != null && mapFragment instanceof BaseMapFragment) {
			((BaseMapFragment) mapFragment).centerOnEvent(entity);
		}
	}

	/**
	 * Returns false when no map fragment is present.
	 */
	public boolean isCenterOnAllUnitsMode() {
		boolean isAllUnits = false;
		Fragment mapFragment = getFragmentManager().findFragmentByTag(
				WialonApp.getMapFragmentClass().getName());
		if (mapFragment != null && mapFragment instanceof BaseMapFragment) {
			isAllUnits = ((BaseMapFragment) mapFragment).isCenterOnAllUnitsMode();
		}

		return isAllUnits;
	}

	//*************
	//  NAVIGATION
	//*************

	public void switchToNotificationAtMap(final long notificationId) {
		// A unit id of -1 together with the notification id tells the map fragment to show a
		// notification rather than a unit. The map becomes the content without a back-stack entry,
		// a NotificationPreviewFragment is stacked in the secondary container, and the secondary
		// menu is hidden with the map header type. Pending transactions run at the end so all of
		// this is applied before returning.
		BaseMapFragment mapFragment = getMapFragment();
		mapFragment.getArguments().putLong("unit_id_key", -1);
		mapFragment.getArguments().putLong("notification_id_key", notificationId);
		switchContent(mapFragment, false);
		mapFragment.setMenuButtonVisibility(false);
		NotificationPreviewFragment notificationsPreviewFragment =
				new NotificationPreviewFragment();
		Bundle bundle = new Bundle();
		bundle.putString("header_title_text",
				getResources().getStringArray(R.array.sliding_menu_names)[2]);
		bundle.putLong("notification_id_key", notificationId);
		notificationsPreviewFragment.setArguments(bundle);
		getFragmentManager().beginTransaction().disallowAddToBackStack()
				.add(R.id.secondary_menu_container, notificationsPreviewFragment,
						NotificationPreviewFragment.class.getName()).commit();

		setSecondaryMenuVisibility(false, BaseHeaderFragment.HeaderType.MENU_TITLE_MAP);
		getFragmentManager().executePendingTransactions();
	}

	/**
	 * Order matters: the map becomes the content and the secondary menu is shown with a back
	 * title, then pending transactions run so getSecondaryMenuFragment finds it ready before the
	 * unit id is written and both fragments update. A UnitPreviewFragment keyed by KEY_UNIT_ID is
	 * then stacked on top and committed right away.
	 */
	public void switchToUnitAtMap(final long unitId) {
		BaseMapFragment mapFragment = getMapFragment();
		mapFragment.getArguments().putLong("unit_id_key", unitId);
		switchContent(mapFragment, false);
		setSecondaryMenuVisibility(true, BaseHeaderFragment.HeaderType.BACK_TITLE);
		getFragmentManager().executePendingTransactions();
		SecondaryMenuFragment secondaryMenuFragment = getSecondaryMenuFragment();
		secondaryMenuFragment.getArguments().putLong("unit_id_key", unitId);
		secondaryMenuFragment.updateActiveUnit();
		mapFragment.updateActiveUnit();
		mapFragment.setMenuButtonVisibility(false);
		UnitPreviewFragment unitPreviewFragment = new UnitPreviewFragment();
		Bundle bundle = new Bundle();
		bundle.putLong("KEY_UNIT_ID", unitId);
		unitPreviewFragment.setArguments(bundle);
		getFragmentManager().beginTransaction()
				.disallowAddToBackStack()
				.add(R.id.secondary_menu_container, unitPreviewFragment,
						UnitPreviewFragment.class.getName())
				.commit();
		getFragmentManager().executePendingTransactions();
	}

	/**
	 * Same as switchToUnitAtMap without the unit preview, and with the caller's header type.
	 * onBackPressed uses it to return from a notifications list to the map.
	 */
	public void switchToUnitAtMapAndSecondaryMenu(final long id, BaseHeaderFragment.HeaderType headerType) {
		BaseMapFragment mapFragment = getMapFragment();
		mapFragment.getArguments().putLong("unit_id_key", id);
		switchContent(mapFragment);
		setSecondaryMenuVisibility(true, headerType);
		getFragmentManager().executePendingTransactions();
		SecondaryMenuFragment secondaryMenuFragment = getSecondaryMenuFragment();
		secondaryMenuFragment.getArguments().putLong("unit_id_key", id);
		secondaryMenuFragment.updateActiveUnit();
		mapFragment.updateActiveUnit();
		mapFragment.setMenuButtonVisibility(false);
	}

	/**
	 * Changes the active unit without switching screens. The map and the secondary menu receive
	 * the same id under unit_id_key.
	 */
	public void updateUnitAtMapAndSecondaryMenu(final long id) {
		BaseMapFragment mapFragment = getMapFragment();
		mapFragment.getArguments().putLong("unit_id_key", id);
		mapFragment.updateActiveUnit();
		SecondaryMenuFragment secondaryMenuFragment = getSecondaryMenuFragment();
		secondaryMenuFragment.getArguments().putLong("unit_id_key", id);
		secondaryMenuFragment.updateActiveUnit();
		getFragmentManager().executePendingTransactions();
	}

	public void switchToMapWithAllUnits(View v) {
		BaseMapFragment mapFragment = getMapFragment();
		// The analytics source is the first match among: notifications list as content, units list
		// as content, notification preview in the overlay slot, and secondary menu in the overlay
		// slot. If none matches, no event is logged.
		if(getCurrentContentFragment() instanceof NotificationsFragment){
			WialonApp.getAnalytics(this).onMapFromEvent(Analytics.MapFromParam.NOTIFICATIONS_LIST);
		} else if(getCurrentContentFragment() instanceof UnitsFragment){
			WialonApp.getAnalytics(this).onMapFromEvent(Analytics.MapFromParam.UNITS_LIST);
		} else if(getCurrentOverlayContentFragment() instanceof NotificationPreviewFragment){
			WialonApp.getAnalytics(this).onMapFromEvent(Analytics.MapFromParam.UNIT_NOTIFICATION);
		} else if(getCurrentOverlayContentFragment() instanceof SecondaryMenuFragment){
			WialonApp.getAnalytics(this).onMapFromEvent(Analytics.MapFromParam.UNIT_TRACKING);
		}

		// Clears the timeline selection and removes every timeline event, then resets the unit and
		// notification ids to -1 so the map shows all units.
		SecondaryMenuFragment secondaryMenuFragment = getSecondaryMenuFragment();
		if(secondaryMenuFragment != null) {
			TimelineFragment timelineFragment = secondaryMenuFragment.getTimeline();
			if(timelineFragment != null) {
				timelineFragment.clearCheckedEvents();
			}
		}
		mapFragment.removeTimelineEvent(true, -1);
		mapFragment.getArguments().putLong("unit_id_key", -1);
		mapFragment.getArguments().putLong("notification_id_key", -1);
		switchContent(mapFragment);
		setSecondaryMenuVisibility(false, BaseHeaderFragment.HeaderType.MENU_TITLE_MAP);
		getFragmentManager().executePendingTransactions();
		// Both preview overlays are removed if present, and then the whole back stack is popped,
		// so Back from the map no longer returns to earlier screens.
		if (getFragmentManager()
				.findFragmentByTag(NotificationPreviewFragment.class.getName()) != null) {
			getFragmentManager().beginTransaction().disallowAddToBackStack()
					.remove(getFragmentManager()
							.findFragmentByTag(NotificationPreviewFragment.class.getName()))
					.commit();
		}
		if (getFragmentManager().findFragmentByTag(UnitPreviewFragment.class.getName()) != null) {
			getFragmentManager().beginTransaction().disallowAddToBackStack()
					.remove(getFragmentManager().findFragmentByTag(UnitPreviewFragment.class.getName()))
					.commit();
		}
		clearEventsOnMap();
		clearBackStack(v);
		UIUtils.hideSoftKeyboard(this);
		mapFragment.updateActiveUnit();
		mapFragment.setMenuButtonVisibility(true);
	}

	public void switchToUnitNotifications(TabListAdapter.TabListItem tabListItem,
										  BaseHeaderFragment.HeaderType headerType) {
		// The old NotificationsFragment is removed and a new one is built, so its arguments always
		// hold the new tab item and header type.
		Fragment notificationFragment = getFragmentManager().findFragmentByTag(
				NotificationsFragment.class.getName());
		if (notificationFragment != null) {
			getFragmentManager().beginTransaction().remove(notificationFragment).commit();
		}
		notificationFragment = new NotificationsFragment();
		Bundle b = new Bundle();
		b.putString("header_title_text",
				getResources().getStringArray(R.array.sliding_menu_names)[2]);
		notificationFragment.setArguments(b);
		notificationFragment.getArguments()
				.putSerializable("tab_list_item", tabListItem);
		// prev_fragment records which screen opened the list. onBackPressed uses it to go back
		// there.
		if (getCurrentContentFragment() != null) {
			notificationFragment.getArguments().putString("prev_fragment",
					getCurrentContentFragment().getClass().getName());
		}
		notificationFragment.getArguments().putString("key_header_type", headerType.name());
		switchContent(notificationFragment, false);
		Fragment notificationPreview =
				getFragmentManager().findFragmentByTag(NotificationPreviewFragment.class.getName());
		// Both preview overlays are removed so they do not stay over the notifications list.
		if (notificationPreview != null) {
			getFragmentManager().beginTransaction().disallowAddToBackStack().remove(notificationPreview)
					.commit();
		}
		Fragment unitPreview = getFragmentManager().findFragmentByTag(UnitPreviewFragment.class.getName());
		if (unitPreview != null) {
			getFragmentManager().beginTransaction().disallowAddToBackStack().remove(unitPreview)
					.commit();
		}
		try{
			getFragmentManager().executePendingTransactions();
		} catch (NullPointerException npe){
			npe.printStackTrace();
		}
	}

	/**
	 * Swap current fragment with new one.
	 *
	 * param fragment   new fragment
	 */
	public void switchContent(final Fragment fragment, boolean withBackStack) {
		// If the new fragment has the same class as the current content, only the menu is closed.
		// Otherwise an open menu is closed first. A header fragment with arguments gets
		// delayed_content_show and a one-shot listener that shows its content after the close
		// animation, but only while the activity is visible. Any exception, including the one
		// thrown when there is no current content, is logged and nothing switches.
		try {
			Fragment oldFragment = getCurrentContentFragment();
			if (!oldFragment.getClass().equals(fragment.getClass())) {
				if (mMenu.isMenuShowing()) {
					mMenu.showContent();
				if (fragment instanceof BaseHeaderFragment && fragment.getArguments() != null) {
						fragment.getArguments().putBoolean("delayed_content_show", true);
						mMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
							@Override
							public void onClosed() {
								if(mIsActivityVisible) {
									((BaseHeaderFragment) fragment).showContent();
								}
								// Removes the listener after it runs once, so a later menu close
								// does not show this fragment's content again.
								mMenu.setOnClosedListener(null);
							}
						});
					}
				}

				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				if (!withBackStack) {
					fragmentTransaction.disallowAddToBackStack();
				} else {
					fragmentTransaction.addToBackStack(null);
				}
				// The old fragment is detached rather than removed, so it stays in the manager
				// under its tag and a later switch can attach it again. For example, going from
				// the units list to the map detaches the list and adds the map; going back
				// attaches the list again.
				fragmentTransaction.detach(oldFragment);
				// A detached fragment is attached again, and a new one is added to
				// content_container under its class name. A fragment already added and attached is
				// left as it is.
				if (fragment.isDetached()) {
					fragmentTransaction.attach(fragment);
				} else if (!fragment.isAdded()) {
					fragmentTransaction.add(R.id.content_container, fragment, fragment.getClass().getName());
				}

				fragmentTransaction.commit();
			} else {
				hideMenuIfNeeded();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the menu with the library's default animation only if it is open.
	 */
	public void hideMenuIfNeeded() {
		if (mMenu.isMenuShowing()) {
			mMenu.showContent();
		}
	}

	/**
	 * Switch content to new passed fragment.
	 *
	 * param fragment new fragment
	 */
	public void switchContent(final Fragment fragment) {
		switchContent(fragment, false);
	}

	/**
	 * Returns the fragment that findFragmentById reports for content_container. switchContent and
	 * onBackPressed treat it as the current screen.
	 */
	public Fragment getCurrentContentFragment() {
		return getFragmentManager().findFragmentById(R.id.content_container);
	}

	public Fragment getCurrentOverlayContentFragment() {
		return getFragmentManager().findFragmentById(R.id.secondary_menu_container);
	}

	/**
	 * Clear fragments backstack in FragmentManager.
	 *
	 * param v view
	 */
	public void clearBackStack(View v) {
		// Pops every back-stack entry. The View parameter gives it the signature of a click
		// handler.
		getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Pop last fragment from fragments backstack in FragmentManager.
	 *
	 * param v view from where operation was launched
	 */
	public void back(View v) {
		UIUtils.hideSoftKeyboard(this);
		// Hides the keyboard first so it does not stay open over the previous screen.
		getFragmentManager().popBackStack();
	}

	//*******
	//  LOGIN
	//*******

	/**
	 * Open login screen for result.
	 *
	 * param logout flag for skipping the splash screen
	 */
	private void goToLoginScreen(boolean logout) {
		// Request code 1. onActivityResult finishes this activity when login returns
		// RESULT_CANCELED. After logout, the flag skips the splash screen.
		Intent intent = new Intent(this, LoginActivity.class);
		if (logout) {
			intent.putExtra(LoginActivity.SKIP_SPLASH, true);
		}
		startActivityForResult(intent, 1);
	}

	/**
	 * Restart an activity with Login procedure.
	 */
	private void restart() {
		// Unlike goToLoginScreen, this finishes the activity and carries the push flag over, so
		// the notifications list can open after signing in again.
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("push_notification_show",
				getIntent().getBooleanExtra("push_notification_show", false));
		startActivity(intent);
		finish();
	}

	//********
	//  RESUME
	//********

	@Override
	public void onResume() {
		super.onResume();

		// The session counts as alive only if both its id and current user are set. Otherwise the
		// activity restarts through login.
		boolean sessionIsAlive = Session.getInstance().getId() != null &&
				Session.getInstance().getCurrUser() != null;
		if (sessionIsAlive) {
			mIsActivityVisible = true;
			// The event poll interval is set to 10000 while this screen is in the foreground;
			// onPause sets 120000.
			Session.getInstance().setEvtPollInterval(10000L);
			NotificationsDbHelper.getInstance(this).addObserver(mNotificationsObserver);
			// onChange is called right after registering so indicators catch up on changes made
			// while the activity was paused.
			mNotificationsObserver.onChange();
		} else {
			restart();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops unit state updates and makes the session poll less often while the screen is not
		// visible. Errors while removing the observer are only logged.
		if (mEventsService != null) {
			mEventsService.stopUpdatingUnitsStates();
		}
		mIsActivityVisible = false;
		Session.getInstance().setEvtPollInterval(120000L);
		try {
			NotificationsDbHelper.getInstance(this).removeObserver(mNotificationsObserver);
		} catch (Exception e){
			e.printStackTrace();
		}
		ContentAdapter.clear();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the onCreate registrations: the session listener, the two receivers, the
		// observers and the handler list.
		Session.getInstance().removeListener(mSessionEventHandler, Session.events.invalidSession);
		mSessionHandlers.clear();
		NotificationsDbHelper.getInstance(this).clearObservers();
		unregisterReceiver(mChangeLocaleReceiver);
		unregisterReceiver(plugInControlReceiver);
	}

	//**********
	//  HANDLERS
	//**********

	private EventHandler mSessionEventHandler = new EventHandler() {

		// The base URL is read before logout. A visible activity with a known URL tries to restore
		// the session with a saved token. Otherwise the activity finishes, posted to the UI
		// thread.
		@Override
		public void onEvent(Enum e, Object group, Object unit, Object data) {
			final String baseUrl = Session.getInstance().getBaseUrl();

			Session.getInstance()
					.logout(
							new ResponseHandler() {
							});

			//test if session for user is invalid and activity is from foreground
			if (mIsActivityVisible && baseUrl != null) {
				restoreSession(baseUrl);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		}
	};

	/**
	 * After a token login succeeds, post-login setup runs. Once that succeeds too, a visible
	 * activity calls onNewIntent(null), whose null intent takes the session-refresh branch. A
	 * failure at either step opens the login screen.
	 */
	private ResponseHandler mRestoreCallback = new ResponseHandler() {
		@Override
		public void onSuccess(final String reason) {
			super.onSuccess(reason);
			LoginActivity.doPostLoginInitialization(new ResponseHandler() {
				@Override
				public void onSuccess(String reason) {
					super.onSuccess(reason);
					if (mIsActivityVisible) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onNewIntent(null);
							}
						});
					}
				}

				@Override
				public void onFailure(int resultCode, Throwable error) {
					super.onFailure(resultCode, error);
					goToLoginScreen(false);
				}
			});
		}

		@Override
		public void onFailure(int resultCode, Throwable error) {
			super.onFailure(resultCode, error);
			goToLoginScreen(false);
		}
	};

	/**
	 * onNew does nothing; all updates come through onChange.
	 */
	NotificationsDbHelper.NotificationsObserver mNotificationsObserver =
			new NotificationsDbHelper.NotificationsObserver() {
				@Override
				public void onNew(long id) {

				}

				@Override
				public void onChange() {
					// Unread notifications are counted for the current server hash and user id.
					// When the count is 0, the system notification whose id is the user id is
					// cancelled.
					User user = Session.getInstance().getCurrUser();
					if (user != null) {
						final int count = NotificationsDbHelper.getInstance(
								MainActivity.this).getUnreadNotificationsCount(
								PushUtils.getCurrentServerHashCode(),
								user.getId().longValue());
						if(count == 0){
							NotificationManager notificationManager =
									(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							notificationManager.cancel(user.getId().intValue());
						}

						// Indicators are updated on the UI thread. A count of 0 hides every
						// notifications_indicator view, and any other count shows them.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								List<View> notificationsIndicators = UIUtils.getViewsById(
										getWindow().getDecorView(), R.id.notifications_indicator);
								if (notificationsIndicators != null &&
										notificationsIndicators.size() > 0) {
									for (View view : notificationsIndicators) {
										view.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
									}
								}
							}
						});
					}
					// The sliding menu's count is refreshed even when there is no current user.
					final SlidingMenuFragment slidingMenuFragment = getSlidingMenuFragment();
					if(slidingMenuFragment != null) {
						slidingMenuFragment.refreshNotificationCount();
					}
				}
			};

	/**
	 * Replaced in onCreate and onNewIntent and destroyed before each replacement and on logout.
	 * onPause stops only its unit state updates.
	 */
	private EventsService mEventsService;

	public EventsService getEventsService() {
		return mEventsService;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The session-refresh branch runs when the intent is null, when it has no push flag, or
		// when it has the flag and the notifications list is already the content. Only a push
		// intent arriving while another screen is shown opens the notifications list. For example,
		// a push tap while the units list is showing opens notifications after 100 ms.
		if ((getCurrentContentFragment() != null &&
				getCurrentContentFragment().getClass().getName()
						.equals(NotificationsFragment.class.getName()) &&
				intent != null && intent.getBooleanExtra("push_notification_show", false)) ||
				(intent == null ||
						!intent.getBooleanExtra("push_notification_show",
								false))) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The events service is rebuilt after the delay, so a restored session gets a
					// fresh service.
					if(mEventsService != null){
						mEventsService.destroy();
					}
					mEventsService = new EventsService();

					hideMenuIfNeeded();
					User user = Session.getInstance().getCurrUser();
					if (user != null) {
						String curUser =
								getIntent().getStringExtra(WIALON_CUR_USER_KEY);
						// If the signed-in user differs from the saved name, the name is updated
						// and the units list comes back as the content.
						if(curUser != null && !curUser.equals(user.getName())) {
							getIntent().putExtra(WIALON_CUR_USER_KEY, user.getName());
							switchContent(
									getFragmentManager().findFragmentByTag(
											UnitsFragment.class.getName()));
							getFragmentManager().executePendingTransactions();
						}
					}

					// Each registered fragment is told about the new session after the service and
					// content are in place.
					for (SessionHandler sessionHandler : mSessionHandlers) {
						sessionHandler.onNewSession();
					}
				}
			}, 100);
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					MainActivity.this.showNotifications();
				}
			}, 100);
		}
	}

	/**
	 * Filled in onCreate, addSlidingMenu and getMapFragment, and by outside callers through
	 * addSessionHandler. Cleared in onDestroy.
	 */
	private List<SessionHandler> mSessionHandlers = new ArrayList<SessionHandler>();

	public void addSessionHandler(SessionHandler sessionHandler) {
		mSessionHandlers.add(sessionHandler);
	}

	/**
	 * Show notifications from push.
	 */
	private void showNotifications() {
		// The push flag is reset in the activity's intent first, so a later restart does not open
		// the list again. The list then opens for all units with id -1.
		getIntent().putExtra("push_notification_show", false);
		switchToUnitNotifications(
				new TabListAdapter.TabListItem(-1L, getString(R.string.all_units)),
				BaseHeaderFragment.HeaderType.MENU_TITLE_MAP);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_CANCELED from the login screen finishes this activity. The result is still
		// forwarded to the current content fragment.
		if (resultCode == RESULT_CANCELED) {
			finish();
		}

		if (getCurrentContentFragment() != null) {
			getCurrentContentFragment().onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Assigned when the receiver is registered in onCreate and kept so onDestroy can unregister
	 * it.
	 */
	private BroadcastReceiver plugInControlReceiver;

	/**
	 * Repeats mode 0 of initScreenMode for live power changes, so the keep-screen-on flag follows
	 * the charger while the screen is open.
	 */
	private class PlugInControlReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// react to power changes only in automatic screen mode
			if (LocalSettings.getBlockScreenMode(context) == 0) {
				String action = intent.getAction();
				if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		}
	}
}
