package com.pelnotec.android;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService that turns each incoming GCM intent into one notification. Its static helpers
 * register with GCM and subscribe or unsubscribe the token; state lives in the
 * "PelnoTec_Notification_prefs" preferences.
 */
public class NotificationService extends IntentService {

	private static final String TAG = NotificationService.class.getName();
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Activity opened when the notification is tapped; set only after setNotificationCallback
	 * passes the Play Services check.
	 */
	private static Class mNotificationCallback = null;

	private static GoogleCloudMessaging gcm = null;
	private static String regID = null;
	
	/**
	 * Every notification uses this ID, so a new message replaces the one already shown.
	 */
	public static final int NOTIFICATION_ID = 42;

    private NotificationManager mNotificationManager;
    Notification.Builder mBuilder;
    private int mStartId;
    
    
    // default config variables
	private static long[] mVibrate = new long[] {100, 100, 100, 100, 100};
    private static int iconId = 17629184;
    
	public static boolean setNotificationCallback(Class callback) {
		return setNotificationCallback(callback, null);
	}

	/**
	 * Returns false and changes nothing without Play Services. Otherwise enabling starts
	 * asynchronously, and the callback class is stored at once, before registration or
	 * subscription completes.
	 */
	public static boolean setNotificationCallback(Class callback, BasicCompletionBlock completion) {
		final boolean hasPlayServices = checkPlayServices(PelnoTec.mContext);
		if (!hasPlayServices) {
			return false;
		}
		
		setNotificationsEnabled(true, completion);
		
		mNotificationCallback = callback;
		return true;
	}

	public static void setNotificationsEnabled(boolean enabled) {
		setNotificationsEnabled(enabled, null);
	}

	/**
	 * When enabling and the stored flag is not NOTIFICATIONS_ENABLED, this registers with GCM if
	 * no token is valid for this app version, else subscribes the stored token. Any other call
	 * with a stored token unsubscribes it, unless the flag is already NOTIFICATIONS_DISABLED.
	 */
	public static void setNotificationsEnabled(boolean enabled, BasicCompletionBlock completion) {
		// This read can itself start an unsubscribe when the app version changed.
		String regId = getRegistrationId(PelnoTec.mContext);
		int notificaitonStatus = getAreNotificationsEnabled();

		if (enabled && notificaitonStatus != NOTIFICATIONS_ENABLED) {
			if (regId == null || regId.isEmpty()) {
				registerInBackground(PelnoTec.mContext, completion);
			} else {
				subscribeIDWithPelnoTec(PelnoTec.mContext, completion);
			}
		} else if (regId != null && !regId.isEmpty()) {
			if (notificaitonStatus != NOTIFICATIONS_DISABLED)
				unsubscribeIDWithPelnoTec(regId, completion);
		}
	}

	/**
	 * True only with a token stored for the current app version and the flag set to
	 * NOTIFICATIONS_ENABLED.
	 */
	public static boolean isNotificationEnabled() {
		String regId = getRegistrationId(PelnoTec.mContext);
		return (regId != null && !regId.isEmpty() && getAreNotificationsEnabled() == NOTIFICATIONS_ENABLED) ? true : false;
	}

	private static int getAreNotificationsEnabled() {
		final SharedPreferences prefs = getGCMPreferences(PelnoTec.mContext);
		// -1 means the flag was never written, a third state that matches neither constant.
		final int notificaitonsEnabled = prefs.getInt(PROPERTY_NOTIFICATIONS_ENABLED, -1);
		return notificaitonsEnabled;
	}

	private static void setAreNotificationsEnabled(boolean enabled) {
		final SharedPreferences prefs = getGCMPreferences(PelnoTec.mContext);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(PROPERTY_NOTIFICATIONS_ENABLED, enabled ? NOTIFICATIONS_ENABLED : NOTIFICATIONS_DISABLED);
		edit.commit();
	}
	
	public static void setNotificationIcon(int res) {
		iconId = res;
	}
	
	public static void setNotificationVibration(long[] vibrate) {
		mVibrate = vibrate;
	}

