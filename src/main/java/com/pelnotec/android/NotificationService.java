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
 *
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
 *
 * Main class for handling GCM push notifications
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
     *
     * Every notification is posted under this one ID, so a new push replaces the one still shown
     * instead of adding another.
     */
    public static final int NOTIFICATION_ID = 42;
    private NotificationManager mNotificationManager;
    Notification.Builder mBuilder;
    private int mStartId;
    // default config variables
    // Default vibration pattern (use setter to customize)
    private static long[] mVibrate = {100, 100, 100, 100, 100};
    // Default notification icon (use setter to customize)
    private static int iconId = 17629184;

    /**
     * Sets up PelnoTec push notifications with a default configuration
     *
     * @param klass Callback Activity to trigger notifications to
     * @return true if setup was successful
     */
    public static boolean setNotificationCallback(Class klass) {
        return setNotificationCallback(klass, null);
    }

    /**
     * Returns false and changes nothing without Play Services. Otherwise enabling starts
     * asynchronously, and the callback class is stored at once, before registration or
     * subscription completes.
     *
     * Sets up PelnoTec push notifications with a default configuration
     *
     * @param klass      Callback Activity to trigger notifications to
     * @param completion Completion callback object
     * @return true if setup was successful
     */
    public static boolean setNotificationCallback(Class klass, final BasicCompletionBlock completion) {
        // This is needed because checkPlayServices and the enable path both work through
        // PelnoTec.mContext.
        if (PelnoTec.mContext == null) {
            throw new IllegalStateException(
                    "You need to call PelnoTec.setApplicationKeys() with a valid context before calling this!");
        }
        // When Play Services is missing this returns false before anything else, and completion is
        // never called.
        boolean hasPlayServices = checkPlayServices(PelnoTec.mContext);
        if (!hasPlayServices) {
            return false;
        }
        NotificationService.setNotificationsEnabled(true, completion);

        // This is assigned only after the enable request has been started. Every notification
        // tapped later opens this class, also after a restart of the process, which reads it back
        // from the preferences.
        mNotificationCallback = klass;
        getGCMPreferences(PelnoTec.mContext).edit().putString("pref_notification_callback", klass.getName()).commit();
        return true;
    }

    /**
     * Registers the current device to receive push notifications for this application
     * Passing false unregisters an already registered device
     *
     * @param status Status to register device
     */
    public static void setNotificationsEnabled(boolean status) {
        NotificationService.setNotificationsEnabled(status, null);
    }

    /**
     * When enabling, this registers with GCM if no token is valid for this app version, else
     * subscribes the stored token, also when the flag is already NOTIFICATIONS_ENABLED. Disabling
     * with a stored token unsubscribes it, unless the flag is already NOTIFICATIONS_DISABLED.
     *
     * Registers the current device to receive push notifications for this application
     * Passing false unregisters an already registered device
     *
     * @param status     Status to register device
     * @param completion Completion callback object
     */
    public static void setNotificationsEnabled(boolean status, final BasicCompletionBlock completion) {
        if (PelnoTec.mContext == null) {
            throw new IllegalStateException(
                    "You need to call PelnoTec.setApplicationKeys() with a valid context before calling this!");
        }
        // This read can itself start an unsubscribe when the app version changed.
        // Reading the ID may itself start an unsubscribe when the app version changed. It then
        // returns "", so the register branch goes through GCM again.
        String regId = getRegistrationId(PelnoTec.mContext);
        // -1 means the flag was never written, so it matches neither constant. A disable proceeds
        // whenever an ID is stored.
        int notificationStatus = getAreNotificationsEnabled();

        // Register
        if (status) {
            // An empty ID covers both "never registered" and "app version changed".
            // registerInBackground subscribes with PelnoTec itself once GCM returns an ID.
            if (regId == null || regId.isEmpty()) {
                registerInBackground(PelnoTec.mContext, completion);
            } else {
                subscribeIDWithPelnoTec(PelnoTec.mContext, completion);
            }
        } else if (regId != null && !regId.isEmpty() && notificationStatus != NOTIFICATIONS_DISABLED) {
            // Unregister
            unsubscribeIDWithPelnoTec(regId, completion);
        }
    }

    /**
     * True only with a token stored for the current app version and the flag set to
     * NOTIFICATIONS_ENABLED.
     *
     * Gets if push notifications are enabled for this device
     *
     * @return true if push notifications are enabled for this device
     */
    public static boolean isNotificationEnabled() {
        if (PelnoTec.mContext == null) {
            throw new IllegalStateException(
                    "You need to call PelnoTec.setApplicationKeys() with a valid context before calling this!");
        }
        String regId = getRegistrationId(PelnoTec.mContext);
        // Both must hold: a stored ID valid for the current app version, and the flag equal to 1.
        // A never-written flag (-1) counts as not enabled.
        return !(regId == null || regId.isEmpty()) && getAreNotificationsEnabled() == NOTIFICATIONS_ENABLED;
        // Registered ID exists, and notifications are enabled
    }

    // Check if device notificaitons are enabled
    /**
     * Values of the stored flag; an absent entry reads as -1.
     */
    private static final int NOTIFICATIONS_ENABLED = 1;
    private static final int NOTIFICATIONS_DISABLED = 0;

    private static int getAreNotificationsEnabled() {
        if (PelnoTec.mContext == null) {
            throw new IllegalStateException(
                    "You need to call PelnoTec.setApplicationKeys() with a valid context before calling this!");
        }
        SharedPreferences prefs = NotificationService.getGCMPreferences(PelnoTec.mContext);
        // -1 is returned when the key was never written, distinct from NOTIFICATIONS_ENABLED and
        // NOTIFICATIONS_DISABLED.
        return prefs.getInt("pref_notifications_enabled", -1);
    }

    private static void setAreNotificationsEnabled(boolean status) {
        if (PelnoTec.mContext == null) {
            throw new IllegalStateException(
                    "You need to call PelnoTec.setApplicationKeys() with a valid context before calling this!");
        }
        SharedPreferences prefs = NotificationService.getGCMPreferences(PelnoTec.mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_notifications_enabled", (status ? NOTIFICATIONS_ENABLED : NOTIFICATIONS_DISABLED));
        // commit writes synchronously, so the flag is on disk before the completion callback runs.
        editor.commit();
    }

    /**
     * Sets the notification icon for the application
     *
     * @param iconRes Icon resource to use
     */
    public static void setNotificationIcon(int iconRes) {
        // This is used as the small icon of every later notification, so it must be a drawable
        // resource ID.
        iconId = iconRes;
    }

    /**
     * Sets the vibration roll you want
     *
     * @param vibrate array of integers where every other one is the length of each vibrate
     */
    public static void setNotificationVibration(long[] vibrate) {
        // The array is stored as passed and handed to Notification.Builder.setVibrate. Its values
        // alternate off and on durations in milliseconds, starting with a delay. The default {100,
        // 100, 100, 100, 100} waits 100 ms, vibrates 100, pauses 100, vibrates 100, then pauses
        // 100.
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

        // IntentService runs this on a worker thread, one intent at a time. getExtras() can return
        // null, which falls into the final else branch.
        final Bundle extras = intent.getExtras();

        // Use Google Cloud Messaged to get remaining message info
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (extras != null && !extras.isEmpty()) {
            // The text shown for a normal message comes from the "default" extra. It may be null
            // if that key is absent.
            final String message = extras.getString("default");

            // The message text comes from the "default" extra. Only the plain message type shows
            // it; the error and deleted types show the extras dump instead.
            /**
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             */
            // We actually have messages from Google Cloud
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

                // Payload couldn't be sent to GCM
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

                // Payload wasn't received by the device
                sendNotification("Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                // Payload was retrieved
                sendNotification(message);
                Log.i(TAG, "Received: " + extras.toString());
            }
        } else {
            // No extras received
            sendNotification("Notification Extras was null...");
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * The suppression covers BigTextStyle and build(), both API 16 calls. They run only behind the
     * SDK check below.
     */
    @SuppressLint("NewApi")
    private void sendNotification(String msg) {
        // Put the message into a notification and post it.
        // This is just one simple example of what you might choose to do with
        // a GCM message.
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // When user clicks on the notification
        // We want to bring them back to the application
        // But with the callback Activity
        if (mNotificationCallback == null) {
            // The process was started anew for this message
            try {
                mNotificationCallback = Class.forName(getGCMPreferences(this).getString("pref_notification_callback", ""));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, mNotificationCallback), PendingIntent.FLAG_CANCEL_CURRENT);

        // Set up a notification using a builder
        mBuilder =
                new Notification.Builder(this)
                        .setSmallIcon(iconId)
                        .setContentTitle("Push Notification")
                        .setContentText(msg)
                        .setVibrate(mVibrate)
                        .setAutoCancel(true);

        mBuilder.setContentIntent(contentIntent);

        // Create a "BigTextStyle" notification on Jelly Bean devices
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            mBuilder.setStyle(new Notification.BigTextStyle()
                    .bigText(msg));
            // BigTextStyle and build() need API 16. Older devices use getNotification(), so long text
            // is expanded only on Jelly Bean and up.
            //JELLY_BEAN
            // Trigger the notification
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        } else {
            // Before Jelly Bean (API 16) build() does not exist, so the older getNotification() is
            // used and the text is not expanded.
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.getNotification());
        }
    }

    /**
     * Returns "" when no token is stored or when it was stored under another versionCode. On a
     * version mismatch it also fires an asynchronous unsubscribe. The stale token stays in
     * preferences until that call reports code 1000.
     *
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p/>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString("pref_gcm_registration_id", "");

        // No ID stored
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt("pref_app_version", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            // The unsubscribe runs asynchronously and this returns "" at once. The stored ID is
            // cleared only when the server answers with code 1000, so until then every call here
            // starts another unsubscribe.
            unsubscribeIDWithPelnoTec(registrationId, null); // Unregister with PelnoTec
            // Registration ID will be set when successfully unregistered
            return "";
        }
        return registrationId;
    }

    /**
     * Gets the GCM preferences for PelnoTec
     */
    static SharedPreferences getGCMPreferences(Context context) {
        // This file is separate from the "PelnoTec_prefs" file used by PreferencesUtil, and its
        // values are stored without Crypter.
        return context.getSharedPreferences("PelnoTec_Notification_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Not finding this app's own package is unexpected, so it becomes an unchecked exception.
     *
     * Gets application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // This versionCode is saved with the registration ID and compared against it in
            // getRegistrationId.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * <p>
     *
     * Registers the application with GCM servers asynchronously.
     * <p/>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private static void registerInBackground(final Context context, final BasicCompletionBlock completion) {
        // register() blocks on the network, so it runs off the main thread. regID is static: it is
        // written in doInBackground and read in onPostExecute.
        new AsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // Create gcm obj if needed
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // register blocks on the network, which is why it runs in doInBackground. The
                    // result lands in the static regID that onPostExecute reads. On IOException
                    // regID becomes null.
                    regID = gcm.register(new String[]{Constants.GCM_SENDER_ID});
                    msg = "Device registered, registration ID=" + regID;
                } catch (IOException ex) {
                    regID = null;
                    msg = "Error :" + ex.getMessage();
                // If there is an error, don't just keep trying to register.
                // Require the user to click a button again, or perform
                // exponential back-off.
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.d(TAG, "RegID = " + regID);
                // This saves the regID for later use
                // Storing must come before subscribing, because subscribeIDWithPelnoTec reads the
                // token back from preferences rather than taking it as an argument. The app
                // version is saved alongside it.
                storeRegistrationId(context, regID);
                if (regID != null) {
                    // Subscribe the registered ID with PelnoTec if available
                    subscribeIDWithPelnoTec(context, completion);
                } else if (completion != null) {
                    // GCM could not be reached
                    completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                }
            }
        }.execute(null, null, null);
    }

    /**
     *
     * @param context application's context.
     * @param regId registration ID
     *
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context Application's context.
     * @param regId   Registration ID
     */
    private static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_gcm_registration_id", regId);
        editor.putInt("pref_app_version", appVersion);
        editor.commit();
    }

    /**
     * Posts the stored token. A parsed status with code 1000 sets the enabled flag; any other
     * parsed status clears it. Completion gets ERROR_NO_NETWORK for no network or an empty or
     * "null" body, and ERROR_OBJ for RESULT_UNKNOWN_ERROR or unparseable JSON.
     *
     * Makes API call to PelnoTec to subscribe Device Token to account
     * Make sure PelnoTec is initialized with appropriate keys before calling
     */
    private static void subscribeIDWithPelnoTec(final Context context, final BasicCompletionBlock completion) {
        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
            @Override
            public void callback(int httpResponseCode, String result) {
                // A response code of 9001, or a body that is null, empty or the text "null",
                // reports ERROR_NO_NETWORK. -1 is tested only after that. All three calls in this
                // class use the same three-way split.
                if (httpResponseCode == Networking.RESULT_NO_NETWORK || result == null || result.isEmpty() || result.equals("null")) {
                    // Network call failed
                    if (completion != null) {
                        completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                    }
                } else if (httpResponseCode == -1) {
                    // Network call failed
                    if (completion != null) {
                        completion.callback(PelnoTecStatus.ERROR_OBJ);
                    }
                } else {
                    // The body is checked first, so an empty or literal "null" body is reported as no
                    // network whatever the code.
                    try {
                        JSONObject obj = new JSONObject(result);
                        PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
                        // Only status code 1000 stores the enabled flag, and any other parsed
                        // status stores disabled. Network and parse failures leave the flag as it
                        // was.
                        setAreNotificationsEnabled(status.getCode() == PelnoTecStatus.STATUS_OKAY);
                        if (completion != null) {
                            completion.callback(status);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (completion != null) {
                            completion.callback(PelnoTecStatus.ERROR_OBJ);
                        }
                    }
                }
            }
        };

        JSONObject params = null;

        try {
            // Set up put params
            params = new JSONObject();
            // Goes through the version check again, so a version mismatch sends "" here.
            // The token is read back from preferences, so this also repeats the app-version check
            // in getRegistrationId.
            params.put("deviceToken", getRegistrationId(context));
            params.put("platform", "GCM");
        } catch (JSONException e) {
            e.printStackTrace();
            if (completion != null) {
                completion.callback(PelnoTecStatus.ERROR_OBJ);
            }
        }

        String url = Constants.NOTIFICATION_MANAGER_BASE + Constants.NOTIFICATION_SUBSCRIBE;

        Networking.makeAPICall(internalCallback, Networking.RequestType.POST, url, params);
    }

    /**
     * Same result handling as subscribeIDWithPelnoTec. On code 1000 the stored token is cleared
     * and the flag becomes disabled, unless a newer token has been stored meanwhile.
     *
     * Makes API call to PelnoTec to unsubscribe Device Token to account
     * Make sure PelnoTec is initialized with appropriate keys before calling
     */
    private static void unsubscribeIDWithPelnoTec(String oldRegId, final BasicCompletionBlock completion) {
        // This is checked up front because the response callback stores through PelnoTec.mContext
        // rather than through a passed context.
        if (PelnoTec.mContext == null) {
            throw new IllegalStateException(
                    "You need to call PelnoTec.setApplicationKeys() with a valid context before calling this!");
        }
        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
            @Override
            public void callback(int httpResponseCode, String result) {
                if (httpResponseCode == Networking.RESULT_NO_NETWORK || result == null || result.isEmpty() || result.equals("null")) {
                    // Network call failed
                    if (completion != null) {
                        completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                    }
                } else if (httpResponseCode == -1) {
                    // Network call failed
                    if (completion != null) {
                        completion.callback(PelnoTecStatus.ERROR_OBJ);
                    }
                } else {
                    try {
                        JSONObject obj = new JSONObject(result);
                        PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
                        // Success unsubscribing, and the stored token is still the one unsubscribed
                        if (status.getCode() == PelnoTecStatus.STATUS_OKAY && oldRegId.equals(getGCMPreferences(PelnoTec.mContext)
                                .getString("pref_gcm_registration_id", ""))) {
                            // Storing "" also records the current app version, so later lookups
                            // see no registration rather than a version change.
                            storeRegistrationId(PelnoTec.mContext, "");
                            setAreNotificationsEnabled(false);
                        }
                        if (completion != null) {
                            completion.callback(status);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (completion != null) {
                            completion.callback(PelnoTecStatus.ERROR_OBJ);
                        }
                    }
                }
            }
        };

        JSONObject params = null;

        try {
            // Set up put params
            params = new JSONObject();
            params.put("deviceToken", oldRegId);
        } catch (JSONException e) {
            e.printStackTrace();
            if (completion != null) {
                completion.callback(PelnoTecStatus.ERROR_OBJ);
            }
        }

        String url = Constants.NOTIFICATION_MANAGER_BASE + Constants.NOTIFICATION_UNSUBSCRIBE;

        Networking.makeAPICall(internalCallback, Networking.RequestType.POST, url, params);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     *
     * Checks if Google Play Services is on the device
     *
     * @param context
     * @return true if it works
     */
    private static boolean checkPlayServices(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        return resultCode == ConnectionResult.SUCCESS;
    }

    /*
     * Send Push Notification
     */
    /**
     * Send a notification to all users who have notifications enabled
     * @param msg The data that will be sent in the notification
     *
     * Sends a push alert via GCM to all devices for this application
     *
     * @param msg The message to send to devices
     */
    public static void sendPushAlert(String msg) {
        sendPushAlert(msg, null);
    }

    /**
     * Send a notification to all users who have notifications enabled
     * @param msg The data that will be sent in the notification
     * @param completion The function to call when completed
     *
     * Sends a push alert via GCM to all devices for this application
     *
     * @param msg        The message to send to devices
     * @param completion Completion callback object
     */
    public static void sendPushAlert(String msg, final BasicCompletionBlock completion) {
        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
            @Override
            public void callback(int httpResponseCode, String result) {
                if (httpResponseCode == Networking.RESULT_NO_NETWORK || result == null || result.isEmpty() || result.equals("null")) {
                    // Network call failed
                    if (completion != null) {
                        completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                    }
                } else if (httpResponseCode == -1) {
                    // Network call failed
                    if (completion != null) {
                        completion.callback(PelnoTecStatus.ERROR_OBJ);
                    }
                } else {
                    try {
                        JSONObject obj = new JSONObject(result);
                        PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
                        if (completion != null) {
                            completion.callback(status);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (completion != null) {
                            completion.callback(PelnoTecStatus.ERROR_OBJ);
                        }
                    }
                }
            }
        };

        JSONObject params = null;
        try {
            // Set up put params
            params = new JSONObject();
            params.put("data", msg);
        } catch (JSONException e) {
            e.printStackTrace();
            completion.callback(PelnoTecStatus.ERROR_OBJ);
        }

        String url = Constants.NOTIFICATION_MANAGER_BASE + Constants.NOTIFICATION_ALERT;

        Networking.makeAPICall(internalCallback, Networking.RequestType.POST, url, params);
    }
}
