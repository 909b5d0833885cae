/*
 * Keeps the whole map state in fields: camera target and zoom, padding, display flags read from
 * the user's custom properties, geofence circles, drawn events and timeline popups. Changes to
 * what is shown end in redraw, which clears the map and adds geofences, events and units again;
 * while mMapView is null most changes are only stored. refresh reloads settings and the active
 * unit from mapReady, onResume and a new session, and onDestroyView removes the overlays
 * MainActivity shows over the map when the fragment is detached.
 */
package com.jalberix.wialon_client.ui.fragments.base;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.model.Event;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.NotificationPreviewFragment;
import com.jalberix.wialon_client.ui.fragments.UnitPreviewFragment;
import com.jalberix.wialon_client.ui.views.timeline.OnAttachEventListener;
import com.jalberix.wialon_client.ui.views.timeline.PopupEventEntity;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.SessionHandler;
import com.jalberix.wialon_client.utils.UnitUtils;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The map screen. All decisions (which markers, clusters, camera, events, geofences, layer) are
 * made here; a subclass only draws them through the primitives below on its map SDK. What is drawn
 * is kept here and drawn anew on each change, so a map view made again shows the same.
 */
public abstract class BaseMapFragment extends BaseHeaderFragment implements SessionHandler {

    /**
     * Zoom used when centring on one unit, and the upper limit for fitPoints.
     */
    private static final float UNIT_ZOOM = 15;
    // Units closer than this on screen share one cluster marker.
    private static final float CLUSTER_DP = 40;
    /**
     * Kept on each side when fitting points, so fitPoints subtracts it twice from width and
     * height.
     */
    private static final float FIT_MARGIN_DP = 40;
    /**
     * ARGB colours; GEOFENCE_COLOR has alpha 0x40, so circles are translucent, while the other
     * three are opaque.
     */
    private static final int UNIT_COLOR = 0xFF1E88E5, CLUSTER_COLOR = 0xFFFB8C00,
            EVENT_COLOR = 0xFF43A047, GEOFENCE_COLOR = 0x401E88E5;

    /**
     * Null before setContent and after onDestroyView; most primitive calls are skipped while it is
     * null, leaving only the fields updated.
     */
    private View mMapView;
    /**
     * Last target, kept so setMapPadding can centre on it again; null after clearMapResources.
     */
    private LatLng mTarget;
    /**
     * Current zoom, read by isClose to size clusters and kept when centring without zooming.
     */
    private float mZoom = 3;
    /**
     * Left, top, right, bottom in pixels; fitPoints subtracts them from the screen size.
     */
    private final int[] mPadding = new int[4];

    /**
     * Only mEventsVisible starts true; refresh overwrites the first four from user properties and
     * the toggle methods set them directly.
     */
    private boolean mShowNames, mShowIcons, mGroup, mShowGeofences, mEventsVisible = true;
    private boolean mMenuButtonVisible = true;
    // geofences as {lat, lon, radius in meters}, null until loaded
    private List<double[]> mZones;

    /**
     * Events drawn through drawEvent, kept free of equal duplicates; removeTimelineEvent takes out
     * the events of removed popups.
     */
    private final List<Event> mDrawnEvents = new ArrayList<Event>();
    // timeline popups with their colours
    private final Map<PopupEventEntity, Integer> mPopups = new LinkedHashMap<PopupEventEntity, Integer>();

    // Drawing primitives of a map SDK.
    protected abstract View createMapView();

    /**
     * redraw calls it before adding everything again, so it is expected to remove all markers,
     * lines and circles.
     */
    protected abstract void clearMap();

    /** iconColor 0 draws no icon; tag comes back through onMarkerTap. */
    protected abstract void addMarker(LatLng position, String title, int iconColor, Object tag);

    protected abstract void addLine(List<LatLng> points, int color);

    protected abstract void addCircle(LatLng center, double radiusMeters, int color);

    protected abstract void moveCamera(LatLng target, float zoom);

    protected abstract void setPadding(int left, int top, int right, int bottom);

    protected abstract void setLayer(int layerId, boolean traffic);

    protected abstract void setZoomControls(boolean visible);

