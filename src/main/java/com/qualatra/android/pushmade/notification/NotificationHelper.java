/*
 * Keeps the notification setup across process restarts. The chosen PushNotificationBuilder is
 * Java-serialized, Base64-encoded and stored under one SharedPreferences key, with an enabled flag
 * stored beside it. setBuilder and getNotificationBuilder are the write and read halves of that
 * round trip. Channel creation is a separate step, needed only where isChannelRequired is true.
 */
package com.qualatra.android.pushmade.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.qualatra.android.pushmade.PushNotificationBuilder;
import com.qualatra.android.pushmade.diagnostic.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Notification settings. The builder is kept serialized in SharedPreferences, so a notification
 * that arrives later, in a receiver, finds it.
 */
public final class NotificationHelper {

    private static final String PREFERENCES = "com.qualatra.android.pushmade.notification";
    private static final String KEY_BUILDER = "BUILDER";
    private static final String KEY_ENABLED = "ENABLED";

    /**
     * Notification channels came with Android O (API 26), so this is false on earlier releases.
     */
    public static boolean isChannelRequired(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static void createChannel(Context context, String channelId, String channelName) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel again with an id that already exists is allowed by the platform and
        // does not add a second channel.
        manager.createNotificationChannel(
                new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
    }

    public static void setBuilder(Context context, PushNotificationBuilder builder) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // This serializes the whole object graph, so a subclass's own fields are kept as well;
            // a non-serializable field makes this throw, and the catch skips the store.
            out.writeObject(builder);
            out.close();
            // NO_WRAP keeps the encoded text on one line, and getNotificationBuilder decodes with
            // the same flag. commit writes synchronously, so a receiver that runs later can read
            // the value.
            preferences(context).edit()
                    .putString(KEY_BUILDER, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            Logger.error(e, "Failed to store notification builder");
        }
    }

    /**
     * The builder last set, or null when none was set or it can't be read back.
     */
    public static PushNotificationBuilder getNotificationBuilder(Context context) {
        String stored = preferences(context).getString(KEY_BUILDER, null);
        if (stored == null) {
            return null;
        }
        // The bytes are read back against the builder class as it is now; a class that is missing
        // or changed incompatibly ends in the catch and yields null.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)))) {
            return (PushNotificationBuilder) in.readObject();
        } catch (Exception e) {
            Logger.error(e, "Failed to read notification builder");
            return null;
        }
    }

    public static void setEnabled(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(KEY_ENABLED, enabled).commit();
    }

    /**
     * On unless set off.
     */
    public static boolean isNotificationEnabled(Context context) {
        return preferences(context).getBoolean(KEY_ENABLED, true);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