	/**
	 * This is the service that will be called when a GCM is received.
	 * 
	 * You will be notified of the message through the callback given in
	 * NotificationService.setNotificationCallback(YourNotificationCallback.class);
	 */
	public NotificationService() {
		super("NotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle
			// The message text comes from the "default" extra. Only the plain message type shows
			// it; the error and deleted types show the extras dump instead.
			String message = extras.getString("default");
			/**
			 * Filter messages based on message type. Since it is likely that GCM
			 * will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				sendNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				sendNotification("Deleted messages on server: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				sendNotification(message);

				Log.i(TAG, "Received: " + extras.toString());
			}
		} else {
			sendNotification("Notification Extras was null...");
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Put this into your XML:
	 *             <receiver
	 *                 android:name="com.pelnotec.android.GcmBroadcastReceiver"
	 *                 android:permission="com.google.android.c2dm.permission.SEND" >
	 *                 <intent-filter>
	 *                     <action android:name="com.google.android.c2dm.intent.RECEIVE" />
	 *                     <category android:name="com.pelnotec.android" />
	 *                 </intent-filter>
	 *             </receiver>
	 *             <service android:name="com.pelnotec.android.NotificationService" />
	 *             <service android:name="com.pelnotec.android.GcmIntentService" />
	 */
	
    // Put the message into a notification and post it.
    // This is just one simple example of what you might choose to do with
    // a GCM message.
	@SuppressLint("NewApi") private void sendNotification(String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, mNotificationCallback), 4194304);

        mBuilder = new Notification.Builder(this)
	        .setSmallIcon(iconId)
	        .setContentTitle("Push Notification")
	        .setContentText(msg)
	        .setVibrate(mVibrate)
	        .setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);
        
