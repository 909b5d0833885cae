// Stand-in for the com.wialon SDK (and its server), written for this project.
package com.wialon.item;

import com.google.gson.JsonObject;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

public class User extends Item {
    public enum dataFlag {
        base, customProps, mobileApps;

        public long getValue() {
            return 1L << ordinal();
        }
    }

    private final JsonObject customProps;
    private final int measure;
    private final MobileAppsPlugin mobileApps = new MobileAppsPlugin();

    public User(JsonObject json) {
        super(json);
        measure = json.get("measure").getAsInt();
        customProps = json.getAsJsonObject("customProps");
        mobileApps.load(json.getAsJsonArray("mobileApps"));
    }

    public String getCustomProperty(String name, String defValue) {
        return customProps.has(name) ? customProps.get(name).getAsString() : defValue;
    }

    /** Stored on the server, so the next login sees it too. */
    public void updateCustomProperty(final String name, final String value, ResponseHandler h) {
        RemoteHttpClient.getInstance().send(new ResponseHandler(h) {
            @Override
            public void onSuccess(String response) {
                customProps.addProperty(name, value);
                super.onSuccess(response);
            }
        }, "setCustomProperty", name, value);
    }

    /** onSuccess: the user's locale as a JSON object. */
    public void getLocale(ResponseHandler h) {
        RemoteHttpClient.getInstance().send(h, "locale");
    }

    /** 0 metric, 1 US, 2 imperial. */
    public int getMeasureUnits() {
        return measure;
    }

    public MobileAppsPlugin getMobileAppsPlugin() {
        return mobileApps;
    }
}
