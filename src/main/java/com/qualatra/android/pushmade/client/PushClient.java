/*
 * Client-side entry point that registers the device with the push backend, keeps a bound
 * connection to the push service, and forwards app requests. Each public request except publish
 * checks its preconditions and then runs its backend call on an AsyncTask. It reports the outcome
 * as a broadcast restricted to the app's own package, with action
 * com.qualatra.android.pushservice.action.RECEIVE and METHOD and ERROR_CODE extras. bind() starts
 * and binds the service. Once connected, the proxy is created and connection-state updates are
 * requested, and each report of connected subscribes the app-wide and per-device topics. Location
 * fixes from the tracker started by bind are sent to the backend, then passed to an optional
 * listener.
 */
package com.qualatra.android.pushmade.client;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import com.qualatra.android.pushmade.OnLocationChangeListener;
import com.qualatra.android.pushmade.PushApis;
import com.qualatra.android.pushmade.PushConstants;
import com.qualatra.android.pushmade.PushNotificationBuilder;
import com.qualatra.android.pushmade.api.ApiException;
import com.qualatra.android.pushmade.api.DeviceInfo;
import com.qualatra.android.pushmade.api.PushApi;
import com.qualatra.android.pushmade.device.DeviceIdentifier;
import com.qualatra.android.pushmade.diagnostic.log.Logger;
import com.qualatra.android.pushmade.location.LocationTracker;
import com.qualatra.android.pushmade.notification.NotificationHelper;
import com.qualatra.android.pushmade.service.IPushManager;
import com.qualatra.android.pushmade.service.PushService;
import com.qualatra.android.pushmade.util.DeviceUtils;
import com.qualatra.android.pushmade.util.NetworkUtils;
import com.qualatra.android.pushmade.util.ServiceUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class PushClient implements OnLocationChangeListener {
	/**
	 * Started when the bind request finishes, whatever its result, with this client as the
	 * callback, and stopped by unbind.
	 */
	private LocationTracker locationTracker;

	/**
	 * Non-null only while the service connection is up: created in onServiceConnected and set back
	 * to null in onServiceDisconnected, so it is null before the first connection.
	 */
	private PushServiceProxy serviceProxy;

	/**
	 * Application context
	 */
	private Context context;

	/**
	 * Application api key
	 */
	private String apiKey;

	/**
	 * Device identifier
	 */
	private String deviceId;

	/**
	 * Bind state indicator
	 */
	private AtomicBoolean bound;

	/**
	 * Location change listener
	 */
	private OnLocationChangeListener locationListener;

	/**
	 * Optional; while null, location changes are only reported to the backend.
	 */
	public void setLocationChangeListener(OnLocationChangeListener locationListener) {
		this.locationListener = locationListener;
	}

	/**
	 * Receives the binding made in startAndBindService; the proxy must be assigned before
	 * subscribeConnectionState runs, because that call goes through it.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.debug("push service connected");
			// Wraps the raw binder in the AIDL interface so the calls that follow cross into the
			// service.
			serviceProxy = new PushServiceProxy(context, IPushManager.Stub.asInterface(service));
			subscribeConnectionState();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.debug("push service disconnected");
			serviceProxy = null;
		}
	};

	/**
	 * Only stores arguments; deviceId stays null until bind or checkReady reads it from
	 * DeviceIdentifier, and bound starts false.
	 */
	public PushClient(Context context, String apiKey) {
		this.context = context;
		this.apiKey = apiKey;
		locationTracker = new LocationTracker();
		bound = new AtomicBoolean();
	}

	@Override
	public void onLocationChange(Location location) {
		// The backend update runs off the calling thread; coordinates travel as params, index 0
		// latitude and index 1 longitude, and its result code is dropped.
		AsyncTask<Double, Void, Void> task = new AsyncTask<Double, Void, Void>() {
			@Override
			protected Void doInBackground(Double... coordinates) {
				DeviceInfo request = buildRequest(apiKey, deviceId);
				request.setCurLat(coordinates[0]);
				request.setCurLon(coordinates[1]);
				PushApi.updateDevice(request);
				return null;
			}
		};
		task.execute(location.getLatitude(), location.getLongitude());
		// The listener is called at once on the calling thread, without waiting for the backend
		// update.
		if (locationListener != null) {
			locationListener.onLocationChange(location);
		}
	}

	/**
	 * Unlike the other tracked requests, bind checks permissions only, not network availability,
	 * before starting the service and contacting the backend.
	 */
	public void bind() {
		if (!hasPermissions()) {
			sendResult("bind", PushConstants.ERROR_NO_PERMISSION);
			return;
		}

		// Resolved once and cached, so later requests and the per-device topic use the same client
		// id.
		if (deviceId == null)
			deviceId = DeviceIdentifier.getDeviceGUID(context);

		// Service start and binding are issued before the backend call; the connection callbacks
		// arrive independently of this task's result.
		startAndBindService();
		AsyncTask<String, Void, Integer> task = new AsyncTask<String, Void, Integer>() {
			@Override
			protected Integer doInBackground(String... strings) {
				int ret;
				DeviceInfo request = buildRequest(apiKey, deviceId);
				request.setPStatus(true);
				// Unknown devices are registered with no-disturb switched off; known devices get
				// an update with push status on and no no-disturb value set here.
				if (!PushApi.exists(apiKey, deviceId)) {
					request.setFazeStatus(false);
					ret = PushApi.registerDevice(request);
				} else {
					ret = PushApi.updateDevice(request);
				}

				// bound changes only on success; any other code leaves it as it was and is still
				// broadcast.
				if (ret == PushConstants.ERROR_CODE_SUCCESS) {
					bound.set(true);
				}

				return ret;
			}

			@Override
			protected void onPostExecute(Integer errorCode) {
				super.onPostExecute(errorCode);
				// The tracker starts for every errorCode, including a failed registration.
				locationTracker.start(context, PushClient.this);

				Intent intent = new Intent();
				intent.setPackage(context.getPackageName());
				intent.setAction("com.qualatra.android.pushservice.action.RECEIVE");
				intent.putExtra("METHOD", "bind");
				intent.putExtra("ERROR_CODE", errorCode.intValue());
				context.sendBroadcast(intent);
			}
		};
		task.execute();
	}

	/**
	 * checkReady broadcasts its own failure result, so nothing else is sent when it returns false.
	 */
	public void unbind() {
		if (!checkReady("unbind")) {
			return;
		}

		AsyncTask<String, Void, Integer> task = new AsyncTask<String, Void, Integer>() {
			@Override
			protected Integer doInBackground(String... strings) {
				DeviceInfo request = buildRequest(apiKey, deviceId);
				request.setPStatus(false);
				int ret = PushApi.updateDevice(request);
				if (ret == PushConstants.ERROR_CODE_SUCCESS) {
					bound.set(false);
				}

				return ret;
			}

			@Override
			protected void onPostExecute(Integer errorCode) {
				super.onPostExecute(errorCode);

				Intent intent = new Intent();
				intent.setPackage(context.getPackageName());
				intent.setAction("com.qualatra.android.pushservice.action.RECEIVE");
				intent.putExtra("METHOD", "unbind");
				intent.putExtra("ERROR_CODE", errorCode.intValue());
				context.sendBroadcast(intent);
			}
		};
		task.execute();

		// Stopped immediately on the calling thread, before the backend update has finished.
		locationTracker.stop(context);

	}

	public boolean isBound() {
		return bound.get();
	}

	/**
	 * Goes straight to the proxy with no readiness check; serviceProxy is assigned only after the
	 * service connects. Returns false when the remote call throws RemoteException.
	 */
	public boolean publish(String topic, String message) {
		return serviceProxy.publish(topic, message);
	}

	/**
	 * Times are sent as HH:mm:00 strings, and all four values zero turns no-disturb off. Example:
	 * (22, 5, 7, 30) gives start 22:05:00, end 07:30:00 and status on, while (0, 0, 0, 0) sends
	 * 00:00:00 for both with status off.
	 */
	public void setNoDisturbMode(int beginHour, int beginMinute, int endHour, int endMinute) {
		if (!checkReady("setNoDisturbMode")) {
			return;
		}
		AsyncTask<Integer, Void, Integer> task = new AsyncTask<Integer, Void, Integer>() {
			@Override
			protected Integer doInBackground(Integer... integers) {
				int beginHour = integers[0];
				int beginMinute = integers[1];
				int endHour = integers[2];
				int endMinute = integers[3];

				DeviceInfo request = buildRequest(apiKey, deviceId);

				String noDisturbStart =
						String.format("%02d", beginHour) + ":" + String.format("%02d", beginMinute) + ":00";
				String noDisturbEnd = String.format("%02d", endHour) + ":" + String.format("%02d", endMinute) + ":00";

				request.setFazeStartTime(noDisturbStart);
				request.setFazeEndTime(noDisturbEnd);

				if (0 == beginHour && 0 == beginMinute && 0 == endHour && 0 == endMinute) {
					request.setFazeStatus(false);
				} else {
					request.setFazeStatus(true);
				}

				return PushApi.updateDevice(request);
			}

			@Override
			protected void onPostExecute(Integer errorCode) {
				super.onPostExecute(errorCode);
				Intent intent = new Intent();
				intent.setPackage(context.getPackageName());
				intent.setAction("com.qualatra.android.pushservice.action.RECEIVE");
				intent.putExtra("METHOD", "setNoDisturbMode");
				intent.putExtra("ERROR_CODE", errorCode.intValue());
				context.sendBroadcast(intent);
			}
		};
		task.execute(beginHour, beginMinute, endHour, endMinute);
	}

	public void setNotificationBuilder(PushNotificationBuilder builder) {
		NotificationHelper.setBuilder(context, builder);
	}

	public void setNotificationEnabled(boolean enable) {
		NotificationHelper.setEnabled(context, enable);
	}

	/**
	 * tag is final so onPostExecute can echo it back in the TAG extra alongside the result code.
	 */
	public void addTag(final String tag) {
		if (!checkReady("addTag")) {
			return;
		}

		AsyncTask<String, Void, Integer> task = new AsyncTask<String, Void, Integer>() {
			@Override
			protected Integer doInBackground(String... strings) {
				return PushApi.setTagName(apiKey, deviceId, strings[0]);
			}

			@Override
			protected void onPostExecute(Integer errorCode) {
				super.onPostExecute(errorCode);

				Intent intent = new Intent();
				intent.setPackage(context.getPackageName());
				intent.setAction("com.qualatra.android.pushservice.action.RECEIVE");
				intent.putExtra("METHOD", "addTag");
				intent.putExtra("ERROR_CODE", errorCode.intValue());
				intent.putExtra("TAG", tag);
				context.sendBroadcast(intent);
			}
		};

		task.execute(tag);
	}

	public void deleteTag(final String tag) {
		if (!checkReady("deleteTag")) {
			return;
		}

		AsyncTask<String, Void, Integer> task = new AsyncTask<String, Void, Integer>() {
			@Override
			protected Integer doInBackground(String... strings) {
				return PushApi.unsetTagName(apiKey, deviceId, strings[0]);
			}

			@Override
			protected void onPostExecute(Integer errorCode) {
				super.onPostExecute(errorCode);

				Intent intent = new Intent();
				intent.setPackage(context.getPackageName());
				intent.setAction("com.qualatra.android.pushservice.action.RECEIVE");
				intent.putExtra("METHOD", "deleteTag");
				intent.putExtra("ERROR_CODE", errorCode.intValue());
				intent.putExtra("TAG", tag);
				context.sendBroadcast(intent);
			}
		};
		task.execute(tag);
	}

	/**
	 * Tags are fetched by api key alone, not per device. Both broadcasts are sent from the
	 * background thread, and only the success one carries TAG_LIST.
	 */
	public void listTags() {
		if (!checkReady("listTags")) {
			return;
		}

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				try {
					String[] tags = PushApi.getTagList(apiKey);

					Intent intent = new Intent();
					intent.setPackage(context.getPackageName());
					intent.setAction("com.qualatra.android.pushservice.action.RECEIVE");
					intent.putExtra("METHOD", "listTags");
					intent.putExtra("ERROR_CODE", PushConstants.ERROR_CODE_SUCCESS);
					intent.putExtra("TAG_LIST", tags);
					context.sendBroadcast(intent);
				} catch (ApiException exception) {
					Intent intent = new Intent();
					intent.setPackage(context.getPackageName());
					intent.setAction("com.qualatra.android.pushservice.action.RECEIVE");
					intent.putExtra("METHOD", "listTags");
					intent.putExtra("ERROR_CODE", exception.getCode());
					context.sendBroadcast(intent);
				}
				return null;
			}
		};

		task.execute();
	}

	/**
	 * Nothing is sent when the client has no api key. The status report's result is ignored and no
	 * broadcast is sent.
	 */
	public void updateMessageStatus(String messageId, int opType) {
		if (apiKey == null) {
			return;
		}

		// Taken from PushApis rather than the cached deviceId field, so this call does not depend
		// on bind or checkReady having run.
		String deviceGUID = PushApis.getDeviceGUID(context);
		AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... strings) {
				PushApi.updateStatus(strings[0], strings[1], strings[2], strings[3]);
				return null;
			}
		};
		// opType is passed as its decimal string; the four params map in order to updateStatus's
		// four arguments.
		task.execute(apiKey, deviceGUID, messageId, String.valueOf(opType));
	}

	/**
	 * Fills the fields shared by every device request; callers add push status, location or
	 * no-disturb values on top. Network type and phone id are read fresh on each call.
	 */
	private DeviceInfo buildRequest(String apiKey, String deviceId) {
		DeviceInfo request = new DeviceInfo();
		request.setApiKey(apiKey);
		request.setClientId(deviceId);
		request.setSdkVersion(PushConstants.SDK_VERSION);
		request.setOsName("Android");
		request.setDeviceName(Build.MODEL);
		request.setNetType(NetworkUtils.getNetworkType(context));
		request.setUniqueId(DeviceUtils.getPhoneId(context));
		return request;
	}

	/**
	 * Order matters: permissions first, then deviceId is cached, then network. A failed check
	 * broadcasts the matching error code under the given method name and returns false.
	 */
	private boolean checkReady(String method) {
		if (!hasPermissions()) {
			sendResult(method, PushConstants.ERROR_NO_PERMISSION);
			return false;
		}

		if (deviceId == null) {
			deviceId = DeviceIdentifier.getDeviceGUID(context);
		}
		if (!NetworkUtils.isNetworkAvailable(context)) {
			sendResult(method, PushConstants.ERROR_NET_UNAVAILABLE);
			return false;
		}

		return true;
	}

	private boolean hasPermissions() {
		// Runtime grants exist only from API 23 (M), where all three permissions must be granted;
		// below that the method returns true.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (PackageManager.PERMISSION_GRANTED != context
					.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
					|| PackageManager.PERMISSION_GRANTED != context
							.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					|| PackageManager.PERMISSION_GRANTED != context
							.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same broadcast shape as the task results, used for failures found before any task starts.
	 */
	private void sendResult(String method, int errorCode) {
		Intent intent = new Intent();
		intent.setPackage(context.getPackageName());
		intent.setAction("com.qualatra.android.pushservice.action.RECEIVE");
		intent.putExtra("METHOD", method);
		intent.putExtra("ERROR_CODE", errorCode);
		context.sendBroadcast(intent);
	}

	/**
	 * Start push service and establish connection
	 */
	private void startAndBindService() {
		String serviceName = "com.qualatra.android.pushmade.service.PushService";
		// When a package is found, the service there is bound without being started; on null, this
		// app's own PushService is started with the API_KEY extra and bound in this package.
		String packageName = ServiceUtils.findServicePackage(context, serviceName);
		if (null == packageName) {
			packageName = context.getPackageName();
			Logger.debug("Start push service package name is %s", packageName);
			Intent service = new Intent(context, PushService.class);
			service.putExtra("API_KEY", apiKey);
			context.startService(service);
		} else {
			Logger.debug("Push service started package name %s", packageName);
		}

		Intent intent = new Intent();
		intent.setComponent(new ComponentName(packageName, serviceName));
		Logger.debug("Bind to push service");
		// BIND_AUTO_CREATE creates the service for the binding if needed; the outcome arrives in
		// serviceConnection.
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Subscription emq connection state update
	 */
	private void subscribeConnectionState() {
		// Runs on each new connection; every transition to connected calls subscribeTopics again.
		serviceProxy.requestPushStateUpdates(apiKey, new StateListener() {
			@Override
			public void onStateChanged(boolean connected) {
				Logger.debug("Received emq connection state change to %s",
						connected ? "connected" : "disconnected");
				if (connected) {
					subscribeTopics();
				}
			}
		});
	}

	/**
	 * Subscription specific topics that used for receive publish/subscribe messages
	 */
	private void subscribeTopics() {
		/* 订阅此APP下所有设备的消息 */
		serviceProxy.subscribe("/MGT/Obox/" + apiKey + "/pub", 2);
		/* 订阅当前设备下的消息 */
		serviceProxy.subscribe("/MGT/Obox/" + apiKey + "/pub/" + deviceId, 2);
	}
}
