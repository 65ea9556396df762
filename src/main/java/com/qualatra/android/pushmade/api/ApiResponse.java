/*
 * Holds the code parsed from a response body together with the full body text it came from.
 */
package com.qualatra.android.pushmade.api;

import com.qualatra.android.pushmade.PushConstants;

public class ApiResponse {
    private int code;
    private String message;

    public ApiResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * True only when the code equals the success constant, whatever the HTTP status was.
     */
    public boolean isOk() {
    	return PushConstants.ERROR_CODE_SUCCESS == code;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
