// Stand-in for the com.wialon SDK (and its server), written for this project.
package com.wialon.core;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wialon.extra.UpdateSpec;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.render.Renderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The client's session with the server: login state, loaded items and the event poll. */
public class Session {
    public enum events { invalidSession }

    private static final Session instance = new Session();
    private final JsonParser jsonParser = new JsonParser();
    private final Gson gson = new Gson();
    private final Renderer renderer = new Renderer();
    private final Map<Long, Item> items = new LinkedHashMap<Long, Item>();
    private final List<EventHandler> listeners = new ArrayList<EventHandler>(); // invalidSession is the only event
    private boolean internalGis;
    private String baseUrl;
    private String ajaxVersion;
    private String sid;
    private User currUser;
    private Handler poller;
    private long pollMs;
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            poll();
        }
    };

    public static Session getInstance() {
        return instance;
    }

    public void setInternalGis(boolean internalGis) {
        this.internalGis = internalGis;
    }

    public boolean isInternalGis() {
        return internalGis;
    }

    public void initSession(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public boolean isInitialized() {
        return baseUrl != null;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getAjaxVersion() {
        return ajaxVersion;
    }

    public void loginToken(String token, String appName, String clientId, ResponseHandler h) {
        login(token, null, h);
    }

    public void loginAuthHash(String authHash, ResponseHandler h) {
        login(null, authHash, h);
    }

    private void login(String token, String authHash, ResponseHandler h) {
        RemoteHttpClient.getInstance().send(new ResponseHandler(h) {
            @Override
            public void onSuccess(String response) {
                JsonObject answer = JsonParser.parseString(response).getAsJsonObject();
                sid = answer.get("eid").getAsString();
                ajaxVersion = answer.get("av").getAsString();
                currUser = new User(answer.getAsJsonObject("user"));
                items.clear();
                super.onSuccess(response);
            }
        }, "login", baseUrl, token, authHash);
    }

    public void createAuthHash(ResponseHandler h) {
        RemoteHttpClient.getInstance().send(h, "createAuthHash");
    }

    /** Drops the session id, user and items; the base URL stays. */
    public void logout(ResponseHandler h) {
        RemoteHttpClient.getInstance().send(new ResponseHandler(h) {
            @Override
            public void onSuccess(String response) {
                sid = null;
                currUser = null;
                items.clear();
                super.onSuccess(response);
            }
        }, "logout");
    }

    public String getId() {
        return sid;
    }

    public User getCurrUser() {
        return currUser;
    }

    public <T extends Item> Collection<T> getItems(Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Item item : items.values()) {
            if (type.isInstance(item)) {
                found.add(type.cast(item));
            }
        }
        return found;
    }

    public Item getItem(long id) {
        return items.get(id);
    }

    /** Loads the items the specs name; the answer holds one array of items per spec. */
    public void updateDataFlags(final UpdateSpec[] specs, ResponseHandler h) {
        RemoteHttpClient.getInstance().send(new ResponseHandler(h) {
            @Override
            public void onSuccess(String response) {
                JsonArray answer = JsonParser.parseString(response).getAsJsonArray();
                for (int i = 0; i < specs.length; i++) {
                    for (JsonElement e : answer.get(i).getAsJsonArray()) {
                        load(e.getAsJsonObject(), specs[i].getFlags());
                    }
                }
                super.onSuccess(response);
            }
        }, "updateDataFlags", (Object[]) specs);
    }

    private void load(JsonObject item, long flags) {
        long id = item.get("id").getAsLong();
        if ("user".equals(item.get("cls").getAsString())) {
            if ((flags & User.dataFlag.mobileApps.getValue()) != 0) {
                currUser.getMobileAppsPlugin().load(item.getAsJsonArray("mobileApps"));
            }
            items.put(id, currUser);
        } else {
            items.put(id, new Unit(item));
        }
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public JsonParser getJsonParser() {
        return jsonParser;
    }

    public Gson getGson() {
        return gson;
    }

    public void addListener(EventHandler h, Enum event) {
        listeners.add(h);
    }

    public void removeListener(EventHandler h, Enum event) {
        listeners.remove(h);
    }

    /** Polls the server every ms on the main looper, replacing any earlier schedule. */
    public void setEvtPollInterval(long ms) {
        if (poller != null) {
            poller.removeCallbacks(pollTask);
        }
        pollMs = ms;
        poller = new Handler(Looper.getMainLooper());
        poller.postDelayed(pollTask, ms);
    }

    private void poll() {
        if (sid == null) {
            poller.postDelayed(pollTask, pollMs); // logged out: wait for the next login
            return;
        }
        RemoteHttpClient.getInstance().send(new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                poller.postDelayed(pollTask, pollMs);
            }

            @Override
            public void onFailure(int errorCode, Throwable throwableError) {
                // The server dropped the session: tell the listeners, who log out; polling goes on.
                for (EventHandler l : new ArrayList<EventHandler>(listeners)) {
                    l.onEvent(events.invalidSession, null, null, null);
                }
                poller.postDelayed(pollTask, pollMs);
            }
        }, "poll");
    }
}
