// Stands in for Google Cloud Messaging: Play services and GCM's servers are not on these machines.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    // Each registration gets a fresh id, as GCM hands out after a re-register.
    public String register(String... senderIds) throws IOException {
        return "gcm-" + UUID.randomUUID();
    }

    // GCM marks send errors and deletions in "message_type"; a plain message has none.
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
