package com.jalberix.wialon_client.ui.views.timeline;

/**
 * Called by the map once an event's popup is placed on it.
 */
public interface OnAttachEventListener {
    void onAttachEvent(PopupEventEntity entity);
}
