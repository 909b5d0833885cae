package com.jalberix.wialon_client.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.wialon.core.Session;
import com.wialon.item.User;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.List;

/**
 * The units the user follows, kept as a JSON array of ids in a custom property of the user.
 */
public class MonitoringUnitsUtils {
    private static final String PROPERTY = "mu_units";

    /**
     * Null when there is no user or no choice yet (then all units are followed).
     */
    public static JsonArray getMonitoringUnitsArray() {
        User user = Session.getInstance().getCurrUser();
        if (user == null) {
            return null;
        }
        String value = user.getCustomProperty(PROPERTY, "");
        if (value.isEmpty()) {
            return null;
        }
        return JsonParser.parseString(value).getAsJsonArray();
    }

    public static void updateMonitoringUnitsUsersProperty(List<Long> ids) {
        User user = Session.getInstance().getCurrUser();
        if (user == null) {
            return;
        }
        JsonArray array = new JsonArray();
        for (Long id : ids) {
            array.add(id);
        }
        user.updateCustomProperty(PROPERTY, array.toString(), new ResponseHandler());
    }
}
