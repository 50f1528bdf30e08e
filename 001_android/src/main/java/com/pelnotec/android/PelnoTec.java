package com.pelnotec.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Class for the PelnoTec Android SDK.
 * <p/>
 * The PelnoTec Android SDK is a software development kit that enables mobile
 * application development by providing access to services  enabling developers
 * to quickly create an Android application linked to a Backend
 * as a Service (Baas)
 */
public class PelnoTec {

    private static final String TAG = PelnoTec.class.getName();

    /**
     * Null or empty means not yet loaded; the getters then fall back to SharedPreferences.
     */
    private static String mAppID = null;
    private static String mAppKey = null;
    private static String mAppEnvKey = null;
    static PelnoTecImageLoader.PelnoTecImageCache mImageCache;
    static PelnoTecImageLoader mImageLoader;

    // Gson instance
    private static Gson mGson;

    // Context store
    static Context mContext = null;

    // ================================
    // Initialize images
    static {
        // Runs once when the class loads, so the image cache and loader exist even before
        // setApplicationKeys.
        mImageCache = new PelnoTecImageLoader.PelnoTecImageCache();
        mImageLoader = new PelnoTecImageLoader(mImageCache);
    }


    /**
     * Initializes the PelnoTec client with the specified application key and
     * environment key.
     *
     * @param context   application context
     * @param appID     application key
     * @param appEnvKey environment key for the current application
     */
    public static void setApplicationKeys(final Context context, final String appID, final String appEnvKey) {

        // The context must be stored first, because both setters read SharedPreferences through
        // it. An empty appID or appEnvKey keeps the in-memory value, which may be null, and writes
        // it back. A null argument throws NullPointerException.
        mContext = context;
        setAppKey(appID.isEmpty() ? mAppID : appID);
        setAppEnvKey(appEnvKey.isEmpty() ? mAppEnvKey : appEnvKey);
    }

    /**
     * Set your PelnoTec app key
     *
     * @param appKey application key
     */
    public static void setAppKey(final String appKey) {
        mAppKey = appKey;
        // commit() writes synchronously, so the key is persisted before this returns. Calling this
        // before mContext is set throws NullPointerException.
        SharedPreferences prefs = mContext.getSharedPreferences(Constants.PELNOTEC_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Constants.PREF_APP_KEY, mAppKey);
        editor.commit();
    }

    /**
     * Synchronized so the lazy load and the check happen as one step. The preference default is
     * "", so a key never set throws InvalidAppKeyException instead of returning null.
     */
    static synchronized String getAppKey() {
        // Check if we have an id already cached; if not get it from shared
        // preferences
        if (mAppKey == null || mAppKey.isEmpty()) {
            SharedPreferences prefs = mContext.getSharedPreferences(Constants.PELNOTEC_PREFS, Context.MODE_PRIVATE);
            mAppKey = prefs.getString(Constants.PREF_APP_KEY, "");
        }
        if (mAppKey == null || mAppKey.isEmpty()) {
            throw new InvalidAppKeyException("PelnoTec App Key is invalid! You must set an application key to use PelnoTec.");
        } else {
            return mAppKey;
        }
    }

    /**
     * Set your PelnoTec environment key
     *
     * @param envKey environment key
     */
    public static void setAppEnvKey(final String envKey) {
        mAppEnvKey = envKey;
        SharedPreferences prefs = mContext.getSharedPreferences(Constants.PELNOTEC_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Constants.PREF_APP_ENV_KEY, mAppEnvKey);
        editor.commit();
    }

    static synchronized String getAppEnvKey() {
        // Check if we have an id already cached; if not get it from shared
        // preferences
        if (mAppEnvKey == null || mAppEnvKey.isEmpty()) {
            SharedPreferences prefs = mContext.getSharedPreferences(Constants.PELNOTEC_PREFS, Context.MODE_PRIVATE);
            mAppEnvKey = prefs.getString(Constants.PREF_APP_ENV_KEY, "");
        }
        if (mAppEnvKey == null || mAppEnvKey.isEmpty()) {
            throw new InvalidEnvironmentKeyException("PelnoTec Environment Key is invalid! You must set this key to use PelnoTec.");
        } else {
            return mAppEnvKey;
        }
    }

    /**
     * Creates an instance of the Gson API.
     */
    static Gson getGson() {

        // Created lazily without locking. The quoted 'Z' is written as a literal letter after the
        // milliseconds.
        if (mGson == null) {
            mGson = new GsonBuilder().setDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        }

        return mGson;
    }

}
