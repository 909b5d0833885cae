// Stand-in for the com.wialon SDK (and its server), written for this project.
package com.wialon.item;

import com.google.gson.JsonObject;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

/** A unit as the server sent it; a unit with no messages has no position and no time. */
public class Unit extends Item {
    private final JsonObject json;

    public Unit(JsonObject json) {
        super(json);
        this.json = json;
    }

    public double getLatitude() {
        return num("lat");
    }

    public double getLongitude() {
        return num("lon");
    }

    /** km/h */
    public int getSpeed() {
        return (int) num("speed");
    }

    public int getCourse() {
        return (int) num("course");
    }

    /** Unix seconds, 0 when there is no message. */
    public long getLastMessageTime() {
        return (long) num("time");
    }

    public boolean hasPosition() {
        return json.has("lat");
    }

    private double num(String key) {
        return json.has(key) ? json.get(key).getAsDouble() : 0;
    }

    /** onSuccess: [{"type":"trip"|"parking","from":unixSec,"to":unixSec,"points":[[lat,lon],...]}] */
    public void getEvents(long timeFrom, long timeTo, ResponseHandler h) {
        RemoteHttpClient.getInstance().send(h, "events", getId(), timeFrom, timeTo);
    }
}
