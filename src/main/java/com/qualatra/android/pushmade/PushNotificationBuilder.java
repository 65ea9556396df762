/*
 * Holds the settings an app chooses for status-bar notifications (icon, flags, defaults, sound,
 * vibration, channel, title, text and id), and a subclass turns them into a Notification in
 * construct. Because the class is Serializable, NotificationHelper can store a builder and read it
 * back, so every non-transient field a subclass adds must be serializable too.
 */
package com.qualatra.android.pushmade;

import android.app.Notification;
import android.content.Context;

import java.io.Serializable;

/**
 * 通知栏构造器基类，可继承该类定制通知栏样式；通过PushApis.setDefaultNotificationBuilder设置
 *
 */
public abstract class PushNotificationBuilder implements Serializable {

    private static final long serialVersionUID = 1L;

    protected int mStatusbarIcon;
    protected int mNotificationFlags;
    protected int mNotificationDefaults;
    protected String mNotificationSound;
    protected long[] mVibratePattern;
    protected String mNotificationTitle;
    protected String mNotificationText;
    protected String mChannelId;
    protected String mChannelName;
    protected String mNotificationId;

    /**
     * Builds the status-bar notification from this builder's fields.
     */
    public abstract Notification construct(Context context);

    public void setNotificationTitle(String title) {
        this.mNotificationTitle = title;
    }

    public void setNotificationText(String text) {
        this.mNotificationText = text;
    }

    public void setmNotificationId(String notificationId) {
        this.mNotificationId = notificationId;
    }
}
