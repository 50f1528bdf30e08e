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
 *
 * The PelnoTec class provides a set of static methods to set up and configure use of the PelnoTec libraries.
 *
 */
public class PelnoTec {
    
    private static final String TAG = PelnoTec.class.getName();
    /**
     * Null or empty means not yet loaded; the getters then fall back to SharedPreferences.
     */
    private static String mAppID = null;
    private static String mAppKey = null;
    private static String mAppEnvKey = null;
    
    // Gson instance
    private static Gson mGson;

    // Context store
    /**
     * Package-visible. Other classes treat a null value here as "not set up yet" and throw.
     */
    static Context mContext = null;
    // ================================
    // Initialize images
    // Runs once when the class loads, so the image cache and loader exist even before
    // setApplicationKeys.
    static PelnoTecImageLoader.PelnoTecImageCache mImageCache = new PelnoTecImageLoader.PelnoTecImageCache();
    static PelnoTecImageLoader mImageLoader = new PelnoTecImageLoader(mImageCache);
  
    /**
     * Initializes the PelnoTec client with the specified application key and
     * environment key.
     *
     * @param context   application context
     * @param appID     application key
     * @param appEnvKey environment key for the current application
     *
     * Sets up the library with the given context and application and environment keys.
     * <p>
     * You should always call this method whith the appropriate keys before using any part of the library.
     * 
     * @param context Reference to the activity.
     * @param appID  The App ID.
     * @param appEnvKey  The environment key.
     */
    public static void setApplicationKeys(Context context, String appID, String appEnvKey) {
        // The context must be stored first, because both setters read SharedPreferences through
        // it. An empty appID or appEnvKey keeps the stored key. A null argument throws
        // NullPointerException.
        // The context must be stored first, because setAppKey and setAppEnvKey throw while
        // mContext is null.
        mContext = context;
        
        // A null argument throws NullPointerException from isEmpty(). An empty appID or appEnvKey
        // leaves the key stored earlier, also by an earlier run of the app, as it is.
        if (!appID.isEmpty()) {
            setAppKey(appID);
        }
        if (!appEnvKey.isEmpty()) {
            setAppEnvKey(appEnvKey);
        }
    }
    
    /**
     * Set your PelnoTec app key
     *
     * @param appKey application key
     *
     * Sets the appKey for the current app.
     * <p>
     * @param key  The app key.
     */
    public static void setAppKey(String key) {
        if (mContext == null) {
            throw new IllegalStateException("You need to call PelnoTec.setApplicationKeys() with a valid context before calling this!");
        }
        
        mAppKey = key;
        SharedPreferences prefs = mContext.getSharedPreferences(Constants.PELNOTEC_PREFS, Context.MODE_PRIVATE);
        // commit() writes synchronously, so the key is persisted before this returns.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Constants.PREF_APP_KEY, mAppKey);
        editor.commit();
    }
    
    /**
     * Synchronized so the lazy load and the check happen as one step. The preference default is
     * "", so a key never set throws InvalidAppKeyException instead of returning null.
     *
     * Returns the App Key. This method is thread safe as it is synchronized.
     */
    static synchronized String getAppKey() {
        if (mContext == null) {
            throw new IllegalStateException("You need to call PelnoTec.setApplicationKeys() with a valid context before calling this!");
        }
        
        // Check if we have an id already cached; if not get it from shared
        // preferences
        // the app key is null. check if it is stored in the preferences
        if (mAppKey == null || mAppKey.isEmpty()) {
            SharedPreferences prefs = mContext.getSharedPreferences(Constants.PELNOTEC_PREFS, Context.MODE_PRIVATE);
            // get the stored value (if none, that's ok)
            mAppKey = prefs.getString(Constants.PREF_APP_KEY, "");
        }
        if (mAppKey == null || mAppKey.isEmpty()) {
            throw new InvalidAppKeyException("PelnoTec App Key is invalid! You must set an application key to use PelnoTec.");
        }
        return mAppKey;
    }
    
    /**
     * Set your PelnoTec environment key
     *
     * Sets the environment key for the current appKey.
     * <p>
     * @param key  The environment key.
     */
    public static void setAppEnvKey(String key) {
        if (mContext == null) {
            throw new IllegalStateException("You need to call PelnoTec.setApplicationKeys() with a valid context before calling this!");
        }
        
        mAppEnvKey = key;
        SharedPreferences prefs = mContext.getSharedPreferences(Constants.PELNOTEC_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Constants.PREF_APP_ENV_KEY, mAppEnvKey);
        editor.commit();
    }
    
    /**
     * Returns the Environment Key. This method is thread safe as it is synchronized.
     */
    static synchronized String getAppEnvKey() {
        if (mContext == null) {
            throw new IllegalStateException("You need to call PelnoTec.setApplicationKeys() with a valid context before calling this!");
        }
        
        // Check if we have an id already cached; if not get it from shared
        // preferences
        // the env key is null. check if it is stored in the preferences
        if (mAppEnvKey == null || mAppEnvKey.isEmpty()) {
            SharedPreferences prefs = mContext.getSharedPreferences(Constants.PELNOTEC_PREFS, Context.MODE_PRIVATE);
            // get the stored value (if none, that's ok)
            mAppEnvKey = prefs.getString(Constants.PREF_APP_ENV_KEY, "");
        }
        if (mAppEnvKey == null || mAppEnvKey.isEmpty()) {
            throw new InvalidEnvironmentKeyException("PelnoTec Environment Key is invalid! You must set this key to use PelnoTec.");
        }
        return mAppEnvKey;
    }
    
    /**
     * Creates an instance of the Gson API.
     *
     * Returns the Gson object for (de)serializing json.
     */
    static Gson getGson() {
        // Created lazily without locking. The quoted 'Z' is written as a literal letter after the
        // milliseconds.
        if (mGson == null) {
            // 'T' and 'Z' are quoted, so they are matched as literal characters and no zone offset
            // is parsed. Milliseconds are always three digits.
            mGson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        }
        return mGson;
    }
}
