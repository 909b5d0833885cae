package com.jalberix.wialon_client.utils;

/**
 * Told by MainActivity when a new session replaces the old one, so screens reload their data.
 */
public interface SessionHandler {
    void onNewSession();
}
