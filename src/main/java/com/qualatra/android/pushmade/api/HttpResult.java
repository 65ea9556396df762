/*
 * Pairs an HTTP success flag with the parsed body code. That ApiResponse is null when the body was
 * unread or had no code.
 */
package com.qualatra.android.pushmade.api;

import java.net.HttpURLConnection;

public final class HttpResult {

    private boolean success;
    private ApiResponse response;
    
    public HttpResult(int statusCode, ApiResponse response) {
    	// Only status 200 counts as success; 201 or 204 give false.
    	this.success = (HttpURLConnection.HTTP_OK == statusCode);
    	this.response = response;
    }

	public boolean isSuccess() {
		return success;
	}
	
	public ApiResponse getResponse() {
		return response;
	}
}
