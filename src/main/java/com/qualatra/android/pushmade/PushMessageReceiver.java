/*
 * Routes the push service's four broadcast actions to abstract callbacks that an app implements by
 * subclassing, and reports message status to the server along the way. Action results are
 * dispatched by a METHOD extra. A displayed notification gets click and delete PendingIntents that
 * broadcast back to this app's package, so a later tap or dismissal re-enters onReceive through
 * the click or deleteNotification branch. Status reports run off the main thread and are dropped
 * when no sid is present: 0 on arrival, 1 on click, 2 on deletion.
 */
package com.qualatra.android.pushmade;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.qualatra.android.pushmade.diagnostic.log.DebugLog;
import com.qualatra.android.pushmade.notification.NotificationHelper;
import com.qualatra.android.pushmade.api.PushApi;

import java.util.Arrays;
import java.util.List;

/**
 * 推送服务核心类，通过extends该类来接收不同的方法回调
 *
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();

        // Actions are compared exactly; any other action falls through every branch and is
        // ignored.
        if (PushConstants.ACTION_RECEIVE.equals(action)) {
            String method = intent.getStringExtra("METHOD");
            // When the broadcast carries no error code, the callbacks receive ERROR_UNKNOWN (9003)
            // rather than a success value.
            int errorCode = intent.getIntExtra("ERROR_CODE", PushConstants.ERROR_UNKNOWN);

            DebugLog.log(String.format("Received action result broadcast with method %s errorCode %d", method, errorCode));

            // Method names match ignoring case; an unrecognised method produces no callback.
            if ("bind".equalsIgnoreCase(method)) {
                onBind(context, errorCode);
            } else if ("unbind".equalsIgnoreCase(method)) {
                onUnbind(context, errorCode);
            } else if ("addTag".equalsIgnoreCase(method)) {
                String tag = intent.getStringExtra("TAG");
                onAddTag(context, tag, errorCode);
            } else if ("deleteTag".equalsIgnoreCase(method)) {
                String tag = intent.getStringExtra("TAG");
                onDeleteTag(context, tag, errorCode);
            } else if ("listTags".equalsIgnoreCase(method)) {
                String[] tags = intent.getStringArrayExtra("TAG_LIST");
                // A missing or empty array reaches onListTags as null, never as an empty list.
                List<String> tagList = null;
                if (tags != null && tags.length > 0) {
                    tagList = Arrays.asList(tags);
                }
                onListTags(context, errorCode, tagList);
            } else if ("deleteNotification".equalsIgnoreCase(method)) {
                // buildDeleteIntent stores the sid under API_KEY, so it is read back from that key
                // here; status 2 records the deletion.
                String sid = intent.getStringExtra("API_KEY");
                String notificationId = intent.getStringExtra("MESSAGE_ID");

                DebugLog.log(String.format("Received notification deleted broadcast with messageId %s", notificationId));
                reportMessageStatus(context, sid, notificationId, 2);
            } else if("setNoDisturbMode".equalsIgnoreCase(method)) {
                onSetNoDisturbMode(context, errorCode);
            }
        } else if (PushConstants.ACTION_MESSAGE.equals(action)) {
            String message = intent.getStringExtra("MESSAGE_ID");
            String messageTitle = intent.getStringExtra("MESSAGE_TITLE");
            String messageContent = intent.getStringExtra("MESSAGE_CONTENT");
            String messageContentParams = intent.getStringExtra("MESSAGE_PARAMS");
            
            DebugLog.log(String.format("Received messageId:%s,title:%s,message:%s,params:%s", message, messageTitle, messageContent, messageContentParams));

            // Status 0 marks delivery; without a sid there is nothing to report against.
            String sid = intent.getStringExtra("SID");
            if(sid != null) {
            	//上报消息送达状态
            	reportMessageStatus(context, sid, message, 0);
            }

            // onMessage runs once the delivery report is queued, without waiting for it to finish.
            onMessage(context, message, messageTitle, messageContent, messageContentParams);
        } else if (PushConstants.ACTION_NOTIFICATION_ARRIVED.equals(action)) {
            String notificationId = intent.getStringExtra("MESSAGE_ID");
            String messageTitle = intent.getStringExtra("MESSAGE_TITLE");
            String messageContent = intent.getStringExtra("MESSAGE_CONTENT");
            String messageContentParams = intent.getStringExtra("MESSAGE_PARAMS");
            
            DebugLog.log(String.format("Received notificationId:%s,title:%s,message:%s,params:%s", notificationId, messageTitle, messageContent, messageContentParams));

            String sid = intent.getStringExtra("SID");
            if(sid != null) {
            	//上报消息送达状态
            	reportMessageStatus(context, sid, notificationId, 0);
            }
            
            // When the app has disabled notifications, nothing is shown, but onNotificationArrived
            // still runs.
            if (NotificationHelper.isNotificationEnabled(context)) {
                PushNotificationBuilder builder = NotificationHelper.getNotificationBuilder(context);
                
                // No builder was registered, so a fresh default builder with its fallback icon,
                // channel and flags is used.
                if(builder == null) {
                    builder = new DefaultPushNotificationBuilder();
                }
                
                builder.setNotificationTitle(messageTitle);
                builder.setNotificationText(messageContent);
                builder.setmNotificationId(sid);

                // Casting the current time to int keeps its low 32 bits. That value is both the
                // NotificationManager id and the request code of the two PendingIntents, so
                // notifications posted in different milliseconds get separate intents.
                int id = (int) System.currentTimeMillis();
                Notification notification = builder.construct(context);
                // The intents are attached after construct because the builder knows nothing of
                // the message id or params.
                notification.contentIntent = buildClickIntent(context, sid, notificationId, messageTitle, messageContent, messageContentParams, id);
                notification.deleteIntent = buildDeleteIntent(context,sid,notificationId,id);
                
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(id, notification);
            }

            onNotificationArrived(context, notificationId, messageTitle, messageContent, messageContentParams);
        } else if (PushConstants.ACTION_NOTIFICATION_CLICK.equals(action)) {
            String notificationId = intent.getStringExtra("MESSAGE_ID");
            String messageTitle = intent.getStringExtra("MESSAGE_TITLE");
            String messageContent = intent.getStringExtra("MESSAGE_CONTENT");
            String messageContentParams = intent.getStringExtra("MESSAGE_PARAMS");
            
            DebugLog.log(String.format("Received notification click broadcast with messageId %s", notificationId));

            // The click intent built below stores the sid under API_KEY; status 1 records the
            // click.
            String sid = intent.getStringExtra("API_KEY");
            int flag = 1;
            reportMessageStatus(context, sid, notificationId, flag);

            onNotificationClicked(context, notificationId, messageTitle, messageContent, messageContentParams);
        }
    }

    /**
     * A distinct request code per notification stops PendingIntent from reusing an earlier one with
     * stale extras.
     */
    private PendingIntent buildClickIntent(Context context, String sid, String notificationId, String title,
                                           String message, String params, int requestCode) {
        Intent clickIntent = new Intent();
        // Limiting the broadcast to this app's package keeps the message data from reaching other
        // apps.
        clickIntent.setPackage(context.getPackageName());
        clickIntent.setAction(PushConstants.ACTION_NOTIFICATION_CLICK);
        clickIntent.putExtra("API_KEY", sid);
        clickIntent.putExtra("MESSAGE_ID", notificationId);
        clickIntent.putExtra("MESSAGE_TITLE", title);
        clickIntent.putExtra("MESSAGE_CONTENT", message);
        clickIntent.putExtra("MESSAGE_PARAMS", params);

        // FLAG_ONE_SHOT lets the intent fire only once, and FLAG_IMMUTABLE stops the component
        // that fires it from changing its extras.
        return PendingIntent.getBroadcast(context, requestCode, clickIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent buildDeleteIntent(Context context, String sid, String notificationId, int requestCode) {
        Intent deleteIntent = new Intent();
        deleteIntent.setPackage(context.getPackageName());
        // A dismissal comes back as an ACTION_RECEIVE result with method deleteNotification, which
        // onReceive turns into a status-2 report.
        deleteIntent.setAction(PushConstants.ACTION_RECEIVE);

        deleteIntent.putExtra("METHOD", "deleteNotification");
        // A null sid leaves API_KEY out, so the deletion arrives with no sid and is not reported.
        if (sid != null) {
            deleteIntent.putExtra("API_KEY", sid);
        }
        deleteIntent.putExtra("MESSAGE_ID", notificationId);

        return PendingIntent.getBroadcast(context, requestCode, deleteIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static int requestCounter = 0;

    @SuppressWarnings("unchecked")
	private void reportMessageStatus(Context context, String sid, String messageId, int status) {
        if(sid == null) {
            //没有sid错误参数，则无视此次请求
            return;
        }

        // The device id is looked up on the calling thread. The four values reach the background
        // task as its string params, in the order updateStatus takes them, with the status turned
        // into text.
        final String deviceId = PushApis.getDeviceGUID(context);
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                // The result of updateStatus is discarded; nothing is retried or passed to any
                // callback.
                PushApi.updateStatus(params[0], params[1], params[2], params[3]);
                return null;
            }
        }.execute(sid, deviceId, messageId, String.valueOf(status));
    }

	/**
     * 调用初始化时触发的回调
     *
     * @param context
     * @param errorCode
     */
    public abstract void onBind(Context context, int errorCode);

    /**
     * 调用关闭时触发的回调
     *
     * @param context
     * @param errorCode
     */
    public abstract void onUnbind(Context context, int errorCode);
    
    /**
     * 接收到透传消息时触发的回调
     *
     * @param context
     * @param messageId
     * @param messageTitle
     * @param message
     * @param messageParams
     */
    public abstract void onMessage(Context context, String messageId, String messageTitle, String message, String messageParams);

    /**
     * 收到通知显示在通知栏时触发的回调
     *
     * @param context
     * @param notificationId
     * @param notificationTitle
     * @param notificationText
     * @param notificationParams
     */
    public abstract void onNotificationArrived(Context context, String notificationId, String notificationTitle,
                                               String notificationText, String notificationParams);

    /**
     * 用户点击通知栏时触发的回调
     *
     * @param context
     * @param notificationId
     * @param notificationTitle
     * @param notificationText
     * @param notificationParams
     */
    public abstract void onNotificationClicked(Context context, String notificationId, String notificationTitle,
                                               String notificationText, String notificationParams);

    /**
     * setNoDisturbMode回调
     * @param context
     * @param errorCode
     */
    public abstract void onSetNoDisturbMode(Context context, int errorCode);

    /**
     * addTag回调
     *
     * @param context
     * @param tag
     * @param errorCode
     */
    public abstract void onAddTag(Context context, String tag, int errorCode);

    /**
     * deleteTag回调
     *
     * @param context
     * @param tag
     * @param errorCode
     */
    public abstract void onDeleteTag(Context context, String tag,int errorCode);

    /**
     * listTags回调
     *
     * @param context
     * @param errorCode
     * @param tags
     */
    public abstract void onListTags(Context context, int errorCode, List<String> tags);
}
