/*
 * Turns MQTT messages that arrive for this device into broadcasts addressed to one app. dispatch
 * takes the sid from the topic and has parsePayload build a PushMessage from the JSON payload. It
 * then reads the target package and sends a message or notification broadcast limited to that
 * package, plus a second broadcast when params carry a TTI value. A failed step logs and drops the
 * message without throwing.
 */
package com.qualatra.android.pushmade.service;

import android.content.Context;
import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.qualatra.android.pushmade.diagnostic.log.Logger;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:Message dispatcher tool
 */
public class MessageDispatcher {
    /**
     * context
     */
    private Context context;

    /**
     * Constructor
     * @param context context
     */
    public MessageDispatcher(Context context) {
        this.context = context;
    }

    /**
     * Dispatch arrived message and send broadcast to app
     * @param topic original topic
     * @param mqttMessage mqtt message
     */
    public void dispatch(String topic, MqttMessage mqttMessage) {
        Logger.debug("Try to dispatch arrived message which topic is %s", topic);
        // The sid is the first path segment after the fixed prefix and may hold only letters,
        // digits and underscores: "/MGT/Obox/ab12/x/y" gives "ab12", while "/MGT/Obox/ab12/" does
        // not match because at least one character must follow that slash.
        Matcher topicMatcher = Pattern.compile("^/MGT/Obox/(\\w+)/.+$").matcher(topic);
        String sid = topicMatcher.matches() ? topicMatcher.group(1) : null;

        if (sid == null || "".equals(sid.trim())) {
            Logger.warn("Failed to dispatch this message as can't obtain sid from topic");
            return;
        }

        PushMessage receivedMessage = null;
        try {
            receivedMessage = parsePayload(mqttMessage.getPayload());
        } catch (UnsupportedEncodingException e) {
            Logger.error(e, "Invalid payload as can't convert to string");
            return;
        } catch (JSONException e) {
            Logger.error(e, "Payload string could not parsed to json object");
            return;
        }

        if (receivedMessage == null) {
            Logger.debug("Faile to create received message object as lack some properties");
            return;
        }

        String pkgName = receivedMessage.getPackageName();

        // Also guarantees params is non-null below, because parsePayload sets the package name
        // only together with params, and optString yields an empty string when the key is absent.
        if (pkgName == null || "".equals(pkgName.trim())) {
            Logger.warn("Package name is null or empty");
            return;
        }

        Logger.debug("It will send broadcast to app package name is %s", pkgName);
        // TYPE_NONE, which is also what optInt yields for a non-numeric type, sends nothing;
        // TYPE_MESSAGE gets the message action, and every other value, including TYPE_RESERVED,
        // gets the notification action.
        if (PushMessage.TYPE_NONE != receivedMessage.getType()) {
            Logger.debug("Send a %s broadcast", PushMessage.TYPE_MESSAGE == receivedMessage.getType() ? "message" : "notification");

            Intent intent = new Intent();
            intent.setAction(PushMessage.TYPE_MESSAGE == receivedMessage.getType() ?
                    "com.qualatra.android.pushservice.action.MESSAGE" : "com.qualatra.android.pushservice.action.notification.ARRIVED");
            // Setting the package limits delivery to receivers in that one app.
            intent.setPackage(pkgName);
            // add key-values
            intent.putExtra("SID", sid);
            intent.putExtra("MESSAGE_ID", receivedMessage.getMessageId());
            intent.putExtra("MESSAGE_TITLE", receivedMessage.getTitle());
            intent.putExtra("MESSAGE_CONTENT", receivedMessage.getMessage());
            intent.putExtra("MESSAGE_PARAMS", receivedMessage.getParams().toString());
            context.sendBroadcast(intent);

            // build TTI update intent
            if (receivedMessage.getParams().has("TTI")) {
                try {
                    // A TTI value that is not an int makes getInt throw; the exception is
                    // swallowed, so only this extra broadcast is skipped and the main one has
                    // already been sent.
                    int tti = receivedMessage.getParams().getInt("TTI");
                    Intent ttiIntent = new Intent();
                    ttiIntent.setAction("com.qualatra.mqttpush.tti.update");
                    ttiIntent.putExtra("TTI", tti);
                    ttiIntent.setPackage(pkgName);
                    context.sendBroadcast(ttiIntent);

                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * To parse payload and create {@link PushMessage} object
     * @param payload original string
     * @return {@link PushMessage} object
     */
    private PushMessage parsePayload(byte[] payload) throws UnsupportedEncodingException, JSONException {
        String jsonString = new String(payload, "UTF-8");

        PushMessage result = null;

        JSONObject obj = new JSONObject(jsonString);

        // All four keys must be present or the result is null, which dispatch treats as a dropped
        // message; params is optional.
        if (obj.has("type") && obj.has("messageId")
                && obj.has("message") && obj.has("title")) {

            result = new PushMessage();

            result.setType(obj.optInt("type"));
            result.setMessageId(obj.optString("messageId"));
            result.setMessage(obj.optString("message"));
            result.setTitle(obj.optString("title"));

            if (obj.has("params")) {
                // Throws JSONException when params exists but is not an object, and dispatch then
                // drops the whole message.
                JSONObject params = obj.getJSONObject("params");
                result.setPackageName(params.optString("packageName"));
                result.setParams(params);
            }
        }

        return result;
    }
}
