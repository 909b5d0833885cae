// Stand-in for the com.wialon SDK (and its server), written for this project.
package com.wialon.core;

public interface EventHandler {
    void onEvent(Enum e, Object group, Object unit, Object data);
}
