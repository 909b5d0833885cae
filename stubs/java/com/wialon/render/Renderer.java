// Stand-in for the com.wialon SDK (and its server), written for this project.
package com.wialon.render;

import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

/** The session's map renderer on the server. */
public class Renderer {
    public void setLocale(int tzOffset, String language, int density, ResponseHandler h) {
        RemoteHttpClient.getInstance().send(h, "setRenderLocale", tzOffset, language, density);
    }

    /** onSuccess: {"name":..., "zones":[{"id":1,"n":"Depot","t":3,"y":lat,"x":lon,"r":metres}, ...]} */
    public void createZonesLayer(String layerName, ResponseHandler h) {
        RemoteHttpClient.getInstance().send(h, "zonesLayer", layerName);
    }
}
