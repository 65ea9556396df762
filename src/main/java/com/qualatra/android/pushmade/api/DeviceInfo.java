/*
 * Gathers what a device reports about itself and turns it into either a string map or a JSON
 * object. The string map is what the registration and update calls send. The two forms differ. The
 * map leaves the coordinates out when both are near zero, while the JSON object always writes them
 * as numbers. Both forms skip the faze and push settings while those fields are still null. The
 * Boolean fields use null to mean "not set", which is separate from false.
 */
package com.qualatra.android.pushmade.api;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息
 */
public class DeviceInfo {
	/**
	 * api-key
	 */
    private String apiKey;
    /**
     * 设备标识
     */
    private String clientId;
    /**
     * sdk版本号
     */
    private String sdkVersion;
    /**
     * 客户类型(Android|Ios)
     */
    private String clientType;
    /**
     * 设备型号
     */
    private String deviceName;
    /**
     * 网络类型(Wifi|4G|3G)
     */
    private String netType;
    /**
     * 操作系统名称
     */
	private String osName;
    /**
     * 当前纬度
     */
    private double curLat;
    /**
     * 当前经度
     */
    private double curLon;

    /**
     * 免打扰开始时间
     */
    private String fazeStartTime;
    /**
     * 免打扰结束时间
     */
    private String fazeEndTime;
    /**
     * 是否开启免打扰
     */
    private Boolean fazeStatus;
    /**
     * 是否开启推送
     */
    private Boolean pStatus;
    /**
     * GUID sdk版本号
     */
    private String guidSdkVersion;
    /**
     * 唯一标识码
     */
    private String uniqueId;

    /**
     * @param apiKey
     *        api-key
     */
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * @param clientId
     *        设备标识
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
    
    public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}
    
    public void setClientType(String clientType) {
		this.clientType = clientType;
	}
    
    public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
    
    public void setNetType(String netType) {
		this.netType = netType;
	}
    
    public void setOsName(String osName) {
		this.osName = osName;
	}
    
    /**
     * Leaving both coordinates at their default of zero means toMap sends no location at all.
     */
    public void setCurLat(double curLat) {
		this.curLat = curLat;
	}
    
    public void setCurLon(double curLon) {
		this.curLon = curLon;
	}
    
    public void setFazeStartTime(String fazeStartTime) {
		this.fazeStartTime = fazeStartTime;
	}
    
    public void setFazeEndTime(String fazeEndTime) {
		this.fazeEndTime = fazeEndTime;
	}
    
    /**
     * Passing null clears the setting, so both toMap and toJson leave the fazeStatus key out.
     */
    public void setFazeStatus(Boolean fazeStatus) {
		this.fazeStatus = fazeStatus;
	}
    
    /**
     * Passing null clears the setting, so both toMap and toJson leave the pStatus key out.
     */
    public void setPStatus(Boolean pStatus) {
		this.pStatus = pStatus;
	}

    public String getGuidSdkVersion()
    {
        return guidSdkVersion;
    }

    public void setGuidSdkVersion(String guidSdkVersion)
    {
        this.guidSdkVersion = guidSdkVersion;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
       
    public Map<String, String> toMap() {
        // Both coordinates below one millionth in absolute value count as no location. For
        // example, curLat 0.0000005 with curLon 0 leaves both keys out, while curLat 0.000001 puts
        // both in. A device truly at 0,0 therefore sends nothing.
        final double tolerance = 1e-6;

        // Grouping is turned off so no separators appear. The text uses a point as the decimal
        // mark whatever the locale, and every fraction digit, so 39.90421 is sent as "39.90421".
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        format.setGroupingUsed(false);
        // Without a high limit the formatter rounds to its default of three fraction digits, so
        // 116.4074 would go out as "116.407".
        format.setMaximumFractionDigits(340);
        // The first seven keys and the last two are put even when their field is null, so this map
        // can hold null values.
        Map<String, String> result = new HashMap<String, String>();
        result.put("apiKey", apiKey);
        result.put("clientId", clientId);
        result.put("sdkVersion", sdkVersion);
        result.put("clientType", clientType);
        result.put("deviceName", deviceName);        
        result.put("netType", netType);
        result.put("osName", osName);
        // The two keys go in together or not at all, and one coordinate far enough from zero is
        // enough.
        if (Math.abs(curLat) >= tolerance || Math.abs(curLon) >= tolerance) {
        	result.put("curLat", format.format(curLat));
        	result.put("curLon", format.format(curLon));
        }
        // Optional settings are added only once set, so the server sees the key missing rather
        // than a null.
        if (fazeStartTime != null)
            result.put("fazeStartTime", fazeStartTime); 
        if (fazeEndTime != null)
            result.put("fazeEndTime", fazeEndTime);
        // Booleans become the strings "true" or "false", because every value in this map is a
        // string.
        if (fazeStatus != null) {
            result.put("fazeStatus", fazeStatus.toString());
        }
        if (pStatus != null) {
            result.put("pStatus", pStatus.toString());
        }
        result.put("guidSdkVersion", guidSdkVersion);
        result.put("uniqueId", uniqueId);
        return result;
    }

    
    /**
     * Unlike toMap, the coordinates are always written here, including 0.0, and the two flags are
     * JSON booleans rather than strings.
     */
    public JSONObject toJson() {
    	JSONObject result = new JSONObject();
    	// JSONObject rejects a NaN or infinite coordinate with JSONException, which skips every
    	// key put after it.
    	try {
			result.put("apiKey", apiKey);
	    	result.put("clientId", clientId);
	    	result.put("sdkVersion", sdkVersion);
	    	result.put("clientType", clientType);
	        result.put("deviceName", deviceName);        
	        result.put("netType", netType);
	        result.put("osName", osName);
	        result.put("curLat", curLat);
	        result.put("curLon", curLon);
	        if (fazeStartTime != null)
	            result.put("fazeStartTime", fazeStartTime); 
	        if (fazeEndTime != null)
	            result.put("fazeEndTime", fazeEndTime);
	        if (fazeStatus != null) {
	            result.put("fazeStatus", fazeStatus.booleanValue());
	        }
	        if (pStatus != null) {
	            result.put("pStatus", pStatus.booleanValue());
	        }
	        result.put("guidSdkVersion", guidSdkVersion);
	        result.put("uniqueId", uniqueId);
		} catch (JSONException e) {
			// The error is only printed, and the partly filled object is still returned.
			e.printStackTrace();
		}
    	
    	return result;
    }


}
