/*
 * Turns the notification settings held in inherited fields into a platform Notification, filling
 * in defaults for any that are unset, and gives the class its own serialized form. construct may
 * write default channel values back into its fields. writeObject and readObject must handle the
 * same fields in the same order, because each reads exactly what the other wrote.
 */
package com.qualatra.android.pushmade;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.qualatra.android.pushmade.notification.NotificationHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 默认的通知栏构造器，用来定制通知栏的显示
 *
 */
public class DefaultPushNotificationBuilder extends PushNotificationBuilder {

    @Override
    @SuppressLint("NewApi")
    public Notification construct(Context context) {
        Notification.Builder builder = new Notification.Builder(context);

        // Zero means no defaults were chosen, so setDefaults is skipped and the builder keeps its
        // own setting.
        if (mNotificationDefaults != 0) {
            builder.setDefaults(mNotificationDefaults);
        }
        // The sound is kept as a string and is parsed into a Uri only here.
        if (mNotificationSound != null) {
            Uri uri = Uri.parse(mNotificationSound);
            builder.setSound(uri);
        }
        if (mVibratePattern != null) {
            builder.setVibrate(mVibratePattern);
        }
        
        // Zero counts as unset, and a notification needs a small icon, so the app's icon from its
        // ApplicationInfo is used instead.
        if (mStatusbarIcon != 0) {
            builder.setSmallIcon(mStatusbarIcon);
        } else {
            // Set application icon as default status bar icon
            builder.setSmallIcon(context.getApplicationInfo().icon);
        }
        builder.setContentTitle(this.mNotificationTitle);
        builder.setContentText(this.mNotificationText);
        
        // The defaults are written back into mChannelId and mChannelName, so later calls and the
        // serialized form reuse them. The channel is created before setChannelId so the id names a
        // channel that exists.
        if (NotificationHelper.isChannelRequired(context)) {
            if (TextUtils.isEmpty(mChannelId)) {
                mChannelId = "com.qualatra.android.pushmade";
            }
            if (TextUtils.isEmpty(mChannelName)) {
                mChannelName = "Push";
            }
            NotificationHelper.createChannel(context, mChannelId, mChannelName);
            builder.setChannelId(mChannelId);
        }

        Notification notification;
        // build() exists from API 16; older releases fall back to getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        if (notification != null) {
            // A nonzero value replaces every flag the builder set. With zero, auto-cancel is ORed
            // in so that a tap dismisses the notification.
            if (mNotificationFlags != 0) {
                notification.flags = mNotificationFlags;
            } else {
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
            }
        }

        return notification;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeInt(mStatusbarIcon);
        oos.writeInt(mNotificationFlags);
        oos.writeInt(mNotificationDefaults);
        if (mNotificationSound != null) {
            oos.writeBoolean(true);
            oos.writeObject(mNotificationSound.toString());
        } else {
            oos.writeBoolean(false);
        }
        // The pattern is written as its length followed by each value, and a null pattern is
        // written as length zero.
        if (mVibratePattern != null) {
            oos.writeInt(mVibratePattern.length);
            for (int i = 0; i < mVibratePattern.length; i++) {
                oos.writeLong(mVibratePattern[i]);
            }
        } else {
            oos.writeInt(0);
        }
        oos.writeObject(this.mNotificationTitle);
        oos.writeObject(this.mNotificationText);
        oos.writeObject(this.mChannelId);
        oos.writeObject(this.mChannelName);
    }

    /**
     * Must read exactly the sequence writeObject produced: three ints, the sound marker and its
     * optional string, the vibrate length and values, then four strings.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        mStatusbarIcon = ois.readInt();
        mNotificationFlags = ois.readInt();
        mNotificationDefaults = ois.readInt();
        if (ois.readBoolean()) {
            mNotificationSound = (String) ois.readObject();
        }
        int vibs = ois.readInt();
        mVibratePattern = new long[vibs];
        for (int i = 0; i < vibs; i++) {
            mVibratePattern[i] = ois.readLong();
        }
        this.mNotificationTitle = (String) ois.readObject();
        this.mNotificationText = (String) ois.readObject();
        this.mChannelId = (String) ois.readObject();
        this.mChannelName = (String) ois.readObject();
    }

}
