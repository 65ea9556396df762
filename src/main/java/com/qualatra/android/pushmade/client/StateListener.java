package com.qualatra.android.pushmade.client;

/**
 * Push state listener
 */
public interface StateListener {
	/**
	 * on is true when the push connection is up; PushServiceProxy delivers it on the main thread.
	 */
	void onStateChanged(boolean on);
}
