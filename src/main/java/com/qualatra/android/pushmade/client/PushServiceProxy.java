/*
 * Thin wrapper over the IPushManager binder that logs each remote call and catches RemoteException
 * instead of passing it on. State callbacks from the service arrive on a binder thread. They are
 * posted through a Handler, so StateListener runs on the looper of the thread that created the
 * callback stub. publish is the only method that reports failure, by returning false.
 */
package com.qualatra.android.pushmade.client;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.qualatra.android.pushmade.diagnostic.log.Logger;
import com.qualatra.android.pushmade.service.IPushManager;
import com.qualatra.android.pushmade.service.IPushStateListener;

/**
 * Maintain connection to remote PushService
 */
public class PushServiceProxy {
	/*
	 * Remote service
	 */
	private IPushManager remoteService;

	/*
	 * Application context
	 */
	private Context context;

	public PushServiceProxy(Context context, IPushManager remoteService) {
		this.context = context;
		this.remoteService = remoteService;
	}

	public void requestPushStateUpdates(String apiKey, StateListener listener) {
		Logger.debug("Try to request push state updates towards remote service");
		try {
			remoteService.registerStateListener(apiKey, createCallback(listener));
		} catch (RemoteException e) {
			Logger.error(e, "Failed to call remote requestPushStateUpdates");
		}
	}

	public void removePushStateUpdates(String apiKey) {
		Logger.debug("Try to remove push state updates towards remote service");
		try {
			remoteService.unregisterStateListener(apiKey);
		} catch (RemoteException e) {
			Logger.error(e, "Failed to call remote removePushStateUpdates");
		}
	}

	public void subscribe(String topic, int qos) {
		Logger.debug("Send subscribe %s to remote service", topic);
		try {
			remoteService.subscribe(topic, qos);
		} catch (RemoteException e) {
			Logger.error(e, "Failed to send subscribe %s to remote service", topic);
		}
	}

	public void unsubscribe(String topic) {
		Logger.debug("Send unsubscribe %s to remote service", topic);
		try {
			remoteService.unsubscribe(topic);
		} catch (RemoteException e) {
			Logger.error(e, "Failed to send unsubscribe %s to remote service", topic);
		}
	}

	public boolean publish(String topic, String message) {
		Logger.debug("Send publish remote service");
		try {
			// QoS 2 and retained false are fixed for every publish.
			remoteService.publish(topic, message, 2, false);
			return true;
		} catch (RemoteException e) {
			Logger.error(e, "Failed to send publish to remote service");

		}
		return false;
	}

	private StateCallbackStub createCallback(StateListener listener) {
		return new StateCallbackStub(listener);
	}

	/**
	 * Binder-side callback object; a new one is created for each requestPushStateUpdates call.
	 */
	private class StateCallbackStub extends IPushStateListener.Stub {

		private StateListener listener;
		private final Handler handler;

		public StateCallbackStub(StateListener listener) {
			this.listener = listener;
			// The no-argument Handler uses the looper of the constructing thread, which is where
			// dispatchState then runs.
			this.handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					dispatchState(msg);
				}
			};
		}

		@Override
		public void onPushStateChanged(boolean connected) throws RemoteException {
			Message message = Message.obtain();
			// The boolean is carried in what as 1 or 0, and dispatchState turns any non-zero value
			// back into true.
			message.what = connected ? 1 : 0;

			handler.sendMessage(message);
		}

		private void dispatchState(Message message) {
			listener.onStateChanged(message.what != 0);
		}
	}
}
