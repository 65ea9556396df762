/*
 * Wraps one server endpoint per method. Each method builds a string map and sends it through
 * HttpClient: by GET for updateStatus and by POST otherwise. Most methods return the code from the
 * reply body, falling back to the ApiException code or to ERROR_UNKNOWN. exists turns the reply
 * into a boolean. getTagList parses the tag names or throws. updateStatus discards every outcome.
 * Only getTagList looks at the HTTP status.
 */
package com.qualatra.android.pushmade.api;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.qualatra.android.pushmade.PushConstants;
import com.qualatra.android.pushmade.diagnostic.log.Logger;

public final class PushApi {

	/**
	 * 检查指定的设备是否已注册
	 * 
	 * @param apiKey
	 *            App Key
	 * @param deviceId
	 *            设备ID
	 * @return 是否已注册
	 */
	public static boolean exists(String apiKey, String deviceId) {
		// A network failure, a reply without a code, or any code other than 3000 all give false,
		// so an unreachable server looks the same as an unregistered device.
		boolean exists = false;
        final String api = "device/api";
        final String action = "checkExist";

        Map<String, String> requestBody = new HashMap<String, String>();
        requestBody.put("apiKey", apiKey);
        requestBody.put("clientId", deviceId);        
        try {
            // The device id travels as clientId here, while the tag calls send it as deviceId.
            HttpResult result = HttpClient.post(api, action, null, requestBody);
            if (result.getResponse() != null && result.getResponse().getCode() == 3000) {
            	exists = true;            	
            }
        } catch (ApiException e) {
            
        }

        return exists;
	}

	/**
	 * 注册设备
	 * 
	 * @param deviceInfo
	 * 			设备基本信息
	 * @return 成功码
	 */
	public static int registerDevice(DeviceInfo deviceInfo) {
		// Stays ERROR_UNKNOWN when the reply carried no parsed code, for example an error status
		// whose body HttpClient only logs.
		int errorCode = PushConstants.ERROR_UNKNOWN;
        final String api = "device/api";
        final String action = "registerDevice";
        try {
            // A null deviceInfo throws NullPointerException out of this method, because only
            // ApiException is caught.
            HttpResult result = HttpClient.post(api, action, null, deviceInfo.toMap());
            if (result.getResponse() != null) {
                // The body code is returned even if the HTTP status was not 200; callers compare
                // it with ERROR_CODE_SUCCESS.
                errorCode = result.getResponse().getCode();
            }
        } catch (ApiException e) {
        	errorCode = e.getCode();
        }

        return errorCode;
	}

	/**
	 * 更新设备数据
	 * 
	 * @param deviceInfo
	 * 			设备基本信息
	 * @return 成功码
	 */
	public static int updateDevice(DeviceInfo deviceInfo) {
	    int errorCode = PushConstants.ERROR_UNKNOWN;
        final String api = "device/api";
        final String action = "updateDevice";
        try {
            // Same flow and fallbacks as registerDevice; only the action differs.
            HttpResult result = HttpClient.post(api, action, null, deviceInfo.toMap());
            if (result.getResponse() != null) {
                errorCode = result.getResponse().getCode();
            }
        } catch (ApiException e) {
            errorCode = e.getCode();
        }

        return errorCode;
	}

	/**
	 * 设置标签
	 * 
	 * @param apiKey
	 *            App Key
	 * @param deviceId
	 *            设备ID
	 * @param tag
	 *            标签名称
	 * @return 成功码
	 */
	public static int setTagName(String apiKey, String deviceId, String tag) {
        // Returns the body code, the ApiException code, or ERROR_UNKNOWN when the reply has no
        // code.
        int errorCode = PushConstants.ERROR_UNKNOWN;

        final String api = "tags/api";
        final String action = "setTagName";

        Map<String, String> requestBody = new HashMap<String, String>();
        requestBody.put("tagName", tag);
        requestBody.put("apiKey", apiKey);
        requestBody.put("deviceId", deviceId);
        try {
            HttpResult result = HttpClient.post(api, action, null, requestBody);
            if (result.getResponse() != null) {
                errorCode = result.getResponse().getCode();
            }
        } catch (ApiException e) {
            errorCode = e.getCode();
        }
        return errorCode;
    }

	/**
	 * 移除标签
	 * 
	 * @param apiKey
	 *            App Key
	 * @param deviceId
	 *            设备ID
	 * @param tag
	 *            标签名称
	 * @return 成功码
	 */
	public static int unsetTagName(String apiKey, String deviceId, String tag) {
        int errorCode = PushConstants.ERROR_UNKNOWN;

        final String api = "tags/api";
        // Sends the same body as setTagName, and its result handling matches too; only the action
        // string differs.
        final String action = "unSetTagName";

        Map<String, String> requestBody = new HashMap<String, String>();
        requestBody.put("tagName", tag);
        requestBody.put("apiKey", apiKey);
        requestBody.put("deviceId", deviceId);
        try {
            HttpResult result = HttpClient.post(api, action, null, requestBody);
            if (result.getResponse() != null) {
                errorCode = result.getResponse().getCode();
            }
        } catch (ApiException e) {
            errorCode = e.getCode();
        }
        return errorCode;
    }
	
    /**
     * Requests only page 1 with a page size of 100. It throws ApiException unless the status is
     * 200, a body code exists, that code is success, and data.list parses.
     */
    public static String[] getTagList(String apiKey) throws ApiException {

        final String api = "tags/api";
        final String action = "getTagList";

        Map<String, String> requestBodyMap = new HashMap<String, String>();
        requestBodyMap.put("apiKey", apiKey);
        requestBodyMap.put("pageIndex", "1");
        requestBodyMap.put("pageSize", "100");
        HttpResult result = HttpClient.post(api, action, null, requestBodyMap);
        if (result.isSuccess() && result.getResponse() != null && result.getResponse().isOk()) {
            try {
                // The stored message is the whole body, parsed a second time and expected to look
                // like {"data":{"list":[{"tagName":"..."}]}}.
                JSONObject obj = new JSONObject(result.getResponse().getMessage());
                JSONArray list = obj.getJSONObject("data").getJSONArray("list");
                // Each list element must be an object with a tagName, or the whole call fails.
                String[] tags = new String[list.length()];
                for (int i = 0, len = list.length(); i < len; i++) {
                    tags[i] = list.getJSONObject(i).getString("tagName");
                }
                return tags;
            } catch (JSONException e) {
                // A parse failure falls through to the throw below. That exception then carries
                // the success code itself, since the status and the response were fine.
                Logger.error(e, e.getMessage());
            }
        }
        // For example, status 500 gives a null response and so ERROR_UNKNOWN, while status 200
        // with body code 4001 throws ApiException(4001).
        throw new ApiException(result.isSuccess() && result.getResponse() != null ? result.getResponse().getCode() : PushConstants.ERROR_UNKNOWN);
    }

    /**
     * Runs on the caller's thread and can block until the timeouts expire. The result and any
     * ApiException are both discarded.
     */
    public static void updateStatus(String apiKey, String deviceId, String msgId, String status) {
        final String api = "pushMsg/api";
        final String action = "updateStatus";

        Map<String, String> requestBodyMap = new HashMap<String, String>();
        requestBodyMap.put("apiKey", apiKey);
        requestBodyMap.put("clientId", deviceId);
        requestBodyMap.put("messageId", msgId);
        requestBodyMap.put("status", status);

        try {
            HttpClient.get(api, action, null, requestBodyMap);
        } catch (ApiException e) {
        }

         
    }

}
