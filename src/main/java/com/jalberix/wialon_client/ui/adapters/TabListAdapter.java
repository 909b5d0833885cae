package com.jalberix.wialon_client.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.io.Serializable;

/**
 * Units to pick from in the notifications list; each row shows the item's name.
 */
public class TabListAdapter extends ArrayAdapter<TabListAdapter.TabListItem> {

    public TabListAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * A unit, or all units when id is -1. Serializable to travel in fragment arguments.
     */
    public static class TabListItem implements Serializable {
        public final long id;
        public final String name;

        public TabListItem(long id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
