// Stand-in for the com.wialon SDK (and its server), written for this project.
package com.wialon.extra;

/** Which items updateDataFlags loads: type "type" (data an Item.ItemType) or "col" (data a JsonArray of ids). */
public class UpdateSpec {
    private String type;
    private Object data;
    private int maxItems;
    private long flags;

    public void setMode(int mode) {
        // Items are always added to the loaded ones (mode 1, the only mode the app uses).
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    public int getMaxItems() {
        return maxItems;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public long getFlags() {
        return flags;
    }
}
