package com.qualatra.android.pushmade.api;

public final class HttpResult {

    private boolean success;
    private ApiResponse response;
    
    public HttpResult(int statusCode, ApiResponse response) {
    	// Only exactly 200 counts, so 201 or 204 are reported as failures.
    	this.success = (200 == statusCode);
    	this.response = response;
    }

	public boolean isSuccess() {
		return success;
	}
	
	public ApiResponse getResponse() {
		return response;
	}
}
