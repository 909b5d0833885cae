package com.jalberix.wialon_client.analytics;

public interface Analytics {

    enum MapFromParam {NOTIFICATIONS_LIST, UNITS_LIST, UNIT_NOTIFICATION, UNIT_TRACKING}

    enum SidebarParam {DASHBOARD, CONTACTS, MAP, UNITS, NOTIFICATIONS, SETTINGS}

    void onMapFromEvent(MapFromParam param);

    /**
     * param is null for a menu fragment that matches no SidebarParam.
     */
    void onSidebarEvent(SidebarParam param);
}
