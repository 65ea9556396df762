package com.qualatra.android.pushmade;

/**
 * 推送服务常量
 *
 */
public final class PushConstants {

    /**
     * SDK 版本号
     */
    public static final String SDK_VERSION = "hu_3561_1.5.2_pro";

    /**
     * 推送服务用于消息传递的广播Action
     */
    public static final String ACTION_RECEIVE = "com.qualatra.android.pushservice.action.RECEIVE";

    /**
     * 收到透传消息的Action
     */
    public static final String ACTION_MESSAGE = "com.qualatra.android.pushservice.action.MESSAGE";
    
    /**
     * 消息到达显示通知栏的广播Action
     */
    public static final String ACTION_NOTIFICATION_ARRIVED = "com.qualatra.android.pushservice.action.notification.ARRIVED";
    
    /**
     * 用户通知栏点击的广播Action
     */
    public static final String ACTION_NOTIFICATION_CLICK = "com.qualatra.android.pushservice.action.notification.CLICK";
    
    /**
     * 错误码 : 请求成功
     */
    public static final int ERROR_CODE_SUCCESS = 200;
    
    /**
     * 错误码 : 没有获取登陆
     */
    public static final int ERROR_NOT_LOGIN_IN = 300;
    
    /**
     * 错误码 : 服务器内部错误
     */
    public static final int ERROR_SERVER_INNER = 100500;
    
    /**
     * 错误码 : 请求参数错误（请求url中条件参数不完整或错误）
     */
    public static final int ERROR_REQUEST_PARAM = 100400;
    
    /**
     * 错误码 : apiKey验证失败
     */
    public static final int ERROR_APIKEY_INVALID = 1001;
    
    /**
     * 错误码 : 请求参数为空
     */
    public static final int ERROR_PARAM_EMPTY = 2001;
    
    /**
     * 错误码 : 请求参数不正确
     */
    public static final int ERROR_PARAM_INVALID = 2002;
  
    /**
     * 没找到对应数据
     */
    public static final int ERROR_DATA_NOT_EXIST = 3000;
    
    /**
     * 对应数据已经存在
     */
    public static final int ERROR_DATA_ALREADY_EXIST = 3001;
    
    /**
     * 数据保存失败
     */
    public static final int ERROR_DATA_SAVE_FAILED = 3002;
    
    /**
     * 数据删除失败
     */
    public static final int ERROR_DATA_DELETE_FAILED = 3003;
    
    /**
     * 设备在线
     */
    public static final int ERROR_DEVICE_ONLINE = 3004;
    
    /**
     * 推送方式错误
     */
    public static final int ERROR_INCORRECT_PUSH = 3005;
    
    /**
     * 有重复名称
     */
    public static final int ERROR_REPEAT_NAME = 4000;
    
    /**
     * 添加定时任务失败
     */
    public static final int ERROR_ADD_TIMER_TASK = 5000;
    
    /**
     * 删除定时任务失败
     */
    public static final int ERROR_DELETE_TIMER_TASK = 5001;
    
    /**
     * 登陆用户信息无效（登陆信息不正确，获取登陆用户信息失败）
     */
    public static final int ERROR_LOGIN_IN_USER_INVALID = 6000;
    
    /**
     * session过期,session无效
     */
    public static final int ERROR_SESSION_INVALID = 7000;
    
    /**
     * 错误码 : 没有权限使用这个api
     */
    public static final int ERROR_NO_PERMISSION = 9000;
    
    /**
     * 错误码 : 网络不可用
     */
    public static final int ERROR_NET_UNAVAILABLE = 9001;
    
    /**
     * 错误码 : 请求超时
     */
    public static final int ERROR_REQUEST_TIMEOUT = 9002;
    
    /**
     * 错误码 : 未知错误
     */
    public static final int ERROR_UNKNOWN = 9003;
    
}
