package com.jalberix.wialon_client.utils;

import com.wialon.core.Session;
import com.wialon.remote.handlers.ResponseHandler;

public class UnitUtils {
    // the layer the map draws the geofences from
    public static void createGeofencesLayer(ResponseHandler h) {
        Session.getInstance().getRenderer().createZonesLayer("geofences", h);
    }
}
