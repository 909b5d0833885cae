/*
 * Shows the user's map, notification, sound and block-screen settings and writes changes back.
 * setContent builds the views, then initSettings reads the current user's custom properties into a
 * snapshot map and a working copy, and sets the switches and labels from them. While the screen is
 * open, the map-layer dialog edits the working copy, and the block-screen choice is stored locally
 * and applied at once. When the fragment stops, saveSettingsIfNeeded copies the switch states into
 * the working copy and compares it with the snapshot. It then sends one property update per
 * changed key inside a batch, updates the map through MainActivity, and makes the copy the new
 * snapshot.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalberix.wialon_client.BuildConfig;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.ui.fragments.dialogs.ListDialogFragment;
import com.jalberix.wialon_client.ui.views.SoundsDialogFragment;
import com.jalberix.wialon_client.utils.AddressUtils;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.PushUtils;
import com.jalberix.wialon_client.utils.SessionHandler;
import com.jalberix.wialon_client.utils.UIUtils;
import com.wialon.core.Session;
import com.wialon.item.User;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Both settings maps stay null until initSettings succeeds, which needs a current user and
 * initViews to have run first.
 */
public class SettingsFragment extends BaseHeaderFragment implements SessionHandler {

    /**
     * Keys of the two settings maps, local to this fragment; the server property names are the
     * short strings passed to getCustomProperty and updateCustomProperty.
     */
    private static final String KEY_MAP_LAYER = "key_map_layer";
    private static final String KEY_MAP_UNIT_NAMES = "key_map_unit_names";
    private static final String KEY_MAP_UNIT_ICONS = "key_map_unit_icons";
    private static final String KEY_MAP_TRAFFIC = "key_map_traffic";
    private static final String KEY_MAP_GROUP_UNITS = "key_map_group_units";
    private static final String KEY_MAP_GEOFENCES = "key_map_geofences";
    private static final String KEY_USE_NOTIFICATIONS = "key_use_notifications";
    private static final String KEY_GEOFENCES_INSTEAD_ADDRESS = "key_geofences_instead_address";

    private TextView mMapValue;
    private LinearLayout mMapLayout;
    private LinearLayout mBlockScreenLayout;
    private TextView mBlockScreenValue;
    private Switch mSwitchUnitNames;
    private Switch mSwitchUnitIcons;
    private Switch mSwitchTraffic;
    private Switch mSwitchGroupUnits;
    private Switch mSwitchGeofences;
    private Switch mSwitchGeofencesInsteadAddress;
    private Switch mSwitchUseNotifications;
    private Switch mSwitchZoomControls;
    private TextView mTrafficLabel;

    /**
     * Numeric layer ids and display names are indexed in step: after initViews prepends
     * BuildConfig.MAP_NAME, name i is shown for id i, and one dialog index selects from both
     * arrays.
     */
    private int[] mGoogleMapsLayersEntries;
    private String[] mGoogleMapsLayersValues;

    /**
     * Snapshot of the stored values and the working copy edited here, both as strings: "0"/"1" for
     * flags and "true"/"false" for notifications.
     */
    private Map<String, String> mSettingsBefore;
    private Map<String, String> mSettingsAfter;
    /**
     * Set once the notification switch is turned off during the current start, so turning it back
     * on skips the dialog.
     */
    private boolean wasNotificationsSwitchedOff;

    /**
     * The list index chosen from mBlockScreenValues is what LocalSettings stores as the
     * block-screen mode.
     */
    private int[] mBlockScreenEntries;
    private String[] mBlockScreenValues;

    private TextView soundValueTextView;

