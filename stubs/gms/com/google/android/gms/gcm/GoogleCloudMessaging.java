/*
 * Stand-in for Google Play services' GoogleCloudMessaging, which no package registry serves: only
 * the members the SDK calls. register mints one registration id per sender for this process, and
 * getMessageType reads the intent's "message_type" extra.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final Map<String, String> sRegistrations = new HashMap<String, String>();

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender id given");
        }
        String key = mContext.getPackageName() + ":" + String.join(",", senderIds);
        synchronized (sRegistrations) {
            String id = sRegistrations.get(key);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                sRegistrations.put(key, id);
            }
            return id;
        }
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
