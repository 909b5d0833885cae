// Stand-in for the com.wialon SDK (and its server), written for this project.
package com.wialon.item;

import com.google.gson.JsonObject;

/** An item loaded from the server's answer. */
public class Item {
    public enum ItemType { avl_unit, user }

    private final Long id;
    private final String name;

    Item(JsonObject json) {
        id = json.get("id").getAsLong();
        name = json.get("name").getAsString();
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
