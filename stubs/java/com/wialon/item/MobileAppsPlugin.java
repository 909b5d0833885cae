// Stand-in for the com.wialon SDK (and its server), written for this project.
package com.wialon.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The current user's mobile-app entries: JSON strings, each with the server's "id". */
public class MobileAppsPlugin {
    private final List<String> properties = new ArrayList<String>();

    public Collection<String> getProperties() {
        return properties;
    }

    public void load(JsonArray apps) {
        properties.clear();
        for (JsonElement app : apps) {
            properties.add(app.toString());
        }
    }

    public void createProperty(String json, ResponseHandler h) {
        send(h, "createMobileApp", json);
    }

    public void updateProperty(String json, ResponseHandler h) {
        send(h, "updateMobileApp", json);
    }

    public void deleteProperty(long id, ResponseHandler h, boolean fromCache) {
        send(h, "deleteMobileApp", id);
    }

    /** The server answers with all of the user's entries after the change. */
    private void send(ResponseHandler h, String service, Object arg) {
        RemoteHttpClient.getInstance().send(new ResponseHandler(h) {
            @Override
            public void onSuccess(String response) {
                load(JsonParser.parseString(response).getAsJsonArray());
                super.onSuccess(response);
            }
        }, service, arg);
    }
}
