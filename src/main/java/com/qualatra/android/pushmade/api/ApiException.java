/*
 * Carries the numeric error code of a failed API call to the callers that catch it.
 */
package com.qualatra.android.pushmade.api;

public class ApiException extends Exception {

    private int code;

    public ApiException(int errorCode) {
        code = errorCode;
    }

    public int getCode() {
        return code;
    }

}