    @Override
    public void onNewSession() {
        // Reloads the shown values for the new user only while attached, since initSettings uses
        // the activity.
        if (isAdded()) {
            initSettings();
        }
    }

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        // Must come before initSettings, which does nothing while mGoogleMapsLayersEntries is
        // still null.
        initViews(rootView);
        initSettings();
        return rootView;
    }

    private void initViews(View rootView) {
        mMapLayout = (LinearLayout) rootView.findViewById(R.id.map_layout);
        mMapValue = (TextView) rootView.findViewById(R.id.map_value);
        mBlockScreenLayout = (LinearLayout) rootView.findViewById(R.id.blockScreenLayout);
        mBlockScreenValue = (TextView) rootView.findViewById(R.id.blockScreenValue);
        mSwitchUnitNames = (Switch) rootView.findViewById(R.id.switch_unit_names);
        mSwitchUnitIcons = (Switch) rootView.findViewById(R.id.switch_unit_icons);
        mSwitchTraffic = (Switch) rootView.findViewById(R.id.traffic);
        mSwitchGeofencesInsteadAddress = (Switch) rootView.findViewById(R.id.switch_geofences_instead_address);
        mTrafficLabel = (TextView) rootView.findViewById(R.id.traffic_label);
        // The traffic row is hidden for the Mapbox build, but the switch still exists and its
        // state is still saved.
        if (BuildConfig.MAPS_API.equals("Mapbox")) {
            rootView.findViewById(R.id.traffic_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.traffic_divider).setVisibility(View.GONE);
        }
        mSwitchGroupUnits = (Switch) rootView.findViewById(R.id.switch_group_units);
        mSwitchGeofences = (Switch) rootView.findViewById(R.id.switch_geofences);
        mSwitchUseNotifications = (Switch) rootView.findViewById(R.id.switch_push_notifications);
        mSwitchZoomControls = (Switch) rootView.findViewById(R.id.switch_zoom_visibility);
        rootView.findViewById(R.id.soundItemContainer).setOnClickListener(new SoundItemClickListener());
        soundValueTextView = (TextView) rootView.findViewById(R.id.soundValue);
        String[] sounds = getResources().getStringArray(R.array.sounds_names);
        // The stored sound setting is used directly as an index into sounds_names.
        soundValueTextView.setText(sounds[LocalSettings.getNotificationSound(getActivity())]);

        mGoogleMapsLayersEntries = getResources().getIntArray(R.array.google_maps_layers_entries);
        mGoogleMapsLayersValues = getResources().getStringArray(R.array.google_maps_layers_values);

        // prepend the server's map (WebGIS) to the map layer names
        String temp[] = new String[mGoogleMapsLayersValues.length + 1];
        temp[0] = BuildConfig.MAP_NAME;
        System.arraycopy(mGoogleMapsLayersValues, 0, temp, 1, mGoogleMapsLayersValues.length);
        mGoogleMapsLayersValues = temp;

        mMapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListDialogFragment.show(getFragmentManager(), getString(R.string.map_layer), mGoogleMapsLayersValues, new ListDialogFragment.ListDialogListener() {
                    @Override
                    public void onListItemSelected(int which) {
                        // Only a different name counts as a change. The layer id goes into the
                        // working copy and reaches the server at onStop, not now. For example,
                        // picking index 3 stores String.valueOf(mGoogleMapsLayersEntries[3]) and
                        // enables the traffic switch.
                        if (!mMapValue.getText().toString().trim().equals(mGoogleMapsLayersValues[which].trim())) {
                            mMapValue.setText(mGoogleMapsLayersValues[which]);
                            mSettingsAfter.put(KEY_MAP_LAYER, String.valueOf(mGoogleMapsLayersEntries[which]));
                            updateTrafficState(which);
                        }
                    }
                });
            }
        });

        mBlockScreenEntries = getResources().getIntArray(R.array.block_screen_entries);
        mBlockScreenValues = getResources().getStringArray(R.array.block_screen_values);
        mBlockScreenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListDialogFragment.show(getFragmentManager(), getString(R.string.block_screen), mBlockScreenValues, new ListDialogFragment.ListDialogListener() {
                    @Override
                    public void onListItemSelected(int which) {
                        if (!mBlockScreenValue.getText().toString().trim().equals(mBlockScreenValues[which].trim())) {
                            mBlockScreenValue.setText(mBlockScreenValues[which]);
                            // Unlike the map settings, the block-screen choice is stored and
                            // applied immediately, keyed by its list index.
                            LocalSettings.setBlockScreenMode(getActivity(), which);
                            ((MainActivity) getActivity()).initScreenMode(which);
                        }
                    }
                });
            }
        });
    }

    /**
     * Enables the traffic switch and label only for positions 2 to 5. For example, 1 disables
     * them, 5 enables them and 6 disables them; the checked state is left unchanged.
     */
    private void updateTrafficState(int position) {
        mSwitchTraffic.setEnabled(position > 1 && position < 6);
        mTrafficLabel.setEnabled(position > 1 && position < 6);
    }

    private void initSettings() {
        // Each call replaces both maps, so edits not yet saved in the working copy are dropped.
        if (Session.getInstance().getCurrUser() != null && mGoogleMapsLayersEntries != null) {
            mSettingsBefore = new HashMap<>();
            String value = Session.getInstance().getCurrUser().getCustomProperty("m_ml", String.valueOf(mGoogleMapsLayersEntries[0]));

            // A non-numeric stored layer, for example "abc", is replaced with "11", so the
            // Integer.valueOf calls below do not fail on it.
            try {
                Integer.valueOf(value);
                mSettingsBefore.put(KEY_MAP_LAYER, value);
            } catch (NumberFormatException e) {
                mSettingsBefore.put(KEY_MAP_LAYER, "11");
            }

            mSettingsBefore.put(KEY_MAP_UNIT_NAMES, Session.getInstance().getCurrUser().getCustomProperty("m_un", "1")); //1
            mSettingsBefore.put(KEY_MAP_UNIT_ICONS, Session.getInstance().getCurrUser().getCustomProperty("m_ui", "1")); //1
            mSettingsBefore.put(KEY_MAP_TRAFFIC, Session.getInstance().getCurrUser().getCustomProperty("m_mt", "0")); //0
            mSettingsBefore.put(KEY_MAP_GROUP_UNITS, Session.getInstance().getCurrUser().getCustomProperty("m_gu", "0")); //0
            mSettingsBefore.put(KEY_MAP_GEOFENCES, Session.getInstance().getCurrUser().getCustomProperty("m_ge", "0")); //0
            mSettingsBefore.put(KEY_GEOFENCES_INSTEAD_ADDRESS, Session.getInstance().getCurrUser().getCustomProperty("m_gia", "0")); //0

            // Notifications count as on when the user already has an app entry for this device's
            // registration id; String.valueOf yields "true" or "false".
            mSettingsBefore.put(KEY_USE_NOTIFICATIONS, String.valueOf(PushUtils.getUserApp(Session.getInstance().getCurrUser(), PushUtils.getRegistrationId(mActivity)) != null));

            // The working copy starts equal to the snapshot, so a stop with no edits compares
            // equal and sends nothing.
            mSettingsAfter = new HashMap<>(mSettingsBefore);

            // The loop has no break, so the last matching id wins. With no match, the label keeps
            // its old text and position 0 drives the traffic state.
            int mapLayerPosition = 0;
            for (int i = 0; i < mGoogleMapsLayersEntries.length; i++) {
                if (Integer.valueOf(mSettingsBefore.get(KEY_MAP_LAYER)) == mGoogleMapsLayersEntries[i]) {
                    mMapValue.setText(mGoogleMapsLayersValues[i]);
                    mapLayerPosition = i;
                }
            }

            mSwitchUnitNames.setChecked(Integer.valueOf(mSettingsBefore.get(KEY_MAP_UNIT_NAMES)) == 1);
            mSwitchUnitIcons.setChecked(Integer.valueOf(mSettingsBefore.get(KEY_MAP_UNIT_ICONS)) == 1);
            mSwitchTraffic.setChecked(Integer.valueOf(mSettingsBefore.get(KEY_MAP_TRAFFIC)) == 1);
            updateTrafficState(mapLayerPosition);
            mSwitchGroupUnits.setChecked(Integer.valueOf(mSettingsBefore.get(KEY_MAP_GROUP_UNITS)) == 1);
            mSwitchGeofences.setChecked(Integer.valueOf(mSettingsBefore.get(KEY_MAP_GEOFENCES)) == 1);
            mSwitchUseNotifications.setChecked(Boolean.valueOf(mSettingsBefore.get(KEY_USE_NOTIFICATIONS)));

            mSwitchZoomControls.setChecked(LocalSettings.isVisibleZoomControls(getActivity()));

            // The stored block-screen mode indexes the names array directly.
            mBlockScreenValue.setText(mBlockScreenValues[LocalSettings.getBlockScreenMode(getActivity())]);

            // Attached after the switch is set, so restoring the stored state on the first call
            // does not open the dialog.
            mSwitchUseNotifications.setOnCheckedChangeListener(new NotificationCheckedChangeListener());

            mSwitchGeofencesInsteadAddress.setChecked(Integer.valueOf(mSettingsBefore.get(KEY_GEOFENCES_INSTEAD_ADDRESS)) == 1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start lets the dialog show again on the first enable.
        wasNotificationsSwitchedOff = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Edits reach the server only here, when the fragment stops.
        saveSettingsIfNeeded();
    }

    private void saveSettingsIfNeeded() {
        try {
            User currentUser = Session.getInstance().getCurrUser();
            // Without a user, nothing is saved, not even the zoom-control setting.
            if (currentUser == null) {
                return;
            }

            // Zoom visibility goes only to local storage. The switches below are copied into the
            // working map so that it holds the full edited state for the comparison.
            LocalSettings.setZoomControlsVisibility(getActivity(), mSwitchZoomControls.isChecked());
            mSettingsAfter.put(KEY_MAP_UNIT_NAMES, mSwitchUnitNames.isChecked() ? "1" : "0");
            mSettingsAfter.put(KEY_MAP_UNIT_ICONS, mSwitchUnitIcons.isChecked() ? "1" : "0");
            mSettingsAfter.put(KEY_MAP_GROUP_UNITS, mSwitchGroupUnits.isChecked() ? "1" : "0");
            mSettingsAfter.put(KEY_MAP_GEOFENCES, mSwitchGeofences.isChecked() ? "1" : "0");
            mSettingsAfter.put(KEY_MAP_TRAFFIC, mSwitchTraffic.isChecked() ? "1" : "0");
            mSettingsAfter.put(KEY_USE_NOTIFICATIONS, mSwitchUseNotifications.isChecked() ? "true" : "false");
            mSettingsAfter.put(KEY_GEOFENCES_INSTEAD_ADDRESS, mSwitchGeofencesInsteadAddress.isChecked() ? "1" : "0");

            // Server updates and map refreshes happen only when the edited map differs in its
            // string form from the snapshot taken in initSettings or at the last save. Otherwise
            // nothing is sent.
            if (mSettingsAfter != null && mSettingsBefore != null && mSettingsAfter.toString().hashCode() != mSettingsBefore.toString().hashCode()) {
                // Each flag compares one key of the two maps; only properties whose flag is set
                // are sent below.
                boolean mapLayerWasChanged = !mSettingsAfter.get(KEY_MAP_LAYER).equals(mSettingsBefore.get(KEY_MAP_LAYER));
                boolean mapUnitsNamesWasChanged = !mSettingsAfter.get(KEY_MAP_UNIT_NAMES).equals(mSettingsBefore.get(KEY_MAP_UNIT_NAMES));
                boolean mapUnitsIconsWasChanged = !mSettingsAfter.get(KEY_MAP_UNIT_ICONS).equals(mSettingsBefore.get(KEY_MAP_UNIT_ICONS));
                boolean mapTrafficWasChanged = !mSettingsAfter.get(KEY_MAP_TRAFFIC).equals(mSettingsBefore.get(KEY_MAP_TRAFFIC));
                boolean mapGroupUnitsWasChanged = !mSettingsAfter.get(KEY_MAP_GROUP_UNITS).equals(mSettingsBefore.get(KEY_MAP_GROUP_UNITS));
                boolean mapGeofencesWasChanged = !mSettingsAfter.get(KEY_MAP_GEOFENCES).equals(mSettingsBefore.get(KEY_MAP_GEOFENCES));
                boolean mapUseNotificationsWasChanged = !mSettingsAfter.get(KEY_USE_NOTIFICATIONS).equals(mSettingsBefore.get(KEY_USE_NOTIFICATIONS));
                boolean geofencesInsteadAddressWasChanged = !mSettingsAfter.get(KEY_GEOFENCES_INSTEAD_ADDRESS).equals(mSettingsBefore.get(KEY_GEOFENCES_INSTEAD_ADDRESS));

                // Requests issued from here until finishBatch are collected into one batch by the
                // client.
                RemoteHttpClient.getInstance().startBatch();

                if (geofencesInsteadAddressWasChanged) {
                    currentUser.updateCustomProperty("m_gia", mSettingsAfter.get(KEY_GEOFENCES_INSTEAD_ADDRESS), new ResponseHandler() {

                    });
                    // The address cache is cleared together with the property update whenever this
                    // setting changes.
                    AddressUtils.cleanAddressesCache();
                }

                if (mapLayerWasChanged) {
                    currentUser.updateCustomProperty("m_ml", mSettingsAfter.get(KEY_MAP_LAYER), new ResponseHandler() {

                    });
                }
                if (mapUnitsNamesWasChanged) {
                    currentUser.updateCustomProperty("m_un", mSettingsAfter.get(KEY_MAP_UNIT_NAMES), new ResponseHandler() {

                    });
                }
                if (mapUnitsIconsWasChanged) {
                    currentUser.updateCustomProperty("m_ui", mSettingsAfter.get(KEY_MAP_UNIT_ICONS), new ResponseHandler() {

                    });
                }
                if (mapTrafficWasChanged) {
                    currentUser.updateCustomProperty("m_mt", mSettingsAfter.get(KEY_MAP_TRAFFIC), new ResponseHandler() {

                    });
                }
                if (mapGroupUnitsWasChanged) {
                    currentUser.updateCustomProperty("m_gu", mSettingsAfter.get(KEY_MAP_GROUP_UNITS), new ResponseHandler() {

                    });
                }
                if (mapGeofencesWasChanged) {
                    currentUser.updateCustomProperty("m_ge", mSettingsAfter.get(KEY_MAP_GEOFENCES), new ResponseHandler() {

                    });
                }
                // Adds a push app entry when enabling with none registered for this device, and
                // deletes it by id when disabling while one exists. Enabling with an entry already
                // present, or disabling without one, sends nothing.
                if (mapUseNotificationsWasChanged) {
                    String regId = PushUtils.getRegistrationId(mActivity);
                    JsonObject userApp = PushUtils.getUserApp(currentUser, regId);
                    if (Boolean.valueOf(mSettingsAfter.get(KEY_USE_NOTIFICATIONS)) && userApp == null) {
                        PushUtils.addPushAppToWialonUser(mActivity, regId);
                    } else if (!Boolean.valueOf(mSettingsAfter.get(KEY_USE_NOTIFICATIONS)) && userApp != null) {
                        if (userApp.has("id")) {
                            currentUser.getMobileAppsPlugin().deleteProperty(userApp.get("id").getAsLong(), new ResponseHandler() {
                            }, false);
                        }
                    }
                }
                // Closes the batch; the local map updates below do not depend on its handler.
                RemoteHttpClient.getInstance().finishBatch(new ResponseHandler() {

                });

                // Local map updates need the activity. When it is detached, the server is still
                // updated and the snapshot still advances.
                if (getActivity() != null) {
                    // A traffic change also reinitialises the map layer, passing the current layer
                    // id.
                    if (mapLayerWasChanged || mapTrafficWasChanged) {
                        ((MainActivity) getActivity()).initMapLayer(Integer.valueOf(mSettingsAfter.get(KEY_MAP_LAYER)));
                    }
                    if (mapGroupUnitsWasChanged) {
                        ((MainActivity) getActivity()).groupUnitsOnMap(Integer.valueOf(mSettingsAfter.get(KEY_MAP_GROUP_UNITS)) == 1);
                    }
                    if (mapUnitsNamesWasChanged) {
                        ((MainActivity) getActivity()).changeUnitNamesVisibilityOnMap(Integer.valueOf(mSettingsAfter.get(KEY_MAP_UNIT_NAMES)) == 1);
                    }
                    if (mapUnitsIconsWasChanged) {
                        ((MainActivity) getActivity()).changeUnitIconsVisibilityOnMap(Integer.valueOf(mSettingsAfter.get(KEY_MAP_UNIT_ICONS)) == 1);
                    }
                    if (mapGeofencesWasChanged) {
                        ((MainActivity) getActivity()).changeGeofencesVisibility(Integer.valueOf(mSettingsAfter.get(KEY_MAP_GEOFENCES)) == 1);
                    }
                }
                // The copy becomes the new snapshot, so a later stop without edits sends nothing.
                mSettingsBefore = new HashMap<>(mSettingsAfter);
            }
        } catch (Exception e) {
            // Any failure, such as the working map being null because initSettings never ran, ends
            // the save here. The snapshot is then not advanced, so the same changes are compared
            // again at the next stop.
            e.printStackTrace();
        }
    }

    /**
     * Shows the remote-apps dialog when the switch is turned on, unless it was turned off earlier
     * during this start. Adding or removing the app entry on the server waits for onStop.
     */
    private class NotificationCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                if (!wasNotificationsSwitchedOff) {
                    UIUtils.showSameRemoteAppsDialog(getActivity(), null, false);
                }
            } else {
                wasNotificationsSwitchedOff = true;
            }
        }
    }

    /**
     * Opens the sound picker through the support fragment manager, so the hosting activity must be
     * an AppCompatActivity.
     */
    private class SoundItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            SoundsDialogFragment dialogFragment = SoundsDialogFragment.newInstance();
            dialogFragment.setCallback(new SoundDialogCallback());
            dialogFragment.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(),
                    SoundsDialogFragment.class.getSimpleName());
        }
    }

    /**
     * Only the label is updated with the returned name; this fragment does not store the choice.
     */
    private class SoundDialogCallback implements SoundsDialogFragment.Callback {
        @Override
        public void onResult(String value) {
            soundValueTextView.setText(value);
        }
    }
}
