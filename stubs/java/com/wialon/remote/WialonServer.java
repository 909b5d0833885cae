// Stand-in for the com.wialon SDK (and its server), written for this project.
package com.wialon.remote;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wialon.extra.UpdateSpec;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The tracking server, in-process. Its data comes from /wialon-data.json; users' property changes
 * last while the process lives. Answers are JSON text, errors are Failures.
 */
public class WialonServer {
    public static class Failure extends RuntimeException {
        public final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final WialonServer instance = new WialonServer();
    private JsonObject data;
    private final Map<String, JsonObject> sessions = new HashMap<String, JsonObject>();
    private final Map<String, Long> authHashes = new HashMap<String, Long>();

    private WialonServer() {
        reset();
    }

    public static WialonServer getInstance() {
        return instance;
    }

    public void reset() {
        data = JsonParser.parseReader(new InputStreamReader(
                WialonServer.class.getResourceAsStream("/wialon-data.json"), StandardCharsets.UTF_8))
                .getAsJsonObject();
        // The file may hold mobile-app entries as JSON strings; they are kept as objects.
        for (JsonElement u : data.getAsJsonArray("users")) {
            JsonArray apps = new JsonArray();
            for (JsonElement a : u.getAsJsonObject().getAsJsonArray("mobileApps")) {
                apps.add(a.isJsonPrimitive() ? JsonParser.parseString(a.getAsString()) : a);
            }
            u.getAsJsonObject().add("mobileApps", apps);
        }
        sessions.clear();
        authHashes.clear();
    }

    public void dropSessions() {
        sessions.clear();
    }

    /** One request: the service, the caller's session id (null when none) and the service's params. */
    public String call(String service, String sid, Object[] p) {
        if (service.equals("login")) {
            return login((String) p[0], (String) p[1], (String) p[2]);
        } else if (service.equals("address")) {
            return address((Double) p[0], (Double) p[1], (Double) p[2], (Double) p[3]);
        } else if (service.equals("logout")) {
            sessions.remove(sid);
            return "{}";
        }
        JsonObject session = sessions.get(sid);
        if (session == null) {
            throw new Failure(1, "invalid session"); // what the event poll watches for
        }
        JsonObject user = find("users", session.get("user").getAsLong());
        switch (service) {
            case "createAuthHash":
                String hash = UUID.randomUUID().toString().replace("-", "");
                authHashes.put(hash, idOf(user));
                return hash;
            case "updateDataFlags":
                return updateDataFlags(user, p);
            case "setCustomProperty":
                user.getAsJsonObject("customProps").addProperty((String) p[0], (String) p[1]);
                return "{}";
            case "createMobileApp":
            case "updateMobileApp":
            case "deleteMobileApp":
                return mobileApp(user.getAsJsonArray("mobileApps"), service, p[0]);
            case "locale":
                return user.get("locale").toString();
            case "setRenderLocale": // kept with the session
                session.addProperty("tz", (Number) p[0]);
                session.addProperty("language", (String) p[1]);
                session.addProperty("density", (Number) p[2]);
                return "{}";
            case "zonesLayer":
                JsonObject layer = new JsonObject();
                layer.addProperty("name", (String) p[0]);
                layer.add("zones", data.get("geofences"));
                return layer.toString();
            case "zonesAt":
                return zonesAt((Double) p[0], (Double) p[1]);
            case "events":
                return events(user, find("units", (Long) p[0]), (Long) p[1], (Long) p[2]);
            case "poll":
                return "{}";
            default:
                throw new IllegalArgumentException(service);
        }
    }

    private String login(String url, String token, String authHash) {
        if (!data.get("baseUrl").getAsString().equals(url)) {
            throw new Failure(5, "unreachable: " + url);
        }
        JsonObject user = null;
        if (authHash != null) {
            Long id = authHashes.get(authHash);
            user = id == null ? null : find("users", id);
        } else {
            for (JsonElement u : data.getAsJsonArray("users")) {
                if (u.getAsJsonObject().get("token").getAsString().equals(token)) {
                    user = u.getAsJsonObject();
                }
            }
        }
        if (user == null) {
            throw new Failure(8, "unknown token or auth hash");
        }
        if (user.has("denied") && user.get("denied").getAsBoolean()) {
            throw new Failure(7, "access denied");
        }
        String sid = UUID.randomUUID().toString().replace("-", "");
        JsonObject session = new JsonObject();
        session.add("user", user.get("id"));
        sessions.put(sid, session);
        JsonObject answer = new JsonObject();
        answer.addProperty("eid", sid);
        answer.add("av", data.get("ajaxVersion"));
        answer.add("user", item(user, "user"));
        return answer.toString();
    }

