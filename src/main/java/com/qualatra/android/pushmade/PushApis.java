package com.qualatra.android.pushmade;

import android.content.Context;

import com.qualatra.android.pushmade.client.PushClient;
import com.qualatra.android.pushmade.device.DeviceIdentifier;
import com.qualatra.android.pushmade.diagnostic.log.DebugLog;

/**
 * Android Push Android推荐接入api
 *
 */
public final class PushApis {

    /**
     * Created once by init; every other method dereferences it and throws NullPointerException if
     * init was not called first.
     */
    private static PushClient pushClient;
    private static PushPingThread pingThread;
    
    /**
     * 必须 初始化，该方法必须在bind之前调用
     * 
     * @param appContext
     *            App context
     * @param apiKey
     *            开发者在开发者平台申请的api key
     */
    public static void init(Context appContext, String apiKey) {
        // Later calls are ignored, so the first apiKey stays in use for the life of the process.
        if (pushClient == null) {
            // Holds the application context so the static field does not keep an activity alive.
            pushClient = new PushClient(appContext.getApplicationContext(), apiKey);
            pingThread = new PushPingThread(appContext.getApplicationContext());
        }
    }
    
    /**
     * 可选, 开启/关闭debug模式
     * 
     * @param debug
     */
    public static void enableDebug(boolean debug) {
        // Global switch read by DebugLog for all later logging.
        DebugLog.enabled = debug;
    }

    /**
     * 必须,建立通道, 后才能接收到推送消息
     *  
     */
    public static void startPush() {
        pushClient.bind();
        pingThread.setExit(false);
        new Thread(pingThread).start();
    }

    /**
     * 可选,关闭通道.
     * 
     */
    public static void stopPush() {
        pushClient.unbind();
        pingThread.setExit(true);
    }
    
    /**
     * 可选,获取通道状态.
     * 
     */
    public static boolean isPushEnabled() {
        return pushClient.isBound();
    }

    /**
     * 可选, 发布一条推送消息至tag
     *
     * @param topic
     *            推送的tag
     * @param message
     *            推送内容
     * @return
     */
    public static boolean publish(String topic, String message) {
        return pushClient.publish(topic, message);
    }

    /**
     * 可选， 设置免打扰模式的起始时间
     *
     * @param startHour    开始时间 小时
     * @param startMinute  开始时间 分钟
     * @param endHour      结束时间 小时
     * @param endMinute    结束时间 分钟
     */
    public static void setNoDisturbMode(int startHour, int startMinute, int endHour, int endMinute) {
        pushClient.setNoDisturbMode(startHour, startMinute, endHour, endMinute);
    }
    
    /**
     * 可选, 设置一个默认的前端通知栏消息构造器，当需要对默认通知栏样式进行修改时可调用。SDK提供一个默认的构造器{@link DefaultPushNotificationBuilder}
     * 
     * @param pushNotificationBuilder
     */
    public static void setDefaultNotificationBuilder(PushNotificationBuilder pushNotificationBuilder) {
        pushClient.setNotificationBuilder(pushNotificationBuilder);
    }
    

    /**
     * 可选,是否使用默认的前段通知消息样式，当设置false时，不弹出系统通知栏
     * 
     * @param useDefaultNotification
     */
    public static void setUseDefaultNotification(boolean useDefaultNotification) {
        pushClient.setNotificationEnabled(useDefaultNotification);
    }
    
    /**
     * 可选,为设备加一个tag
     * 
     * @param tag
     *            必填
     */
    public static void addTag(String tag){
        pushClient.addTag(tag);
    }
    
    /**
     * 可选，删除一个tag
     * 
     * @param tag
     *            必填
     */
    public static void deleteTag(String tag) {
        pushClient.deleteTag(tag);
    }
    
    /**
     * 可选，列出设备所有tags
     * 
     */
    public static void listTags() {
        pushClient.listTags();
    }

    /**
     * 可选，上报消息状态
     *
     *
     * @param messageId
     *            消息标识
     *            
     * @param opType
     *           1：消息被点击
     *           2：通知栏消息被删除
     */
    public static void updateMessageStatus(String messageId, int opType) {
        pushClient.updateMessageStatus(messageId, opType);
    }

    /**
     * 获取Android设备的GUID
     * @return String
     */
    public static String getDeviceGUID(Context context) {
        return DeviceIdentifier.getDeviceGUID(context);
    }
    
    /**
     * 可选，设置位置更新回调事件
     *
     * @param onLocationChangeListener
     */
    public static void setOnLocationChangeListener(OnLocationChangeListener onLocationChangeListener) {
        pushClient.setLocationChangeListener(onLocationChangeListener);
    }
}
