// Stands in for Google Maps' UiSettings: the map's own zoom buttons.
package com.google.android.gms.maps;

import android.view.View;

public final class UiSettings {
    private final View mView;
    private boolean mZoomControls;

    UiSettings(View view) {
        mView = view;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControls = enabled;
        mView.invalidate();
    }

    public boolean isZoomControlsEnabled() {
        return mZoomControls;
    }
}