    /** One array per spec: all units (type spec, up to its max) or the units and own user named by id. */
    private String updateDataFlags(JsonObject user, Object[] specs) {
        JsonArray answer = new JsonArray();
        for (Object o : specs) {
            UpdateSpec spec = (UpdateSpec) o;
            JsonArray found = new JsonArray();
            if ("type".equals(spec.getType())) {
                for (JsonElement u : data.getAsJsonArray("units")) {
                    if (spec.getMaxItems() <= 0 || found.size() < spec.getMaxItems()) {
                        found.add(item(u.getAsJsonObject(), "avl_unit"));
                    }
                }
            } else {
                for (JsonElement id : (JsonArray) spec.getData()) {
                    JsonObject unit = find("units", id.getAsLong());
                    if (unit != null) {
                        found.add(item(unit, "avl_unit"));
                    } else if (id.getAsLong() == idOf(user)) {
                        found.add(item(user, "user"));
                    }
                }
            }
            answer.add(found);
        }
        return answer.toString();
    }

    /** Creates (with the next free id), replaces (same id) or deletes an entry; answers all entries. */
    private String mobileApp(JsonArray apps, String service, Object arg) {
        if (service.equals("deleteMobileApp")) {
            apps.remove(indexOf(apps, (Long) arg));
            return apps.toString();
        }
        JsonObject app = JsonParser.parseString((String) arg).getAsJsonObject();
        if (service.equals("createMobileApp")) {
            long max = 0;
            for (JsonElement a : apps) {
                max = Math.max(max, idOf(a));
            }
            app.addProperty("id", max + 1);
            apps.add(app);
        } else {
            apps.set(indexOf(apps, idOf(app)), app);
        }
        return apps.toString();
    }

    /** Names of the geofences whose circle (x, y, r metres) holds the point. */
    private String zonesAt(double lat, double lon) {
        JsonArray names = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("geofences")) {
            JsonObject z = e.getAsJsonObject();
            if (km(lat, lon, z.get("y").getAsDouble(), z.get("x").getAsDouble()) * 1000 <= z.get("r").getAsDouble()) {
                names.add(z.get("n"));
            }
        }
        return names.toString();
    }

    /** The nearest place's name; farther than cityRadius km only with the distance, when distFromUnit allows it. */
    private String address(double lat, double lon, double cityRadius, double distFromUnit) {
        String name = null;
        double best = Double.MAX_VALUE;
        for (JsonElement e : data.getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            double d = km(lat, lon, p.get("lat").getAsDouble(), p.get("lon").getAsDouble());
            if (d < best) {
                best = d;
                name = p.get("name").getAsString();
            }
        }
        if (cityRadius <= 0 || best <= cityRadius) {
            return name;
        }
        return distFromUnit > 0 ? String.format(Locale.US, "%.1f km from %s", best, name) : "";
    }

    /** The unit's events that meet [from, to], in time order; the file counts their times from the user's midnight. */
    private String events(JsonObject user, JsonObject unit, long from, long to) {
        // the user's zone: the offset in seconds is the low 16 bits of the locale's tz
        int zone = (short) (user.getAsJsonObject("locale").get("tz").getAsLong() & 0xFFFF);
        long now = System.currentTimeMillis() / 1000;
        long midnight = (now + zone) / 86400 * 86400 - zone;
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement e : unit.getAsJsonArray("events")) {
            JsonObject event = e.getAsJsonObject().deepCopy();
            event.addProperty("from", midnight + event.get("from").getAsLong());
            event.addProperty("to", midnight + event.get("to").getAsLong());
            if (event.get("from").getAsLong() <= to && event.get("to").getAsLong() >= from) {
                found.add(event);
            }
        }
        Collections.sort(found, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(a.get("from").getAsLong(), b.get("from").getAsLong());
            }
        });
        return found.toString();
    }

    private JsonObject find(String list, long id) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (idOf(e) == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static long idOf(JsonElement e) {
        JsonObject o = e.getAsJsonObject();
        return o.has("id") ? o.get("id").getAsLong() : -1;
    }

    private static int indexOf(JsonArray entries, long id) {
        for (int i = 0; i < entries.size(); i++) {
            if (idOf(entries.get(i)) == id) {
                return i;
            }
        }
        throw new Failure(4, "no entry " + id);
    }

    /** An item as the SDK gets it: without token and events, with its class and its last message time made absolute. */
    private static JsonObject item(JsonObject source, String cls) {
        JsonObject item = source.deepCopy();
        item.remove("token");
        item.remove("events");
        item.addProperty("cls", cls);
        if (item.has("time")) { // the file keeps how many seconds ago the last message came
            item.addProperty("time", System.currentTimeMillis() / 1000 - item.get("time").getAsLong());
        }
        return item;
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a)); // haversine, earth diameter in km
    }
}
