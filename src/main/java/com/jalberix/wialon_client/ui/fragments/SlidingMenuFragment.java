/*
 * Builds the side navigation menu, shows the current user's name, and turns each list tap into an
 * action: switching to a cached or new content fragment, opening the map, launching the companion
 * dashboard app, opening a configured custom link, composing a feedback email or opening the help
 * page. Menu positions come from the adapter's special indices first, then from the fixed
 * MenuFragments class table, which also drives which row is checked. The owning MainActivity swaps
 * the content and registers new session-aware fragments. As a SessionHandler, the menu refreshes
 * the user name and notification badge when a new session starts.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.wialon_client.BuildConfig;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.WialonApp;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.adapters.SlidingMenuAdapter;
import com.jalberix.wialon_client.ui.fragments.base.BaseFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.fragments.base.BaseMapFragment;
import com.jalberix.wialon_client.utils.SessionHandler;
import com.jalberix.wialon_client.utils.UIUtils;
import com.wialon.core.Session;
import com.wialon.item.User;
import com.wialon.remote.handlers.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class SlidingMenuFragment extends BaseFragment implements SessionHandler {
    private ListView mMenuList;

    private TextView mUserNameTextView;
    private SlidingMenuAdapter mAdapter;

    /**
     * Row to check once the list exists; -1 means none is pending. It is set by
     * updateSelectedPosition when the view is not yet created and applied in onCreateView.
     */
    private int initialSelectedIndex = -1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sliding_menu, container, false);

        // The user may be null before login, so the name is left blank and filled in later by
        // onNewSession.
        User user = Session.getInstance().getCurrUser();
        mUserNameTextView = (TextView) rootView.findViewById(R.id.user_name);
        if (user != null) {
            mUserNameTextView.setText(user.getName());
        }

        mMenuList = (ListView) rootView.findViewById(R.id.menu_list);
        // The adapter is kept in a field because the click handler compares positions against its
        // special indices and refreshNotificationCount calls into it.
        mMenuList.setAdapter(mAdapter = new SlidingMenuAdapter(getActivity()));
        mMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter's special indices are tested before the fixed positions, so a
                // special row wins even if its index matches a fragment position such as 1.
                if(position == mAdapter.getDashboardIndex()) {
                    getAnalytics().onSidebarEvent(Analytics.SidebarParam.DASHBOARD);
                    startDashboard();
                }
                else if(position == mAdapter.getCustomItemIndex()){
                    startCustomItem();
                }
                else if (position == mAdapter.getFeedBackIndex()) {
                    getAnalytics().onSidebarEvent(Analytics.SidebarParam.CONTACTS);
                    sendFeedback();
                } else if (position == mAdapter.getHelpIndex()) {
                    openHelpUrl();
                } else if (position == 1) {
                    getAnalytics().onSidebarEvent(Analytics.SidebarParam.MAP);
                    ((MainActivity) mActivity).switchToMapWithAllUnits(null);
                } else {
                    Activity activity = getActivity();
                    // Returns the fragment already tagged with its class name if one exists,
                    // otherwise a new one. The position must be a valid index into
                    // MenuFragments.classes.
                    Fragment fragment = getMenuFragmentByPos(position);
                    getAnalytics().onSidebarEvent(determineParamByFragment(fragment));

                    // Only a fragment that is neither attached nor detached gets a fresh arguments
                    // bundle, with the clicked row's text as its header title. A reused fragment
                    // keeps its existing bundle.
                    if (!fragment.isDetached() && !fragment.isAdded()) {
                        String name = parent.getAdapter().getItem(position).toString();

                        Bundle bundle = new Bundle();
                        bundle.putString("header_title_text", name);

                        fragment.setArguments(bundle);
                    }

                    // Leftover state from an earlier visit is reset only when present: the header
                    // type is nulled and the unit id is set to -1, so the screen opens in its
                    // plain menu form.
                    if (fragment.getArguments().get("key_header_type") != null) {
                        fragment.getArguments().putString("key_header_type", null);
                    }

                    if (fragment.getArguments().get("unit_id_key") != null) {
                        fragment.getArguments().putLong("unit_id_key", -1L);
                    }

                    //switch fragment
                    if (activity != null && activity instanceof MainActivity) {
                        // Map fragments go through switchToMapWithAllUnits, which clears any
                        // selected units, rather than a plain content swap.
                        if (fragment instanceof BaseMapFragment) {
                            //clear selected units
                            ((MainActivity) activity).switchToMapWithAllUnits(null);
                        } else {
                            ((MainActivity) activity).switchContent(fragment);
                        }

                        // Runs the queued fragment transaction now, so the new content is in place
                        // before the click handler returns.
                        mActivity.getFragmentManager().executePendingTransactions();
                    }
                }
            }
        });

        // Applies a selection requested by updateSelectedPosition before this view existed.
        if (initialSelectedIndex != -1) {
            mMenuList.setItemChecked(initialSelectedIndex, true);
        }

        return rootView;
    }

    /**
     * Maps a fragment to its analytics sidebar value by type. The map is matched by exact class
     * from WialonApp. Any other fragment yields null.
     */
    private Analytics.SidebarParam determineParamByFragment(Fragment fragment){
        return (fragment instanceof UnitsFragment)?Analytics.SidebarParam.UNITS:
                (fragment instanceof NotificationsFragment)?Analytics.SidebarParam.NOTIFICATIONS:
                        (fragment instanceof SettingsFragment)? Analytics.SidebarParam.SETTINGS:
                                (fragment.getClass().equals(WialonApp.getMapFragmentClass())? Analytics.SidebarParam.MAP:null);
    }

    /**
     * Checks the row whose MenuFragments class equals the current fragment's exact class, after
     * clearing the old choice. A subclass does not match. If the list is not built yet, the index
     * is stored for onCreateView. A null fragment or one with no match leaves nothing checked.
     */
    public void updateSelectedPosition(Fragment currentFragment) {
        if (mMenuList != null) {
            mMenuList.clearChoices();
        }

        for (int i = 0; i < MenuFragments.classes.length; i++) {
            if (currentFragment != null && currentFragment.getClass().equals(MenuFragments.classes[i])) {
                if (mMenuList != null) {
                    mMenuList.setItemChecked(i, true);
                } else {
                    initialSelectedIndex = i;
                }
                break;
            }
        }

    }

    public void refreshNotificationCount() {
        // Skipped when the view has not been created or the fragment is detached. The refresh is
        // posted to the UI thread so callers on any thread can trigger it.
        if (mAdapter != null && isAdded()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.refreshNotificationCount();
                }
            });

        }
    }

    private Fragment getMenuFragmentByPos(int pos) {
        FragmentManager fragmentManager = getFragmentManager();

        Fragment fragment = fragmentManager.findFragmentByTag(SlidingMenuFragment.MenuFragments.classes[pos].getName());

        if (fragment == null) {
            fragment = MenuFragments.getNewFragmentByPosition(pos);

            // A newly created session-aware fragment is registered with MainActivity so it
            // receives onNewSession. Cached fragments were registered when they were created.
            if (fragment instanceof SessionHandler) {
                Activity activity = SlidingMenuFragment.this.getActivity();

                if (activity != null && activity instanceof MainActivity) {
                    ((MainActivity) activity).addSessionHandler((SessionHandler) fragment);
                }
            }
        }

        return fragment;
    }

    @Override
    public void onNewSession() {
        // Guards against updating a view that is gone. The badge refresh below applies its own
        // checks.
        if (isAdded() && mUserNameTextView != null) {
            User user = Session.getInstance().getCurrUser();
            if (user != null) {
                mUserNameTextView.setText(user.getName());
            }
        }

        refreshNotificationCount();
    }



    /**
     * Array order defines menu positions 0 to 3 and must match the switch cases in
     * getNewFragmentByPosition and the list rows, or taps and checked rows will point at the wrong
     * screen.
     */
    private static class MenuFragments {
        public static Class[] classes = {UnitsFragment.class, WialonApp.getMapFragmentClass(), NotificationsFragment.class, SettingsFragment.class};

        /**
         * Returns null for any position outside 0 to 3.
         */
        public static Fragment getNewFragmentByPosition(int position) {
            BaseHeaderFragment fragment = null;

            switch (position) {
                case 0: {
                    fragment = new UnitsFragment();
                    break;
                }

                case 1: {
                    fragment = WialonApp.getMapFragment();
                    break;
                }

                case 2: {
                    fragment = new NotificationsFragment();
                    break;
                }

                case 3: {
                    fragment = new SettingsFragment();
                    break;
                }
            }


            return fragment;
        }
    }


    public void startCustomItem() {
        if (mActivity != null) {

            try {
                // The custom item comes from a build-time JSON string with "type" and "link".
                // Input that is not valid JSON is caught below and does nothing.
                JSONObject customItem = new JSONObject(BuildConfig.CUSTOM_MENU_ITEM);

                if (!customItem.has("type") || customItem.optString("type") == null ||
                        !customItem.has("link") || customItem.optString("link") == null) {
                    return;
                }

                String type = customItem.optString("type");

                String link = customItem.optString("link");
                // For "app", the link is a package name. The app is launched if installed,
                // otherwise its store page is opened. Any other type than "app" or "web" is
                // ignored.
                if (type.equals("app")) {
                    Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(link);
                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setData(Uri.parse("market://details?id=" + link));
                        startActivity(i);
                    }
                }
                else if (type.equals("web")){
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(i);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
    public void startDashboard() {
        if (mActivity != null) {
            // Stays 0 when the dashboard package is not installed, which routes the user to its
            // store page below.
            int versionCode = 0;

            try {
                PackageInfo packageInfo = mActivity.getPackageManager().getPackageInfo("com.jalberix.dashboard", 0);

                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Only installed versions above 11 are launched. For example, version 11 or an absent
            // app (0) opens the store listing instead.
            if (versionCode > 11) {
                final Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage("com.jalberix.dashboard");

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }

                // Asks the session for an auth hash before launching. On success, the hash and
                // current user name are added as extras. On failure, the dashboard starts without
                // them. Both paths post the start to the UI thread.
                Session.getInstance().createAuthHash(new ResponseHandler() {
                    @Override
                    public void onSuccess(final String response) {
                        super.onSuccess(response);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                intent.putExtra("wialon_auth_hash_key", response);
                                intent.putExtra("wialon_auth_hash_login_key", Session.getInstance().getCurrUser().getName());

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
                                startActivity(intent);
                            }
                        });
                    }
                });
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setData(Uri.parse("market://details?id=com.jalberix.dashboard"));
                startActivity(i);
            }
        }
    }



    private void sendFeedback() {
        String subject = getString(R.string.app_name) + " for Android";
        // Shown in the subject and body if the package lookup throws.
        String version = "unknown version";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The subject becomes the app name, " for Android", a colon and the version name, e.g.
        // "App for Android: 1.4".
        subject += ": " + version;

        StringBuilder body = new StringBuilder();
        body.append("\n\n\n\nApplication - ");
        body.append(getString(R.string.app_name));
        body.append(" ");
        body.append(version);
        body.append(" ");
        body.append(getActivity().getPackageName());

        // Adds the OS release with its SDK level in parentheses, then manufacturer, model and
        // device codename, so support can identify the environment.
        body.append("\n\nAndroid version - ").append(Build.VERSION.RELEASE).append("(").append(Build.VERSION.SDK_INT).append(")");
        body.append("\n\nDevice - ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append(" ").append(Build.DEVICE);

        User user = Session.getInstance().getCurrUser();
        if (user != null) {
            body.append("\n\nUser name - ").append(user.getName());
        }

        // The server base URL goes in with every "wialon" substring replaced by hashes, followed
        // by the AJAX API version in parentheses.
        body.append("\n\nServer API and version - ").append(Session.getInstance().getBaseUrl().replaceAll("wialon", "######")).append("(").append(Session.getInstance().getAjaxVersion()).append(")");
        body.append("\n\n");


        // SENDTO with a mailto URI limits the chooser to email apps. Every part is URI-encoded so
        // spaces and newlines in the body survive.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        String uri = "mailto:" + Uri.encode("support@feedback.example") +
                "?subject=" + Uri.encode(subject) +
                "&body=" + Uri.encode(body.toString());

        emailIntent.setData(Uri.parse(uri));
        // With no email app installed, the chooser launch throws and a toast explains why nothing
        // opened.
        try {
            startActivity(Intent.createChooser(emailIntent, getString(R.string.feedback)));
        } catch (ActivityNotFoundException e) {
            UIUtils.showToast(getActivity(), getString(R.string.no_email_client_installed));
        }
    }

    private void openHelpUrl() {
        try {
            // The help address comes from BuildConfig. Any failure to parse or launch is only
            // logged.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.HELP_URL));
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