        // BigTextStyle and build() need API 16. Older devices use getNotification(), so long text
        // is expanded only on Jelly Bean and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	//JELLY_BEAN
        	mBuilder.setStyle(new Notification.BigTextStyle().bigText(msg));
        	mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());	
        } else {
        	mNotificationManager.notify(NOTIFICATION_ID, mBuilder.getNotification());
        }
        
    }

	/**
	 * Returns "" when no token is stored or when it was stored under another versionCode. On a
	 * version mismatch it also fires an asynchronous unsubscribe. The stale token stays in
	 * preferences until that call reports code 1000.
	 */
	private static String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			unsubscribeIDWithPelnoTec(registrationId, null);
			return ""; // return "" since we unsubscribed
		}

		return registrationId;
	}

	static SharedPreferences getGCMPreferences(Context context) {
		return context.getSharedPreferences("PelnoTec_Notification_prefs", Context.MODE_PRIVATE);
	}

	/**
	 * Not finding this app's own package is unexpected, so it becomes an unchecked exception.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	static private void registerInBackground(final Context context, final BasicCompletionBlock completion) {
		// register() blocks on the network, so it runs off the main thread. regID is static: it is
		// written in doInBackground and read in onPostExecute.
		new AsyncTask<Void, String, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					regID = gcm.register(new String[] { "YOUR_GCM_SENDER_ID" });
					msg = "Device registered, registration ID=" + regID;

				} catch (IOException ex) {
					// regID keeps its previous value here; it is null if no registration succeeded
					// yet in this process.
					msg = "Error :" + ex.getMessage();
					// If there is an error, don't just keep trying to register.
					// Require the user to click a button again, or perform
					// exponential back-off.
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.d(TAG, "RegID received: " + (regID != null));

				// This saves the regID for later use
				storeRegistrationId(context, regID);

				if (regID != null) {
					subscribeIDWithPelnoTec(context, completion);
				} // TODO: else send error

			}

		}.execute(null, null, null);
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	private static void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Posts the stored token. A parsed status with code 1000 sets the enabled flag; any other
	 * parsed status clears it. Completion gets ERROR_NO_NETWORK for no network or an empty or
	 * "null" body, and ERROR_OBJ for RESULT_UNKNOWN_ERROR or unparseable JSON.
	 */
	private static void subscribeIDWithPelnoTec(final Context context, final BasicCompletionBlock completion) {

		Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
			@Override
			public void callback(int httpResponseCode, String result) {
				// The body is checked first, so an empty or literal "null" body is reported as no
				// network whatever the code.
				if (httpResponseCode != Networking.RESULT_NO_NETWORK && result != null && !result.isEmpty() && !result.equals("null")) {
					if (httpResponseCode != Networking.RESULT_UNKNOWN_ERROR) {
						
						try {
							JSONObject obj = new JSONObject(result);
							
							PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
							
							setAreNotificationsEnabled(status.getCode() == 1000);
							
							if (completion != null) completion.callback(status);
						} catch (JSONException e) {
							e.printStackTrace();
							if (completion != null) completion.callback(PelnoTecStatus.ERROR_OBJ);
						}

					} else {
						if (completion != null) completion.callback(PelnoTecStatus.ERROR_OBJ);
					}
				} else {
					if (completion != null) completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
				}
			}
		};
		
		JSONObject params = null;
		try {
			params = new JSONObject();
			// Goes through the version check again, so a version mismatch sends "" here.
			params.put("deviceToken", getRegistrationId(context));
			params.put("platform", "GCM");
		} catch (JSONException e) {
			e.printStackTrace();
			if (completion != null) completion.callback(PelnoTecStatus.ERROR_OBJ);
		}

		String URL = "https://api.pushsvc.example/notificationmanager/api/alert/subscribe";
		Networking.makeAPICall(internalCallback, Networking.RequestType.POST, URL, params);
	}

	/**
	 * Same result handling as subscribeIDWithPelnoTec. The stored token is cleared only on code
	 * 1000, but the flag becomes disabled on any parsed status.
	 */
	private static void unsubscribeIDWithPelnoTec(String oldRegId, final BasicCompletionBlock completion) {
		Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
			@Override
			public void callback(int httpResponseCode, String result) {
				if (httpResponseCode != Networking.RESULT_NO_NETWORK && result != null && !result.isEmpty() && !result.equals("null")) {
					if (httpResponseCode != Networking.RESULT_UNKNOWN_ERROR) {

						try {
							JSONObject obj = new JSONObject(result);
							
							PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
							
							// Storing "" also records the current app version, so later lookups
							// see no registration rather than a version change.
							if (status.getCode() == 1000) storeRegistrationId(PelnoTec.mContext, "");

							setAreNotificationsEnabled(false);
							
							if (completion != null) completion.callback(status);
						} catch (JSONException e) {
							e.printStackTrace();
							if (completion != null) completion.callback(PelnoTecStatus.ERROR_OBJ);
						}
					} else {
						if (completion != null) completion.callback(PelnoTecStatus.ERROR_OBJ);
					}
				} else {
					if (completion != null) completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
				}
			}
		};

		JSONObject params = null;
		try {
			params = new JSONObject();
			params.put("deviceToken", oldRegId);
		} catch (JSONException e) {
			e.printStackTrace();
			if (completion != null) completion.callback(PelnoTecStatus.ERROR_OBJ);
		}

		String URL = "https://api.pushsvc.example/notificationmanager/api/alert/unsubscribe";
		Networking.makeAPICall(internalCallback, Networking.RequestType.POST, URL, params);
	}

	
	
	private static final String PROPERTY_REG_ID = "pref_gcm_registration_id";
	private static final String PROPERTY_APP_VERSION = "pref_app_version";
	private static final String PROPERTY_NOTIFICATIONS_ENABLED = "pref_notifications_enabled";
	/**
	 * Values of the stored flag; an absent entry reads as -1.
	 */
	private static final int NOTIFICATIONS_ENABLED = 1;
	private static final int NOTIFICATIONS_DISABLED = 0;

	/**
	 * Check the device to make sure it has the Google Play Services APK.
	 */
	private static boolean checkPlayServices(Context context) {

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			return false;
		}

		return true;
	}

	
	/*
	 * Send Push Notification
	 */
	
	/**
	 * Send a notification to all users who have notifications enabled
	 * @param message The data that will be sent in the notification
	 */
	public static void sendPushAlert(String message) {
		sendPushAlert(message, null);
	}
	
	/**
	 * Send a notification to all users who have notifications enabled
	 * @param message The data that will be sent in the notification
	 * @param completion The function to call when completed
	 */
	public static void sendPushAlert(String message, final BasicCompletionBlock completion) {
		Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
			@Override
			public void callback(int httpResponseCode, String result) {
				if (httpResponseCode != Networking.RESULT_NO_NETWORK && result != null && !result.isEmpty() && !result.equals("null")) {
					if (httpResponseCode != Networking.RESULT_UNKNOWN_ERROR) {

						try {
							JSONObject obj = new JSONObject(result);

							PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);

							if (completion != null) completion.callback(status);
						} catch (JSONException e) {
							e.printStackTrace();
							if (completion != null) completion.callback(PelnoTecStatus.ERROR_OBJ);
						}
					} else {
						if (completion != null) completion.callback(PelnoTecStatus.ERROR_OBJ);
					}
				} else {
					if (completion != null) completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
				}
			}
		};

		JSONObject params = null;
		try {
			params = new JSONObject();
			params.put("data", message);
		} catch (JSONException e) {
			e.printStackTrace();
			completion.callback(PelnoTecStatus.ERROR_OBJ);
		}

		String URL = "https://api.pushsvc.example/notificationmanager/api/alert/alertYourDevices";
		Networking.makeAPICall(internalCallback, Networking.RequestType.POST, URL, params);
	}
}
