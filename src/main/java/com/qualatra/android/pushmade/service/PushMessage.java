/*
 * Plain holder for one parsed push payload, filled by MessageDispatcher.parsePayload and read when
 * building the broadcast to the target app.
 */
package com.qualatra.android.pushmade.service;

import org.json.JSONObject;

public class PushMessage {
    /**
     * TYPE_NONE
     */
    public static final int TYPE_NONE = 0;
    /**
     * TYPE_NOTIFICATION
     */
    public static final int TYPE_NOTIFICATION = 1;
    /**
     * TYPE_MESSAGE
     */
    public static final int TYPE_MESSAGE = 2;
    /**
     * TYPE_RESERVED
     */
    public static final int TYPE_RESERVED = 3;

    /**
     * type
     */
    private int type;
    /**
     * messageId
     */
    private String messageId;
    /**
     * message
     */
    private String message;
    /**
     * title
     */
    private String title;
    /**
     * packageName
     */
    private String packageName;
    /**
     * params
     */
    private JSONObject params;

    /**
     * May hold any int the payload carried, not only the constants above, and is 0 when the
     * payload's type was not a number.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Null when the payload had no params object; in that case packageName is null as well.
     */
    public JSONObject getParams() {
        return params;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }
}
