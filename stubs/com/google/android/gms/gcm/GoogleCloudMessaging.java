/*
 * Plain stand-in for Google Cloud Messaging (Google's push service can't be had here): not a push
 * service. register() hands out a registration id, send() keeps each upstream message where a
 * test can read it (SENT), getMessageType() reads the type that a delivered intent carries.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    /** One upstream message as the app sent it. */
    public static final class Upstream {
        public final String to;
        public final String messageId;
        public final Bundle data;

        Upstream(String to, String messageId, Bundle data) {
            this.to = to;
            this.messageId = messageId;
            this.data = data;
        }
    }

    /** Every upstream message sent, oldest first. */
    public static final List<Upstream> SENT = new CopyOnWriteArrayList<Upstream>();

    private GoogleCloudMessaging() { }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        return "stub-registration-" + UUID.randomUUID();
    }

    public void send(String to, String msgId, Bundle data) throws IOException {
        SENT.add(new Upstream(to, msgId, new Bundle(data)));
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    public void close() { }
}
