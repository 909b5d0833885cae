// Stand-in for the com.wialon SDK (and its server), written for this project.
package com.wialon.util;

import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

/** The geocoder and the geofence lookup. */
public class Gis {
    public static class GeocodingParams {
        public int flags;
        public double city_radius;
        public double dist_from_unit;
    }

    public static GeocodingParams geocodingParams = new GeocodingParams();

    /** Packs the address levels, 4 bits each, first level lowest. */
    public static int getLevelFlags(int... levels) {
        int flags = 0;
        for (int i = 0; i < levels.length; i++) {
            flags |= levels[i] << (4 * i);
        }
        return flags;
    }

    /** onSuccess: the address text of the point. */
    public static void getLocations(double lat, double lon, ResponseHandler h) {
        RemoteHttpClient.getInstance().send(h, "address", lat, lon,
                geocodingParams.city_radius, geocodingParams.dist_from_unit);
    }

    /** onSuccess: JSON array of the names of the geofences holding the point. */
    public static void getZonesByPoint(double lat, double lon, ResponseHandler h) {
        RemoteHttpClient.getInstance().send(h, "zonesAt", lat, lon);
    }
}
