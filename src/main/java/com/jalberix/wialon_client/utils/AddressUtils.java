/*
 * Resolves a unit's last position to readable text and hands it to a ResponseHandler, either at
 * once or later from a server callback. Results are kept in a process-wide synchronized map keyed
 * by unit id and coordinates. When the current user's m_gia property is "1", the names of the
 * geofences containing the point are asked for first and joined with commas, and an empty list
 * falls back to the geocoded location. Both paths end in one wrapping handler that stores the text
 * before passing it on, and cleanAddressesCache empties the map.
 */
package com.jalberix.wialon_client.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.util.Gis;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AddressUtils {
    // keyed by unit id and position, so a unit that moved is looked up again
    private static final Map<String, String> sAddresses =
            Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * h may be answered synchronously (no position or a cache hit) or later from a lookup, so
     * callers must handle both. Only onSuccess stores, so failures are never cached.
     */
    public static void getAddress(Unit unit, ResponseHandler h) {
        // A unit that never sent a position has no address.
        if (!unit.hasPosition()) {
            h.onSuccess("");
            return;
        }
        final double lat = unit.getLatitude();
        final double lon = unit.getLongitude();
        // For example, unit 201 at 25.2, 55.3 gives "201:25.2:55.3". Any change in either
        // coordinate's string form misses the cache.
        final String key = unit.getId() + ":" + lat + ":" + lon;
        String cached = sAddresses.get(key);
        if (cached != null) {
            h.onSuccess(cached);
            return;
        }
        final ResponseHandler store = new ResponseHandler(h) {
            @Override
            public void onSuccess(String address) {
                sAddresses.put(key, address);
                super.onSuccess(address);
            }
        };
        User user = Session.getInstance().getCurrUser();
        // m_gia: the user wants the geofence names instead of the address
        if (user != null && "1".equals(user.getCustomProperty("m_gia", "0"))) {
            Gis.getZonesByPoint(lat, lon, new ResponseHandler(store) {
                @Override
                public void onSuccess(String response) {
                    JsonArray names = JsonParser.parseString(response).getAsJsonArray();
                    if (names.size() == 0) {
                        // The fallback goes through store too, so the geocoded address is cached
                        // under the same key as the names would have been.
                        Gis.getLocations(lat, lon, store);
                        return;
                    }
                    // For example, ["Depot","Yard"] becomes "Depot, Yard". Each element must be a
                    // JSON string, or getAsString throws inside the callback.
                    StringBuilder joined = new StringBuilder();
                    for (JsonElement name : names) {
                        if (joined.length() > 0) {
                            joined.append(", ");
                        }
                        joined.append(name.getAsString());
                    }
                    store.onSuccess(joined.toString());
                }
            });
        } else {
            Gis.getLocations(lat, lon, store);
        }
    }

    public static void cleanAddressesCache() {
        sAddresses.clear();
    }
}
