package com.pelnotec.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the login session and current user in static fields and stores them in the
 * "PelnoTec_User_prefs" private preferences file, so one session is shared by the whole process.
 */
public class SSOManager {
    private static final String TAG = SSOManager.class.getName();

    /**
     * The transient modifier has no effect here, because static fields are never part of an
     * object's serialized state.
     */
    private static transient String sessionId;

    private static PelnoTecUser mCurrentUser;

    /**
     * Type that loadCurrentUser creates by reflection and that Gson targets. It must have an
     * accessible no-argument constructor.
     */
    private static Class mPelnoTecUserClass = PelnoTecUser.class;

    static String getSessionID() {

        // An empty cached ID counts as unset, so a logged-out state reads the preferences again on
        // every call.
        if (sessionId == null || sessionId.isEmpty()) {
            SharedPreferences prefs = PelnoTec.mContext.getSharedPreferences("PelnoTec_User_prefs",
                    Context.MODE_PRIVATE);
            // Falls back to an empty string when nothing is stored, so a missing key reads the
            // same as being logged out.
            sessionId = prefs.getString("pref_session_id", "");
        }

        return sessionId;
    }

    /**
     * Stores the ID and also blanks the stored profile, so both a login and a logout start from an
     * empty profile string.
     */
    static void setSessionID(String id) {
        sessionId = id;
        
        SharedPreferences prefs = PelnoTec.mContext.getSharedPreferences("PelnoTec_User_prefs",
                Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_session_id", sessionId);
        // Writes an empty string rather than removing the key, so isProfileAvailable still returns
        // true afterwards.
        editor.putString("pref_user_profile", "");
        editor.commit();
    }
    
    public static void logoutUser() {
        // Both values are written as empty strings. The in-memory user is left as it is.
        saveCurrentUser("");
        setSessionID("");
    }
    
    public static boolean isProfileAvailable() {
        SharedPreferences prefs = PelnoTec.mContext.getSharedPreferences("PelnoTec_User_prefs",
                Context.MODE_PRIVATE);
    
        // Only a missing key counts as unavailable. An empty string still counts as available.
        String profileStr = prefs.getString("pref_user_profile", null);
        
        return !(profileStr == null);
    }
    
    /**
     * Encodes the profile map as an array of pairs, for example age=30 becomes
     * [{"key":"age","value":"30"}]. The order follows the map's key order.
     */
    private static JSONArray serializeProfile() throws JSONException {
        JSONArray profile = new JSONArray();
        Set<String> keys = PelnoTecUser.profile.keySet();
        
        for (String key : keys) {
            JSONObject nextKey = new JSONObject();
            nextKey.put("key", key);
            nextKey.put("value", PelnoTecUser.profile.get(key));
            
            profile.put(nextKey);
        }
        
        return profile;
    }
    
    /**
     * Merges into the existing profile, so a repeated key keeps the last value. An entry without
     * "key" or "value" throws.
     */
    private static void deserializeProfile(JSONArray profile) throws JSONException {
        for(int i = 0; i < profile.length(); i++){
            JSONObject obj = profile.getJSONObject(i);
            PelnoTecUser.profile.put(obj.getString("key"), obj.getString("value"));
        }
        
    }
    
    public static String getProfileField(String key) {
        loadCurrentUser();
        // Reads the stored copy only while the in-memory profile is empty. After that, memory is
        // the source.
        if(PelnoTecUser.profile.isEmpty() && isProfileAvailable()) {
            SharedPreferences prefs = PelnoTec.mContext.getSharedPreferences("PelnoTec_User_prefs",
                    Context.MODE_PRIVATE);
        
            String profileStr = prefs.getString("pref_user_profile", null);
            
            try {
                JSONArray profile = new JSONArray(profileStr);
                deserializeProfile(profile);
            }
            catch (JSONException e) {
                e.printStackTrace();
                // A stored value that does not parse, including an empty string, gives null for
                // every key.
                return null;
            }
        }
        
        return PelnoTecUser.profile.get(key);
    }
    
    public static void setProfileField(String key, String value) {
        loadCurrentUser();
        // When no profile string is stored, the update is dropped without any error.
        if (PelnoTecUser.profile != null && isProfileAvailable()) {
            PelnoTecUser.profile.put(key, value);
            SharedPreferences prefs = PelnoTec.mContext.getSharedPreferences("PelnoTec_User_prefs",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            try {
                // The whole profile is written back on each change, not just the changed field.
                String serializedProfile = serializeProfile().toString();
                Log.e("SSOManager", "serializedProfile: " + serializedProfile);
                edit.putString("pref_user_profile", serializedProfile);
                edit.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    public static void loadUserProfile(final BasicCompletionBlock completion) throws UserException {
        if (completion == null) {
            throw new IllegalArgumentException("completion is null.");
        }

        // A missing session is reported with status 10 and never reaches the network.
        if (getSessionID() == null || getSessionID().isEmpty()) {
            completion.callback(new PelnoTecStatus(10, "User is not logged in!"));
            Log.e(TAG, "sessionId cannot be null!");
            return;
        }

        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {

            @Override
            public void callback(int httpResponseCode, String result) {
                // This check runs before the -1 check, so an empty body is reported as no network
                // even when the code is -1.
                if (httpResponseCode == 9001 || result == null || result.isEmpty() || result.equals("null")) {
                    
                    completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                    return;
                }    
                
                if (httpResponseCode == -1) {

                    // callback(error)
                    if (completion != null) {
                        completion.callback(PelnoTecStatus.ERROR_OBJ);
                    }

                    return;
                }

                try {

                    JSONObject obj = new JSONObject(result);
                    // The "user" value is read as a string and then parsed again as JSON.
                    JSONObject userObj = new JSONObject(obj.getString("user"));
                    PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);

                    // Only code 1000 saves the user. Any other status is passed on unchanged.
                    if (status.getCode() == 1000) {
                        // save the user data
                        saveCurrentUser(userObj.toString());
                        // This does not reload the saved data when a user is already cached in
                        // memory.
                        loadCurrentUser();
                    }
                    // callback
                    completion.callback(status);

                } catch (JSONException e) {
                    e.printStackTrace();

                    completion.callback(PelnoTecStatus.ERROR_OBJ);
                }
            }
        };

        String url = "https://api.pelnotec.com/usermanager/api/user/getUser";
        Networking.makeAPICall(internalCallback, Networking.RequestType.GET, url, null);

    }

    public static void saveUserProfile(final BasicCompletionBlock completion) {
        if (completion == null) {
            // Unlike the other entry points, a null completion raises NullPointerException here.
            throw new NullPointerException("completion is null.");
        }

        if (getSessionID() == null || getSessionID().isEmpty()) {
            completion.callback(new PelnoTecStatus(10, "User is not logged in!"));
            Log.e(TAG, "sessionId cannot be null!");
            return;
        }

        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {

            @Override
            public void callback(int httpResponseCode, String result) {
                if (httpResponseCode == 9001 || result == null || result.isEmpty() || result.equals("null")) {
                    
                    completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                    return;
                }    
                
                if (httpResponseCode == -1) {

                    // callback(error)
                    if (completion != null) {
                        completion.callback(PelnoTecStatus.ERROR_OBJ);
                    }

                    return;
                }

                try {

                    JSONObject obj = new JSONObject(result);
                    PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);

                    // callback
                    completion.callback(status);

                } catch (JSONException e) {
                    e.printStackTrace();

                    completion.callback(PelnoTecStatus.ERROR_OBJ);
                }
            }
        };

        JSONObject params = null;
        PelnoTec.getGson();

        try {
            JSONArray userProfileObj = serializeProfile();
          
            params = new JSONObject();
            // This uses the cached user directly, so a user must have been loaded or created
            // before this call.
            params.put("userId", mCurrentUser.getUserId());
            params.put("profile", userProfileObj);

        } catch (JSONException e) {
            e.printStackTrace();

            completion.callback(PelnoTecStatus.ERROR_OBJ);
        }

        final String url = "https://api.pelnotec.com/usermanager/api/user/updateUser";
        Networking.makeAPICall(internalCallback, Networking.RequestType.PUT, url, params);
    }
    
    /**
     * The email is also used as the user name.
     */
    public static void registerUser(String email, String password, final BasicCompletionBlock callback) {
        registerUser(email, email, password, callback);
    }
    
    public static void registerUser(final String userName, String email, final String password,
            final BasicCompletionBlock callback) {

        if (callback == null) {
            throw new IllegalArgumentException("The completion block cannot be null.");
        }

        if (userName == null || userName.isEmpty() || email == null || email.isEmpty() || password == null
                || password.isEmpty()) {
            throw new IllegalArgumentException("username/email/password cannot be null.");
        }

        JSONObject params = null;
        try {
            params = new JSONObject();
            // Account creation sends "userId", while logIn sends lowercase "userid".
            params.put("userId", userName);
            params.put("email", email);
            params.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();

        }
        
        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {

            @Override
            public void callback(int httpResponseCode, String result) {
                if (httpResponseCode == 9001 || result == null || result.isEmpty() || result.equals("null")) {
                    
                    callback.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                    return;
                }    
                if (httpResponseCode == -1) {

                    if (callback != null) {
                        callback.callback(PelnoTecStatus.ERROR_OBJ);
                    }

                    return;
                }

                try {

                    JSONObject obj = new JSONObject(result);
                    PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);

                    if (status != null) {
                        
                        // On success, the completion is called by the follow-up login and not
                        // here, so it fires only once.
                        if (status.getCode() == 1000) {
                            loadCurrentUser();
                            // The new account's objectId is read from the top level of the
                            // response.
                            mCurrentUser.setObjectID(obj.getString("objectId"));

                            saveCurrentUser(mCurrentUser);

                            logIn(userName, password, callback);
                        } else {
                            callback.callback(status);
                        }

                    } else {
                        callback.callback(PelnoTecStatus.ERROR_OBJ);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    callback.callback(PelnoTecStatus.ERROR_OBJ);
                }
            }
        };

        String url = "https://api.pelnotec.com/usermanager/api/user/createUser";
        Networking.makeAPICall(internalCallback, Networking.RequestType.PUT,  url, params);
    }

    public static void logIn(String userName, String password, final BasicCompletionBlock callback) {
        if (callback == null) {
            throw new IllegalArgumentException("The completion block cannot be null.");
        }

        if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
            throw new IllegalArgumentException("The completion block cannot be null.");
        }
        
        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {

            @Override
            public void callback(int httpResponseCode, String result) {
                if (httpResponseCode == 9001 || result == null || result.isEmpty() || result.equals("null")) {
                    
                    callback.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                    return;
                }    
                if (httpResponseCode == -1) {
                    // callback(error)

                    callback.callback(PelnoTecStatus.ERROR_OBJ);

                    return;
                }

                try {

                    JSONObject obj = new JSONObject(result);
                    // A response without a "response" object throws and is reported as ERROR_OBJ,
                    // even if the status succeeded.
                    JSONObject respObj = obj.getJSONObject("response");

                    PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);

                    if (status != null && status.getCode() == 1000) {
                        // The session is set before the user is saved. This also clears the stored
                        // profile.
                        setSessionID(obj.getString("ssotoken"));
                        loadCurrentUser();
                        // On login, objectId comes from inside "response", not the top level as in
                        // createUser.
                        mCurrentUser.setObjectID(respObj.getString("objectId"));
                        saveCurrentUser(mCurrentUser);

                        callback.callback(status);
                    } else {
                        callback.callback(status != null ? status : PelnoTecStatus.ERROR_OBJ);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    callback.callback(PelnoTecStatus.ERROR_OBJ);
                }
            }
        };

        JSONObject params = null;

        try {
            params = new JSONObject();
            params.put("userid", userName);
            params.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();

        }

        String url = "https://api.pelnotec.com/usermanager/api/user/login";
        Networking.makeAPICall(internalCallback, Networking.RequestType.POST, url, params);

    }

    public static void resetPassword(String userName, final BasicCompletionBlock callback) {
        if (callback == null) {
            throw new IllegalArgumentException("The completion block cannot be null.");
        }

        if (userName == null || userName.isEmpty()) {
            throw new IllegalArgumentException("The user name cannot be null or empty.");
        }
        
        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {

            @Override
            public void callback(int httpResponseCode, String result) {
                if (httpResponseCode == 9001 || result == null || result.isEmpty() || result.equals("null")) {
                    
                    callback.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                    return;
                }    
                
                if (httpResponseCode == -1) {
                    // callback(error)
                    if (callback != null) {
                        callback.callback(PelnoTecStatus.ERROR_OBJ);
                    }

                    return;
                }

                try {

                    JSONObject obj = new JSONObject(result);
                    PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);

                    if (status != null && status.getCode() == 1000) {

                        callback.callback(status);
                    } else {
                        callback.callback(status != null ? status : PelnoTecStatus.ERROR_OBJ);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    callback.callback(PelnoTecStatus.ERROR_OBJ);
                }
            }
        };

        // The user name is appended to the path as given.
        String url = "https://api.pelnotec.com/usermanager/api/user/resetPassword/" + userName;
        Networking.makeAPICall(internalCallback, Networking.RequestType.POST,  url, null);

    }

    public static boolean isUserLoggedIn() {
        // This checks only that a non-empty session ID exists locally. No server round trip is
        // made.
        return !(getSessionID() == null || getSessionID().isEmpty());
    }

    private static void saveCurrentUser(PelnoTecUser user) {
        Gson gson = PelnoTec.getGson();
        saveCurrentUser(gson.toJson(user));
    }

    private static void saveCurrentUser(String user) {
        SharedPreferences prefs = PelnoTec.mContext.getSharedPreferences("PelnoTec_User_prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_user_data", user);
        editor.commit();
    }

    /**
     * Returns the cached user when there is one. Otherwise it builds one from the stored JSON, or
     * creates an empty instance when nothing is stored.
     */
    private static PelnoTecUser loadCurrentUser() {

        if (mCurrentUser != null) {
            return mCurrentUser;
        }

        SharedPreferences prefs = PelnoTec.mContext.getSharedPreferences("PelnoTec_User_prefs",
                Context.MODE_PRIVATE);
        String userStr = prefs.getString("pref_user_data", null);

        if (userStr == null || userStr.isEmpty()) {

            try {
                // If reflection fails, this returns null and leaves the cached user unset, so the
                // next call tries again.
                mCurrentUser = (PelnoTecUser)mPelnoTecUserClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
                return null;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            }

        } else {
            Gson gson = PelnoTec.getGson();
            // Gson fills a fresh instance of the configured class from the saved JSON.
            mCurrentUser = (PelnoTecUser) gson.fromJson(userStr, mPelnoTecUserClass);
        }

        return mCurrentUser;
    }

}
