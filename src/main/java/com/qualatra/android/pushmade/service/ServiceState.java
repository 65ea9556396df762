/*
 * Holds a mutable status code and a timestamp behind plain getters and setters; both stay zero
 * until set.
 */
package com.qualatra.android.pushmade.service;

public class ServiceState {
	
	private int status;
	
	private long timestamp;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