    /** Called by a subclass once its map is ready: the primitives draw nothing before. */
    protected void mapReady() {
        // refresh rather than redraw, so the layer, zoom controls and camera chosen before the map
        // was ready reach it.
        refresh();
    }

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_map, container, false);
        // The map draws nothing until the subclass calls mapReady.
        mMapView = createMapView();
        root.addView(mMapView);
        ((MainActivity) getActivity()).showFrontMapFragment();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMapView = null;
        // Another screen takes the content: what the map shows over itself leaves with it.
        if (isDetached()) {
            MainActivity activity = (MainActivity) getActivity();
            activity.closeClusterMarkersMenu();
            activity.hideFrontMapFragment();
            activity.setSecondaryMenuVisibility(false);
            // Both preview fragments, if present, are removed in one transaction.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            for (String tag : new String[]{NotificationPreviewFragment.class.getName(),
                    UnitPreviewFragment.class.getName()}) {
                Fragment preview = getFragmentManager().findFragmentByTag(tag);
                if (preview != null) {
                    transaction.remove(preview);
                }
            }
            transaction.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // units, settings or arguments may have changed while away
        refresh();
    }

    @Override
    public void onNewSession() {
        // The stored zones, events and camera target are dropped; refresh reloads settings and the
        // unit only when a map view exists, and onResume or mapReady call it otherwise.
        clearMapResources();
        if (mMapView != null) {
            refresh();
        }
    }

    private void refresh() {
        // Properties are strings with "1" meaning on; names and icons default on, grouping and
        // geofences off.
        mShowNames = "1".equals(prop("m_un", "1"));
        mShowIcons = "1".equals(prop("m_ui", "1"));
        mGroup = "1".equals(prop("m_gu", "0"));
        mShowGeofences = "1".equals(prop("m_ge", "0"));
        // Applies the stored button state again to a header that initHeader may have rebuilt.
        setMenuButtonVisibility(mMenuButtonVisible);
        setZoomControls(LocalSettings.isVisibleZoomControls(getActivity()));
        // a layer that isn't a number is WebGIS (11), as SettingsFragment takes it
        String layer = prop("m_ml", "11");
        // The pattern allows at most nine digits, so parseInt can't overflow: "5" gives layer 5
        // and "abc" gives 11.
        initMapLayer(layer.matches("\\d{1,9}") ? Integer.parseInt(layer) : 11);
        loadGeofencesIfNeeded();
        updateActiveUnit();
    }

    private static String prop(String name, String defValue) {
        User user = Session.getInstance().getCurrUser();
        // Without a signed-in user every setting takes its default.
        return user == null ? defValue : user.getCustomProperty(name, defValue);
    }

    //********
    //  UNITS
    //********

    /** The followed unit: from unit_id_key, else from the notification of notification_id_key; -1 for all units. */
    private long getActiveUnitId() {
        // Without arguments an empty Bundle gives -1 for both ids.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        long unitId = args.getLong("unit_id_key", -1);
        long notificationId = args.getLong("notification_id_key", -1);
        // The notification is read only when no unit id is set; a missing notification or one
        // without a unit leaves -1.
        if (unitId < 0 && notificationId >= 0) {
            NotificationsDbHelper.Notification notification =
                    NotificationsDbHelper.getInstance(getActivity()).getNotification(notificationId);
            if (notification != null && notification.unitId != null) {
                unitId = notification.unitId;
            }
        }
        return unitId;
    }

    public boolean isCenterOnAllUnitsMode() {
        return getActiveUnitId() < 0;
    }

    public void updateActiveUnit() {
        long unitId = getActiveUnitId();
        if (unitId < 0) {
            // All-units mode drops any top padding before fitting, so the fit uses the full
            // screen.
            applyPadding(0, 0, 0, 0);
            List<LatLng> points = new ArrayList<LatLng>();
            // Only units with a position count; with none, fitPoints returns and the camera stays
            // where it was.
            for (Unit unit : Session.getInstance().getItems(Unit.class)) {
                if (unit.hasPosition()) {
                    points.add(new LatLng(unit.getLatitude(), unit.getLongitude()));
                }
            }
            fitPoints(points);
        } else {
            // A unit opened from the list has the secondary menu over the map's top.
            boolean underMenu = getArguments().getLong("unit_id_key", -1) >= 0;
            // The panel's height may still be 0 if it was just shown; the layout listener below
            // sets it again.
            applyPadding(0, underMenu ? ((MainActivity) getActivity()).getHeaderContainerHeight() : 0, 0, 0);
            centerOnUnit(unitId);
            if (underMenu && mMapView != null) {
                // a panel just shown has its height only after the coming layout
                final View view = mMapView;
                view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed at once so it runs for one layout pass only.
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Skipped if the map view was made again or the arguments no longer name a
                        // unit; true re-centres on mTarget with the new top padding.
                        if (mMapView == view && getArguments().getLong("unit_id_key", -1) >= 0) {
                            setMapPadding(0, ((MainActivity) getActivity()).getHeaderContainerHeight(), 0, 0, true);
                        }
                    }
                });
            }
        }
        // moveTo already redraws, but with no positioned units or an unknown unit nothing moves,
        // so this call draws in those cases.
        redraw();
    }

    public void centerOnUnit(long unitId) {
        // An unknown unit or one without a position leaves the camera unchanged.
        Unit unit = (Unit) Session.getInstance().getItem(unitId);
        if (unit != null && unit.hasPosition()) {
            centerOnUnit(new LatLng(unit.getLatitude(), unit.getLongitude()), true);
        }
    }

    public void centerOnUnit(LatLng latLng, boolean withZooming) {
        // Without zooming the current zoom is kept.
        moveTo(latLng, withZooming ? UNIT_ZOOM : mZoom);
    }

    public void changeUnitNamesVisibilityOnMap(boolean visible) {
        mShowNames = visible;
        redraw();
    }

    public void changeUnitIconsVisibilityOnMap(boolean visible) {
        mShowIcons = visible;
        redraw();
    }

    public void groupUnitsOnMap(boolean group) {
        mGroup = group;
        redraw();
    }

    private void drawUnits() {
        // each group holds units within CLUSTER_DP of its first unit
        List<List<Unit>> groups = new ArrayList<List<Unit>>();
        for (Unit unit : Session.getInstance().getItems(Unit.class)) {
            if (!unit.hasPosition()) {
                continue;
            }
            List<Unit> group = null;
            for (List<Unit> g : groups) {
                // With grouping off no group matches, so every unit gets a group of its own; with
                // it on, units are compared only with each group's first unit, so membership
                // depends on item order.
                if (mGroup && isClose(g.get(0), unit)) {
                    group = g;
                    break;
                }
            }
            if (group == null) {
                group = new ArrayList<Unit>();
                groups.add(group);
            }
            group.add(unit);
        }
        for (List<Unit> group : groups) {
            // A cluster marker sits at its first unit, not at the group's centre.
            Unit first = group.get(0);
            LatLng position = new LatLng(first.getLatitude(), first.getLongitude());
            if (group.size() == 1) {
                // A null title hides the name and colour 0 draws no icon; the unit id, boxed as a
                // Long, is the tag onMarkerTap uses to open the unit.
                addMarker(position, mShowNames ? first.getName() : null, mShowIcons ? UNIT_COLOR : 0,
                        first.getId());
            } else {
                List<Long> ids = new ArrayList<Long>();
                for (Unit unit : group) {
                    ids.add(unit.getId());
                }
                // The tag is the list of ids, which onMarkerTap sends to the cluster menu; the
                // title is the count, e.g. "3".
                addMarker(position, String.valueOf(group.size()), CLUSTER_COLOR, ids);
            }
        }
    }

    private boolean isClose(Unit a, Unit b) {
        float density = getResources().getDisplayMetrics().density;
        // World width in pixels at the current zoom: density 2 and zoom 10 give 256·2·1024 =
        // 524288 px, so the 80 px limit is 80/524288·360 ≈ 0.055° of longitude.
        double world = 256 * density * Math.pow(2, mZoom);
        double limit = CLUSTER_DP * density;
        // Both axes must be within the limit, so closeness is tested in a box, not a circle.
        return Math.abs(a.getLongitude() - b.getLongitude()) / 360 * world < limit
                && Math.abs(mercator(a.getLatitude()) - mercator(b.getLatitude())) * world < limit;
    }

    /** Called by a subclass when a marker is tapped, with the tag given to addMarker. */
    @SuppressWarnings("unchecked")
    protected void onMarkerTap(LatLng position, Object tag) {
        MainActivity activity = (MainActivity) getActivity();
        // A List tag is a cluster and a Long tag a single unit; event markers (null tag) and
        // popups (entity tag) do nothing here.
        if (tag instanceof List) {
            activity.openClusterMarkersMenu(position, (List<Long>) tag);
        } else if (tag instanceof Long) {
            activity.switchToUnitAtMapAndSecondaryMenu((Long) tag, HeaderType.BACK_TITLE);
        }
    }

    //**************
    //  GEOFENCES
    //**************

    public void changeGeofencesVisibility(boolean visible) {
        mShowGeofences = visible;
        // Turning geofences on loads them once; mZones then stays until clearMapResources sets it
        // to null.
        loadGeofencesIfNeeded();
        redraw();
    }

    private void loadGeofencesIfNeeded() {
        // Nothing to load while geofences are hidden or already loaded.
        if (!mShowGeofences || mZones != null) {
            return;
        }
        UnitUtils.createGeofencesLayer(new ResponseHandler() {
            @Override
            public void onSuccess(final String response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Parsed in the UI runnable, so mZones is filled on the same thread that
                        // redraw reads it from.
                        mZones = new ArrayList<double[]>();
                        JsonObject layer = JsonParser.parseString(response).getAsJsonObject();
                        for (JsonElement element : layer.getAsJsonArray("zones")) {
                            JsonObject zone = element.getAsJsonObject();
                            // y is stored as latitude, x as longitude and r as radius, the order
                            // redraw reads back as zone[0], zone[1], zone[2].
                            mZones.add(new double[]{zone.get("y").getAsDouble(),
                                    zone.get("x").getAsDouble(), zone.get("r").getAsDouble()});
                        }
                        redraw();
                    }
                });
            }
        });
    }

    //**********
    //  CAMERA
    //**********

    public void initMapLayer(int layerId) {
        if (mMapView != null) {
            // Traffic comes from the "m_mt" property, off by default.
            setLayer(layerId, "1".equals(prop("m_mt", "0")));
        }
    }

    public void centerMap(double latitude, double longitude) {
        moveTo(new LatLng(latitude, longitude), mZoom);
    }

    public void centerMapWithMarkerPadding(double latitude, double longitude) {
        // keeps the unit out from under the secondary menu
        applyPadding(0, ((MainActivity) getActivity()).getHeaderContainerHeight(), 0, 0);
        centerMap(latitude, longitude);
    }

    public void centerMapWithCustomPadding(double latitude, double longitude, int left, int top,
                                           int right, int bottom) {
        applyPadding(left, top, right, bottom);
        centerMap(latitude, longitude);
    }

    public void setMapPadding(int left, int top, int right, int bottom, boolean needToCenter) {
        applyPadding(left, top, right, bottom);
        // Only padding changes when there is no earlier target, as after clearMapResources.
        if (needToCenter && mTarget != null) {
            moveTo(mTarget, mZoom);
        }
    }

    private void applyPadding(int left, int top, int right, int bottom) {
        mPadding[0] = left;
        mPadding[1] = top;
        mPadding[2] = right;
        mPadding[3] = bottom;
        // Stored even without a map view, since fitPoints reads the stored values.
        if (mMapView != null) {
            setPadding(left, top, right, bottom);
        }
    }

    private void moveTo(LatLng target, float zoom) {
        // Stored before the view check, because setMapPadding and isClose read them later.
        mTarget = target;
        mZoom = zoom;
        if (mMapView != null) {
            moveCamera(target, zoom);
        }
        // clusters depend on the zoom
        redraw();
    }

    /** Centres on the points at the largest zoom (up to UNIT_ZOOM) that shows them all. */
    private void fitPoints(List<LatLng> points) {
        // No points means no move: camera and zoom stay.
        if (points.isEmpty()) {
            return;
        }
        // Start values lie outside the normalised ranges (x from 0 to 1, y roughly from -0.5 to
        // 0.5), so the first point sets both bounds.
        double minX = 1, maxX = 0, minY = 1, maxY = -1;
        for (LatLng point : points) {
            // x is longitude as a fraction of the world width, 0 at 180° west; y is the Mercator
            // fraction, positive to the north.
            double x = point.longitude / 360 + 0.5, y = mercator(point.latitude);
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        double tile = 256 * metrics.density, margin = 2 * FIT_MARGIN_DP * metrics.density;
        double width = metrics.widthPixels - mPadding[0] - mPadding[2] - margin;
        // Uses the display size, not the map view's, less padding and margins; e.g. tile 512 px,
        // usable width 1000 px and points spanning 0.01 of the world give log2(1000/512/0.01) ≈
        // 7.6.
        double height = metrics.heightPixels - mPadding[1] - mPadding[3] - margin;
        // a single point gives an infinite zoom, capped here
        double zoom = Math.min(UNIT_ZOOM, Math.min(log2(width / tile / (maxX - minX)),
                log2(height / tile / (maxY - minY))));
        // Inverse Mercator of the midpoint: (minY+maxY)·π equals the mid y times 2π, and atan(sinh
        // of it) gives the latitude; x's midpoint maps back by (x − 0.5)·360.
        double lat = Math.toDegrees(Math.atan(Math.sinh((minY + maxY) * Math.PI)));
        // Zoom is floored at 1, so points spread over the whole world still give zoom 1.
        moveTo(new LatLng(lat, ((minX + maxX) / 2 - 0.5) * 360), (float) Math.max(1, zoom));
    }

    /** Web Mercator y as a fraction of the world's width. */
    private static double mercator(double latitude) {
        double rad = Math.toRadians(latitude);
        // Latitude 0 gives 0, and the value grows toward the poles, reaching about ±0.5 at
        // ±85.05°.
        return Math.log(Math.tan(Math.PI / 4 + rad / 2)) / (2 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    //**********
    //  EVENTS
    //**********

    public void drawEvent(Event event) {
        // contains uses Event.equals, so drawing an equal event again adds no copy; it also turns
        // events visible again.
        if (!mDrawnEvents.contains(event)) {
            mDrawnEvents.add(event);
        }
        mEventsVisible = true;
        redraw();
    }

    public void addTimelineEvent(PopupEventEntity entity, int color, OnAttachEventListener listener) {
        mPopups.put(entity, color);
        mEventsVisible = true;
        redraw();
        // The listener is told only after the popup is stored and drawn.
        listener.onAttachEvent(entity);
    }

    public void removeTimelineEvent(boolean all, int color) {
        Iterator<Map.Entry<PopupEventEntity, Integer>> it = mPopups.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<PopupEventEntity, Integer> entry = it.next();
            // Popups are matched by colour, so every popup of that colour goes, along with its
            // event in mDrawnEvents.
            if (all || entry.getValue() == color) {
                mDrawnEvents.remove(entry.getKey().event);
                it.remove();
            }
        }
        // all also drops events that were drawn without a popup.
        if (all) {
            mDrawnEvents.clear();
        }
        redraw();
    }

    public void showTimelineEvent() {
        changeTimelineVisibilityStatus(true);
    }

    public void hideTimelineEvent() {
        changeTimelineVisibilityStatus(false);
    }

    public void changeTimelineVisibilityStatus(boolean visible) {
        mEventsVisible = visible;
        redraw();
    }

    public void clearEventsOnMap() {
        // With all true the colour argument is ignored.
        removeTimelineEvent(true, 0);
    }

    public void centerOnEvent(PopupEventEntity entity) {
        // A trip fits its whole line; a single point is shown at UNIT_ZOOM.
        fitPoints(entity.event.points);
    }

    // an event takes the colour of its popup
    private int colorOf(Event event) {
        for (Map.Entry<PopupEventEntity, Integer> entry : mPopups.entrySet()) {
            // Identity, not equals: only the very event object a popup holds takes its colour.
            if (entry.getKey().event == event) {
                return entry.getValue();
            }
        }
        // An event without a popup gets EVENT_COLOR.
        return EVENT_COLOR;
    }

    //*********
    //  OTHER
    //*********

    public void setMenuButtonVisibility(boolean visible) {
        mMenuButtonVisible = visible;
        View header = getHeaderView();
        // With no header yet nothing is shown or hidden; the flag is kept and refresh applies it
        // again.
        View toggle = header != null ? header.findViewById(R.id.menu_toggle) : null;
        if (toggle != null) {
            toggle.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void clearMapResources() {
        // The stored state is cleared too, so nothing comes back on the next redraw, and mZones
        // null makes loadGeofencesIfNeeded fetch again.
        mDrawnEvents.clear();
        mPopups.clear();
        mZones = null;
        mTarget = null;
        if (mMapView != null) {
            clearMap();
        }
    }

    /** Draws everything anew: geofences, events, then the units on top. */
    private void redraw() {
        if (mMapView == null) {
            return;
        }
        // Starts from an empty map each time, so nothing added before lingers.
        clearMap();
        if (mShowGeofences && mZones != null) {
            for (double[] zone : mZones) {
                addCircle(new LatLng(zone[0], zone[1]), zone[2], GEOFENCE_COLOR);
            }
        }
        if (mEventsVisible) {
            for (Event event : mDrawnEvents) {
                // A trip is a line through its points; every other type is one untitled marker at
                // its first point with a null tag.
                if (event.type == Event.TYPE_TRIP) {
                    addLine(event.points, colorOf(event));
                } else {
                    addMarker(event.points.get(0), null, colorOf(event), null);
                }
            }
            // Popups are drawn in insertion order, since the map is a LinkedHashMap; each marker's
            // tag is the entity itself.
            for (Map.Entry<PopupEventEntity, Integer> entry : mPopups.entrySet()) {
                addMarker(entry.getKey().position, entry.getKey().title, entry.getValue(), entry.getKey());
            }
        }
        // Units are drawn even while events are hidden.
        drawUnits();
    }
}
