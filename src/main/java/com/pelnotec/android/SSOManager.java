package com.pelnotec.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the login session and current user in static fields and stores them in the
 * "PelnoTec_User_prefs" private preferences file, so one session is shared by the whole process.
 *
 *
 * The SSOManager class provides the necessary methods for logging in to the
 * PelnoTec backend.
 *
 */
public class SSOManager {

    /**
     * All state here is static and shared by the whole process. Persistent parts live in the
     * "PelnoTec_User_prefs" file under pref_session_id, pref_user_id, pref_user_data and
     * pref_user_profile.
     */
    private static final String TAG = SSOManager.class.getName();

    /**
     * This is the class used to create and deserialize the current user in loadCurrentUser().
     * It must have an accessible no-argument constructor.
     */
    private static Class mPelnoTecUserClass = PelnoTecUser.class;

    /**
     * This is a cache of the user stored under "pref_user_data", filled lazily by
     * loadCurrentUser() and cleared on logout and login.
     */
    private static PelnoTecUser mCurrentUser = null;

    /**
     * The transient modifier has no effect here, because static fields are never part of an
     * object's serialized state.
     *
     * This is a lazily filled copy of "pref_session_id". An empty value triggers a re-read from
     * prefs on the next getSessionID().
     */
    private static transient String sessionId;

    private static transient String userName;

    static String getSessionID() {
        // Every method touching prefs needs PelnoTec.mContext, which PelnoTec.setApplicationKeys()
        // provides.
        if (PelnoTec.mContext == null) {
            throw new IllegalStateException("You need to call PelnoTec.setApplicationKeys() " +
                    "with a valid context before calling this!");
        }
        // An empty cached ID counts as unset, so a logged-out state reads the preferences again on
        // every call.
        // This never returns null. A missing key yields the empty string, so callers only need the
        // isEmpty() test.
        if (sessionId == null || sessionId.isEmpty()) {
            SharedPreferences prefs = PelnoTec.mContext.getSharedPreferences("PelnoTec_User_prefs", Context.MODE_PRIVATE);
            // Falls back to an empty string when nothing is stored, so a missing key reads the
            // same as being logged out.
            sessionId = prefs.getString("pref_session_id", "");
        }
        return sessionId;
    }

    /**
     * Returns the current user's object ID
     * @return object ID
     */
    public static String getUserObjectId() {
        // This relies on loadCurrentUser() having set mCurrentUser. It returns the objectId
        // recorded at the last registration or login.
        loadCurrentUser();
        return mCurrentUser.getObjectID();
    }

    /**
     * Returns the stored username of the current user.
     * @return username
     */
    public static String getUsername() {
        if (PelnoTec.mContext == null) {
            throw new IllegalStateException("You need to call PelnoTec.setApplicationKeys() " +
                    "with a valid context before calling this!");
        }
        // This is filled once from prefs. Later saveCurrentUsername() calls replace it.
        if (userName == null || userName.isEmpty()) {
            SharedPreferences prefs = PelnoTec.mContext.getSharedPreferences("PelnoTec_User_prefs", Context.MODE_PRIVATE);
            userName = prefs.getString("pref_user_id", "");
        }
        return userName;
    }

    /**
     * Stores the ID and also blanks the stored profile, so both a login and a logout start from an
     * empty profile string.
     *
     * setSessionID: A helper method that sets the sessionID var.
     * @param id string The session ID.
     */
    static void setSessionID(String id) {
        if (PelnoTec.mContext == null) {
            throw new IllegalStateException("You need to call PelnoTec.setApplicationKeys() " +
                    "with a valid context before calling this!");
        }
        sessionId = id;
        SharedPreferences prefs = PelnoTec.mContext.getSharedPreferences("PelnoTec_User_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_session_id", sessionId);
        // Writes an empty string rather than removing the key, so isProfileAvailable still returns
        // true afterwards.
        // The profile is blanked on every session change, but the key is kept with an empty value.
        // isProfileAvailable() then still reports true, and loadProfile() fails to parse the empty
        // text and returns false.
        editor.putString("pref_user_profile", "");
        // commit() writes to disk synchronously on the calling thread. Its boolean result is
        // ignored.
        editor.commit();
    }

    /**
     * logoutUser: Log out from your PelnoTec project. It resets the session ID.
     * This method clears the current stored user data and resets session.
     */
    public static void logoutUser() {
        //Clean up data
        saveCurrentUser((String) null);
        // Storing null removes the session key from prefs. getSessionID() then returns "" and
        // isUserLoggedIn() turns false.
        setSessionID(null);
        // The stored user was cleared just above, so the next loadCurrentUser() builds a fresh
        // instance.
        mCurrentUser = null;
        saveCurrentUsername(null);
        // This runs after setSessionID(null), which left an empty profile string behind. Removing
        // the key here makes isProfileAvailable() report false after logout, and the in-memory
        // profile becomes a new empty map.
        clearProfile();
    }

    /**
     * isProfileAvailable: Returns true if a user profile has been saved in preferences.
     */
    public static boolean isProfileAvailable() {
        if (PelnoTec.mContext == null) {
            throw new IllegalStateException("You need to call PelnoTec.setApplicationKeys() " +
                    "with a valid context before calling this!");
        }
        SharedPreferences prefs = PelnoTec.mContext.getSharedPreferences("PelnoTec_User_prefs",
                Context.MODE_PRIVATE);
        // Only a missing key counts as unavailable. An empty string still counts as available.
        String profileStr = prefs.getString("pref_user_profile", null);
        // Any stored string counts, including the empty one left by setSessionID().
        if (profileStr != null) {
            return true;
        }
        return false;
    }

    /**
     * Encodes the profile map as an array of pairs, for example age=30 becomes
     * [{"key":"age","value":"30"}]. The order follows the map's key order.
     *
     * serializeProfile: Serializes the user profile HashMap into a JSON array of
     * key/value objects.
     */
    private static JSONArray serializeProfile() throws JSONException {
        // Each map entry becomes one object in the array. For example, {"age":"30"} becomes
        // [{"key":"age","value":"30"}]. Order follows HashMap iteration, not insertion.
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
     *
     * deserializeProfile: Deserialize the user profile serialized by the above method.
     */
    private static void deserializeProfile(JSONArray profile) throws JSONException {
        // Entries are merged into the existing map, and keys absent from the array are kept. A
        // later duplicate key overwrites an earlier one. A missing "key" or "value" throws,
        // leaving the entries before it already merged.
        for (int i = 0; i < profile.length(); i++) {
            JSONObject obj = profile.getJSONObject(i);
            PelnoTecUser.profile.put(obj.getString("key"),
                    obj.getString("value"));
        }
    }

    /**
     * getProfileField: Gets a field from the profile. WARNING: Please call SSOManager.loadUserProfile
     * first before using this function so that you have the most up-to-date profile data possible.
     * @param key string The key to the field.
     */
    public static String getProfileField(String key) {
        if (PelnoTec.mContext == null) {
            throw new IllegalStateException("You need to call PelnoTec.setApplicationKeys() " +
                    "with a valid context before calling this!");
        }
        loadCurrentUser();
        // The saved profile is read only while the in-memory map is empty. Once it holds any
        // entry, later changes on disk are not picked up here.
        if (PelnoTecUser.profile != null) {
            // Reads the stored copy only while the in-memory profile is empty. After that, memory is
            // the source.
            if (PelnoTecUser.profile.isEmpty() && isProfileAvailable()) {
                //load a saved profile. Then read from it.
                if (!loadProfile())
                    // A stored value that does not parse, including an empty string, gives null for
                    // every key.
                    //Could happen. We've tried!
                    return null;
            }
            return PelnoTecUser.profile.get(key);
        } else
            return null;
    }

    /**
     * setProfileField: Sets a field in the user profile and saves the profile locally.
     */
    public static void setProfileField(String key, String value) {
        if (PelnoTec.mContext == null) {
            throw new IllegalStateException("You need to call PelnoTec.setApplicationKeys() " +
                    "with a valid context before calling this!");
        }
        loadCurrentUser();
        if (PelnoTecUser.profile != null) {
            // The saved profile is loaded before the write. Otherwise a first setProfileField
            // after startup would save a profile holding only this one field. A failed load is
            // ignored, and the save below then stores only what is in memory.
            if (PelnoTecUser.profile.isEmpty() && isProfileAvailable()) {
                //load a saved profile. Then write to it.
                loadProfile();
            }
            PelnoTecUser.profile.put(key, value);
            saveProfile();
        }
    }

    /**
     * saveProfile: Uses a SharedPreferences file to persistently save a user profile to disk.
     */
    static void saveProfile() {
        // Unlike the public methods, this has no context check. Callers must make sure
        // PelnoTec.mContext is set.
        SharedPreferences prefs = PelnoTec.mContext.getSharedPreferences("PelnoTec_User_prefs", Context.MODE_PRIVATE);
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

    /**
     * loadProfile: Load a saved profile from file.
     */
    static boolean loadProfile() {
        SharedPreferences prefs = PelnoTec.mContext.getSharedPreferences("PelnoTec_User_prefs", Context.MODE_PRIVATE);
        // Callers check isProfileAvailable() first. An empty or malformed stored string makes
        // parsing throw, and the method returns false.
        String profileStr = prefs.getString("pref_user_profile", null);
        try {
            deserializeProfile(new JSONArray(profileStr));
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * clearProfile: Clears the profile.
     */
    static void clearProfile() {
        if (PelnoTec.mContext == null) {
            throw new IllegalStateException("You need to call PelnoTec.setApplicationKeys() " +
                    "with a valid context before calling this!");
        }
        SharedPreferences prefs = PelnoTec.mContext.getSharedPreferences("PelnoTec_User_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("pref_user_profile");
        edit.commit();

        // Clearing before replacing also empties any reference to the old map that is still held
        // elsewhere.
        if (PelnoTecUser.profile != null)
            PelnoTecUser.profile.clear();

        PelnoTecUser.profile = new HashMap<String, String>();
        Log.e(TAG, "user profile has been reset to empty...");
    }

    /**
     * loadUserProfile: If you have a current "logged in" user, then this method will allow you to
     * fetch user profile data from the server.
     */
    public static void loadUserProfile(final BasicCompletionBlock completion) {
        // The completion is used unconditionally in the async callback, so it is rejected up
        // front.
        if (completion == null) throw new IllegalArgumentException("completion is null.");


        // A missing session is reported with status 10 and never reaches the network.
        // getSessionID() never returns null, so only the empty test matters here. Without a
        // session, the request is never sent.
        if (getSessionID() == null || getSessionID().isEmpty()) {
            completion.callback(new PelnoTecStatus(10,
                    "User is not logged in!"));
            Log.e(TAG, "sessionId cannot be null!");
            return;
        }

        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
            @Override
            public void callback(int httpResponseCode, String result) {
                // An empty body, the literal "null" or code 9001 is checked before -1. A -1 that
                // arrives with an empty body is therefore reported as ERROR_NO_NETWORK.
                if (httpResponseCode == Networking.RESULT_NO_NETWORK
                        || result == null || result.isEmpty() || result.equals("null")) {
                    // This check runs before the -1 check, so an empty body is reported as no network
                    // even when the code is -1.
                    completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                } else if (httpResponseCode == -1) {
                    if (completion != null)
                        // callback(error)
                        completion.callback(PelnoTecStatus.ERROR_OBJ);
                } else {
                    try {
                        JSONObject obj = new JSONObject(result);
                        // The "user" value is read as a string and then parsed again as JSON.
                        // Reading with getString and parsing again accepts "user" either as a
                        // nested object or as a JSON-encoded string.
                        JSONObject userObj = new JSONObject(obj.getString("user"));
                        PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
                        // Only code 1000 saves the user. Any other status is passed on unchanged.
                        // Local state is updated only for status code 1000. Any other status is
                        // passed to the completion unchanged.
                        if (status.getCode() == PelnoTecStatus.STATUS_OKAY) {
                            // save the user data
                            //Save current user locally.
                            saveCurrentUser(userObj.toString());
                            // The cached user is dropped, so the saved data is loaded.
                            mCurrentUser = null;
                            loadCurrentUser();
                            JSONArray userProfile = userObj.getJSONArray("profile");
                            // Keys already in memory but absent from the server profile stay in
                            // the map.
                            deserializeProfile(userProfile);
                            //Also refresh disk profile.
                            SharedPreferences prefs = PelnoTec.mContext.getSharedPreferences("PelnoTec_User_prefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = prefs.edit();
                            // The server array is stored as it came. It uses the same key/value
                            // entry format as serializeProfile(), so loadProfile() can read it
                            // back.
                            String serializedProfile = userProfile.toString();
                            edit.putString("pref_user_profile", serializedProfile);
                            edit.commit();
                        }

                        // callback
                        completion.callback(status);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        completion.callback(PelnoTecStatus.ERROR_OBJ);
                    }
                }
            }
        };

        String url = Constants.USER_MANAGER_BASE + Constants.USER_GET_DETAILS;
        Networking.makeAPICall(internalCallback, Networking.RequestType.GET, url, null);
    }

    /**
     * saveUserProfile: Saves the current user profile data to the server.
     */
    public static void saveUserProfile(final BasicCompletionBlock completion) {
        if (completion == null) throw new NullPointerException("completion is null.");

        // Unlike the other entry points, a null completion raises NullPointerException here.
        if (getSessionID() == null || getSessionID().isEmpty()) {
            completion.callback(new PelnoTecStatus(10,
                    "User is not logged in!"));
            Log.e(TAG, "sessionId cannot be null!");
            return;
        }

        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
            @Override
            public void callback(int httpResponseCode, String result) {
                if (httpResponseCode == Networking.RESULT_NO_NETWORK
                        || result == null || result.isEmpty() || result.equals("null")) {
                    completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                } else if (httpResponseCode == -1) {
                    if (completion != null)
                        // callback(error)
                        completion.callback(PelnoTecStatus.ERROR_OBJ);
                } else {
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
            }
        };

        JSONObject params = null;
        try {
            JSONArray userProfileObj = serializeProfile();
            params = new JSONObject();
            params.put("userId", getUsername());
            params.put("profile", userProfileObj);

        } catch (JSONException e) {
            e.printStackTrace();
            completion.callback(PelnoTecStatus.ERROR_OBJ);
        }
        String url = Constants.USER_MANAGER_BASE + Constants.USER_UPDATE_DETAILS;
        Networking.makeAPICall(internalCallback, Networking.RequestType.PUT, url, params);
    }

    /**
     * The email is also used as the user name.
     *
     * registerUser: Registers a new user account with a PelnoTec account.
     * @param email string The email address you wish to register.
     * @param password string The password for your new account.
     * @param callback BasicCompletionBlock The callback to notify the application when the server
     *                 has responded.
     *
     */
    public static void registerUser(String email, String password, final BasicCompletionBlock callback) {
        // The email doubles as the username, so the account is later logged in with the email.
        registerUser(email, email, password, callback);
    }

    /**
     * registerUser: Registers a new user account with a PelnoTec account.
     * @param userName string The username you wish to register.
     * @param email string The email address you wish to register.
     * @param password string The password for your new account.
     * @param callback BasicCompletionBlock The callback to notify the application when the server
     *                 has responded.
     *
     */
    public static void registerUser(final String userName, final String email, final String password, final BasicCompletionBlock callback) {
        if (callback == null) throw new IllegalArgumentException("The completion block cannot be null.");
        // All three values must be non-empty. Bad input throws synchronously, before any request
        // is made.
        if (userName == null || userName.isEmpty() ||
                email == null || email.isEmpty() || password == null || password.isEmpty())
            throw new IllegalArgumentException("username/email/password cannot be null.");

        // Account creation sends "userId", while logIn sends lowercase "userid".
        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
            @Override
            public void callback(int httpResponseCode, String result) {
                if (httpResponseCode == Networking.RESULT_NO_NETWORK || result == null || result.isEmpty() || result.equals("null")) {
                    callback.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                } else if (httpResponseCode == -1) {
                    if (callback != null)
                        callback.callback(PelnoTecStatus.ERROR_OBJ);
                } else {
                    try {
                        JSONObject obj = new JSONObject(result);
                        PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);

                        if (status != null) {
                            // After a successful registration the caller's callback is handed on
                            // to logIn. The outcome is reported from there, once the login reply
                            // arrives, not from this method.
                            if (status.getCode() == PelnoTecStatus.STATUS_OKAY) {
                                //Set current user objectID...
                                loadCurrentUser();
                                // The new account's objectId is read from the top level of the
                                // response.
                                mCurrentUser.setObjectID(obj.getString("objectId"));
                                saveCurrentUser(mCurrentUser);
                                // The username is stored before logging in, so getUsername() can
                                // find it in prefs even while the login request is pending.
                                SSOManager.saveCurrentUsername(userName);
                                SSOManager.logIn(userName, password, callback);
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
            }
        };

        JSONObject params = null;
        try {
            params = new JSONObject();
            // This request names the field "userId", while the login request uses "userid". Each
            // endpoint keeps its own spelling.
            params.put("userId", userName);
            params.put("email", email);
            params.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = Constants.USER_MANAGER_BASE + Constants.USER_REGISTER;
        Networking.makeAPICall(internalCallback, Networking.RequestType.PUT, url, params);
    }


    /**
     * logIn: Logs in with the given user name and password.
     * @param userName string The username from when the user registered.
     * @param password string The user's password.
     * @param callback BasicCompletionBlock The callback for when the
     *                 server has responded.
     */
    public static void logIn(String userName, String password,
                                    final BasicCompletionBlock callback) {
        if (callback == null) throw new IllegalArgumentException("The completion block cannot be null.");
        // An empty username or password throws before any network call.
        if (userName == null || userName.isEmpty() || password == null || password.isEmpty())
            throw new IllegalArgumentException("The completion block cannot be null.");



        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
            @Override
            public void callback(int httpResponseCode, String result) {
                if (httpResponseCode == Networking.RESULT_NO_NETWORK || result == null || result.isEmpty() || result.equals("null")) {
                    callback.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                } else if (httpResponseCode == -1) {
                    // callback(error)
                    callback.callback(PelnoTecStatus.ERROR_OBJ);
                } else {
                    try {
                        JSONObject obj = new JSONObject(result);
                        // A response without a "response" object throws and is reported as ERROR_OBJ,
                        // even if the status succeeded.
                        // "response" is read before the status is checked. A reply without it goes
                        // to ERROR_OBJ even when the status would have reported an error.
                        JSONObject respObj = obj.getJSONObject("response");
                        PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
                        if (status != null) {
                            if (status.getCode() == PelnoTecStatus.STATUS_OKAY) {
                                // The session token sits at the top level of the reply, while the
                                // objectId is nested under "response".
                                // The session is set before the user is saved. This also clears
                                // the stored profile.
                                SSOManager.setSessionID(obj.getString("ssotoken"));
                                //Set current user's object ID.
                                mCurrentUser = null;
                                loadCurrentUser();
                                // On login, objectId comes from inside "response", not the top level as in
                                // createUser.
                                mCurrentUser.setObjectID(respObj.getString("objectId"));
                                saveCurrentUser(mCurrentUser);
                                SSOManager.saveCurrentUsername(userName);
                                callback.callback(status);
                            } else {
                                callback.callback(status);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.callback(PelnoTecStatus.ERROR_OBJ);
                    }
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
        String url = Constants.USER_MANAGER_BASE + Constants.USER_LOGIN;
        Networking.makeAPICall(internalCallback, Networking.RequestType.POST, url, params);
    }

    /**
     * resetPassword: Resets the password for the given user name.
     * @param userName string The user name for the user we are resetting the password for.
     * @param callback BasicCompletionBlock The block for interfacing with the result of this method.
     */
    public static void resetPassword(String userName, final BasicCompletionBlock callback) {
        if (callback == null) throw new IllegalArgumentException("The completion block cannot be null.");
        if (userName == null || userName.isEmpty())
            throw new IllegalArgumentException("The user name cannot be null or empty.");

        JSONObject params = null;
        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
            @Override
            public void callback(int httpResponseCode, String result) {
                if (httpResponseCode == Networking.RESULT_NO_NETWORK
                        || result == null || result.isEmpty() || result.equals("null")) {
                    callback.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                } else if (httpResponseCode == -1) {
                    if (callback != null)
                        // callback(error)
                        callback.callback(PelnoTecStatus.ERROR_OBJ);
                } else {
                    try {
                        JSONObject obj = new JSONObject(result);
                        PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
                        if (status != null) {
                            if (status.getCode() == PelnoTecStatus.STATUS_OKAY) {
                                //Success
                                callback.callback(status);
                            } else {
                                callback.callback(status);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.callback(PelnoTecStatus.ERROR_OBJ);
                    }
                }
            }
        };

        // The user name is appended to the path as given.
        String url = Constants.USER_MANAGER_BASE + Constants.USER_PASS_RESET + "/" + userName;
        Networking.makeAPICall(internalCallback, Networking.RequestType.POST, url, params);
    }
    /**
     * isUserLoggedIn: Returns true if we are currently logged into a user's account.
     * @return boolean
     */
    public static boolean isUserLoggedIn() {
        // This is true exactly when a non-empty session id is stored or cached.
        // This checks only that a non-empty session ID exists locally. No server round trip is
        // made.
        return (getSessionID() != null && !getSessionID().isEmpty());
    }

    /**
     * saveCurrentUser: Saves our current logged in PelnoTecUser in a SharedPreferences file.
     * @param user The PelnoTecUser we currently have logged in.
     */
    private static void saveCurrentUser(PelnoTecUser user) {
        Gson gson = PelnoTec.getGson();
        // Gson serializes the runtime type, so subclass fields are included.
        saveCurrentUser(gson.toJson(user));
    }

    /**
     * saveCurrentUser: Saves our current logged in PelnoTecUser in a SharedPreferences file.
     * @param user The PelnoTecUser we currently have logged in, serialized as JSON.
     */
    private static void saveCurrentUser(String user) {
        if (PelnoTec.mContext == null) {
            throw new IllegalStateException("You need to call PelnoTec.setApplicationKeys() " +
                    "with a valid context before calling this!");
        }
        SharedPreferences prefs = PelnoTec.mContext.getSharedPreferences("PelnoTec_User_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Storing a null string removes the key, which loadCurrentUser() treats the same as no
        // saved user.
        editor.putString("pref_user_data", user);
        editor.commit();
    }

    /**
     * saveCurrentUsername: Saves the username.
     * @param username The username we currently have logged in.
     */
    private static void saveCurrentUsername(String username) {
        if (PelnoTec.mContext == null) {
            throw new IllegalStateException("You need to call PelnoTec.setApplicationKeys() " +
                    "with a valid context before calling this!");
        }
        SharedPreferences prefs = PelnoTec.mContext.getSharedPreferences("PelnoTec_User_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_user_id", username);
        editor.commit();
        userName = username;
    }

    /**
     * Returns the cached user when there is one. Otherwise it builds one from the stored JSON, or
     * creates an empty instance when nothing is stored.
     *
     * loadCurrentUser: Loads an PelnoTecUser that has been saved to disk.
     * @return The saved user.
     */
    private static PelnoTecUser loadCurrentUser() {
        if (PelnoTec.mContext == null) {
            throw new IllegalStateException("You need to call PelnoTec.setApplicationKeys() " +
                    "with a valid context before calling this!");
        }
        // The cached user wins over prefs. Set mCurrentUser to null first to force a re-read.
        if (mCurrentUser != null)
            return mCurrentUser;
        SharedPreferences prefs = PelnoTec.mContext.getSharedPreferences("PelnoTec_User_prefs", Context.MODE_PRIVATE);
        String userStr = prefs.getString("pref_user_data", null);
        // A missing or empty stored user means nothing has been saved since the last logout. A
        // fresh, empty user is created instead.
        if (userStr == null || userStr.isEmpty()) {
            try {
                // mPelnoTecUserClass must have an accessible no-argument constructor. If it does
                // not, this returns null and mCurrentUser stays null.
                mCurrentUser = (PelnoTecUser)SSOManager.mPelnoTecUserClass.newInstance();
            // If reflection fails, this returns null and leaves the cached user unset, so the
            // next call tries again.
            } catch (InstantiationException e) {
                e.printStackTrace();
                return null;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            Gson gson = PelnoTec.getGson();
            // Deserializing into mPelnoTecUserClass rather than PelnoTecUser keeps the fields of a
            // configured subclass through the save/load round trip.
            mCurrentUser = (PelnoTecUser) gson.fromJson(userStr, SSOManager.mPelnoTecUserClass);
        }
        return mCurrentUser;
    }

    //Team Management.

    /**
     * createTeam: Creates a team on the remote PelnoTec server.
     * @param teamName The team name we wish to create.
     * @param completion The BasicCompletionBlock callback.
     */
    public static void createTeam(String teamName, final BasicCompletionBlock completion) {
        // The completion is optional here. Every call on it below is guarded against null.
        JSONObject params = new JSONObject();
        try {
            params.put("teamName", teamName);
        } catch (JSONException e) {
            e.printStackTrace();
            if (completion != null)
                completion.callback(PelnoTecStatus.ERROR_OBJ);
        }

        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
            @Override
            public void callback(int httpResponseCode, String result) {
                if (httpResponseCode == Networking.RESULT_NO_NETWORK
                        || result == null || result.isEmpty() || result.equals("null")) {
                    if (completion != null)
                        completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                } else if (httpResponseCode == -1) {
                    if (completion != null)
                        completion.callback(PelnoTecStatus.ERROR_OBJ);
                } else {
                    try {
                        JSONObject obj = new JSONObject(result);
                        PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
                        if (completion != null)
                            completion.callback(status);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (completion != null)
                            completion.callback(PelnoTecStatus.ERROR_OBJ);
                    }
                }
            }
        };

        String url = Constants.USER_MANAGER_BASE + Constants.USER_CREATE_TEAM;
        Networking.makeAPICall(internalCallback, Networking.RequestType.PUT, url, params);
    }

    /**
     * deleteTeam: Deletes a team in the backend.
     * @param teamName The name of the team.
     * @param completion The BasicCompletionBlock callback.
     */
    public static void deleteTeam(String teamName, final BasicCompletionBlock completion) {
        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
            @Override
            public void callback(int httpResponseCode, String result) {
                if (httpResponseCode == Networking.RESULT_NO_NETWORK
                        || result == null || result.isEmpty() || result.equals("null")) {
                    if (completion != null)
                        completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                } else if (httpResponseCode == -1) {
                    if (completion != null)
                        completion.callback(PelnoTecStatus.ERROR_OBJ);
                } else {
                    try {
                        JSONObject obj = new JSONObject(result);
                        PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
                        if (completion != null)
                            completion.callback(status);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (completion != null)
                            completion.callback(PelnoTecStatus.ERROR_OBJ);
                    }
                }
            }
        };

        String url = Constants.USER_MANAGER_BASE + Constants.USER_DELETE_TEAM + "/" + teamName;
        Networking.makeAPICall(internalCallback, Networking.RequestType.DELETE, url, null);
    }

    /**
     * getAllTeams: Gets all the existing teams. The raw response string is passed to the
     * completion block unparsed.
     * @param completion The FetchStringCompletionBlock callback.
     */
    public static void getAllTeams(final FetchStringCompletionBlock completion) {
        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
            @Override
            public void callback(int httpResponseCode, String result) {
                if (httpResponseCode == Networking.RESULT_NO_NETWORK
                        || result == null || result.isEmpty() || result.equals("null")) {
                    if (completion != null)
                        completion.callback(null, PelnoTecStatus.ERROR_NO_NETWORK);
                } else if (httpResponseCode == -1) {
                    if (completion != null)
                        completion.callback(null, PelnoTecStatus.ERROR_OBJ);
                } else {
                    try {
                        JSONObject obj = new JSONObject(result);
                        PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
                        // The raw response body is handed on unparsed, and the parse above only
                        // extracts the status.
                        if (completion != null)
                            completion.callback(result.toString(), status);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (completion != null)
                            completion.callback(null, PelnoTecStatus.ERROR_OBJ);
                    }
                }
            }
        };

        String url = Constants.USER_MANAGER_BASE + Constants.USER_GET_ALL_TEAMS;
        Networking.makeAPICall(internalCallback, Networking.RequestType.GET, url, null);
    }

    /**
     * removeAllTeamMembers: Removes all the members of the team.
     * @param completion The BasicCompletionBlock that will interface with the remote server.
     */
    public static void removeAllTeamMembers(final BasicCompletionBlock completion) {
        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
            @Override
            public void callback(int httpResponseCode, String result) {
                if (httpResponseCode == Networking.RESULT_NO_NETWORK
                        || result == null || result.isEmpty() || result.equals("null")) {
                    if (completion != null)
                        completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                } else if (httpResponseCode == -1) {
                    if (completion != null)
                        completion.callback(PelnoTecStatus.ERROR_OBJ);
                } else {
                    try {
                        JSONObject obj = new JSONObject(result);
                        PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
                        if (completion != null)
                            completion.callback(status);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (completion != null)
                            completion.callback(PelnoTecStatus.ERROR_OBJ);
                    }
                }
            }
        };

        String url = Constants.USER_MANAGER_BASE + Constants.USER_REMOVE_ALL_MEMBERS;
        Networking.makeAPICall(internalCallback, Networking.RequestType.POST, url, null);
    }

    /**
     * joinTeam: Allows the current user to join a team. The current user is fetched first
     * so that its objectID can be assigned to the team.
     * @param teamName The team name.
     * @param completion The BasicCompletionBlock callback.
     */
    public static void joinTeam(final String teamName, final BasicCompletionBlock completion) {
        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
            @Override
            public void callback(int httpResponseCode, String result) {
                if (httpResponseCode == Networking.RESULT_NO_NETWORK
                        || result == null || result.isEmpty() || result.equals("null")) {
                    completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                } else if (httpResponseCode == -1) {
                    if (completion != null)
                        completion.callback(PelnoTecStatus.ERROR_OBJ);
                } else {
                    final JSONObject params = new JSONObject();
                    try {
                        JSONObject obj = new JSONObject(result);
                        JSONObject userObj = new JSONObject(obj.getString("user"));
                        PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);

                        params.put("teamName", teamName);
                        // The member id is read from "objectID", while the team list uses
                        // "objectId". Keep each spelling as the response provides it.
                        params.put("teamMemberID", userObj.getString("objectID"));

                        // Reported only when the user fetch failed; otherwise the team change
                        // reports
                        if (status.getCode() != PelnoTecStatus.STATUS_OKAY) {
                            completion.callback(status);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        completion.callback(PelnoTecStatus.ERROR_OBJ);
                        return;
                    }

                    Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
                        @Override
                        public void callback(int httpResponseCode, String result) {
                            if (httpResponseCode == Networking.RESULT_NO_NETWORK
                                    || result == null || result.isEmpty() || result.equals("null")) {
                                if (completion != null)
                                    completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                            } else if (httpResponseCode == -1) {
                                if (completion != null)
                                    completion.callback(PelnoTecStatus.ERROR_OBJ);
                            } else {
                                try {
                                    JSONObject obj = new JSONObject(result);
                                    PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
                                    if (completion != null)
                                        completion.callback(status);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    if (completion != null)
                                        completion.callback(PelnoTecStatus.ERROR_OBJ);
                                }
                            }
                        }
                    };

                    String url = Constants.USER_MANAGER_BASE + Constants.USER_ASSIGN_MEMBER;
                    Networking.makeAPICall(internalCallback, Networking.RequestType.PUT, url, params);
                }
            }
        };

        String url = Constants.USER_MANAGER_BASE + Constants.USER_GET_DETAILS;
        // The current user is fetched first, and the team request is built from its objectID in
        // the reply.
        Networking.makeAPICall(internalCallback, Networking.RequestType.GET, url, null);
    }

    /**
     * leaveTeam: Allows the current user to leave a team.
     * @param teamName The team name
     * @param completion The BasicCompletionBlock callback.
     */
    public static void leaveTeam(final String teamName, final BasicCompletionBlock completion) {
        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
            @Override
            public void callback(int httpResponseCode, String result) {
                if (httpResponseCode == Networking.RESULT_NO_NETWORK
                        || result == null || result.isEmpty() || result.equals("null")) {
                    completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                } else if (httpResponseCode == -1) {
                    if (completion != null)
                        completion.callback(PelnoTecStatus.ERROR_OBJ);
                } else {
                    final JSONObject params = new JSONObject();
                    try {
                        JSONObject obj = new JSONObject(result);
                        JSONObject userObj = new JSONObject(obj.getString("user"));
                        PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);

                        params.put("teamName", teamName);
                        params.put("teamMemberID", userObj.getString("objectID"));

                        // Reported only when the user fetch failed; otherwise the team change
                        // reports
                        if (status.getCode() != PelnoTecStatus.STATUS_OKAY) {
                            completion.callback(status);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        completion.callback(PelnoTecStatus.ERROR_OBJ);
                        return;
                    }

                    Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
                        @Override
                        public void callback(int httpResponseCode, String result) {
                            if (httpResponseCode == Networking.RESULT_NO_NETWORK
                                    || result == null || result.isEmpty() || result.equals("null")) {
                                if (completion != null)
                                    completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                            } else if (httpResponseCode == -1) {
                                if (completion != null)
                                    completion.callback(PelnoTecStatus.ERROR_OBJ);
                            } else {
                                try {
                                    JSONObject obj = new JSONObject(result);
                                    PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
                                    if (completion != null)
                                        completion.callback(status);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    if (completion != null)
                                        completion.callback(PelnoTecStatus.ERROR_OBJ);
                                }
                            }
                        }
                    };

                    String url = Constants.USER_MANAGER_BASE + Constants.USER_REMOVE_MEMBER;
                    Networking.makeAPICall(internalCallback, Networking.RequestType.PUT, url, params);
                }
            }
        };

        String url = Constants.USER_MANAGER_BASE + Constants.USER_GET_DETAILS;
        // The current user is fetched first, and the removal request is built from its objectID in
        // the reply.
        Networking.makeAPICall(internalCallback, Networking.RequestType.GET, url, null);
    }

    /**
     * getTeamMembers: Fetches a list of the members of a team.
     * @param teamName The team name.
     * @param completion The FetchStringCompletionBlock callback.
     */
    public static void getTeamMembers(final String teamName, final FetchStringCompletionBlock completion) {
        //Before anything, convert the team name to a team objectId.
        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
            @Override
            public void callback(int httpResponseCode, String result) {
                if (httpResponseCode == Networking.RESULT_NO_NETWORK
                        || result == null || result.isEmpty() || result.equals("null")) {
                    if (completion != null)
                        completion.callback(null, PelnoTecStatus.ERROR_NO_NETWORK);
                } else if (httpResponseCode == -1) {
                    if (completion != null)
                        completion.callback(null, PelnoTecStatus.ERROR_OBJ);
                } else {
                    try {
                        // If no team has that name, the id stays empty and the second request goes
                        // to the path ending in "/".
                        String teamObjId = "";
                        JSONObject obj = new JSONObject(result);
                        JSONArray jArray = obj.getJSONArray("teams");
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject teams = jArray.getJSONObject(i);
                            // The first team whose name equals teamName wins, and the comparison
                            // is case-sensitive. A non-string "teamName" value never matches.
                            if (teams.get("teamName").equals(teamName)) {
                                teamObjId = teams.getString("objectId");
                                break;
                            }
                        }

                        // The second request is issued only after the team list has been parsed.
                        // Its callback shadows the outer one's name and reports through the same
                        // completion.
                        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
                            @Override
                            public void callback(int httpResponseCode, String result) {
                                if (httpResponseCode == Networking.RESULT_NO_NETWORK
                                        || result == null || result.isEmpty() || result.equals("null")) {
                                    if (completion != null)
                                        completion.callback(null, PelnoTecStatus.ERROR_NO_NETWORK);
                                } else if (httpResponseCode == -1) {
                                    if (completion != null)
                                        completion.callback(null, PelnoTecStatus.ERROR_OBJ);
                                } else {
                                    try {
                                        JSONObject obj = new JSONObject(result);
                                        PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
                                        if (completion != null)
                                            completion.callback(result.toString(), status);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        if (completion != null)
                                            completion.callback(null, PelnoTecStatus.ERROR_OBJ);
                                    }
                                }
                            }
                        };

                        // The team objectId is appended to the path as is, without URL encoding.
                        String url = Constants.USER_MANAGER_BASE + Constants.USER_GET_MEMBERS + "/" + teamObjId;
                        Networking.makeAPICall(internalCallback, Networking.RequestType.GET, url, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (completion != null)
                            completion.callback(null, PelnoTecStatus.ERROR_OBJ);
                    }
                }
            }
        };

        String url = Constants.USER_MANAGER_BASE + Constants.USER_GET_ALL_TEAMS;
        Networking.makeAPICall(internalCallback, Networking.RequestType.GET, url, null);
    }

    /**
     * getTeam: Gets information for a given team.
     * @param teamName The team name.
     * @param completion The FetchStringCompletionBlock callback.
     */
    public static void getTeam(final String teamName, final FetchStringCompletionBlock completion) {
        //Before anything, convert the team name to a team objectId.
        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
            @Override
            public void callback(int httpResponseCode, String result) {
                if (httpResponseCode == Networking.RESULT_NO_NETWORK
                        || result == null || result.isEmpty() || result.equals("null")) {
                    if (completion != null)
                        completion.callback(null, PelnoTecStatus.ERROR_NO_NETWORK);
                } else if (httpResponseCode == -1) {
                    if (completion != null)
                        completion.callback(null, PelnoTecStatus.ERROR_OBJ);
                } else {
                    try {
                        // If no team has that name, the id stays empty and the second request goes
                        // to the path ending in "/".
                        String teamObjId = "";
                        JSONObject obj = new JSONObject(result);
                        JSONArray jArray = obj.getJSONArray("teams");
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject teams = jArray.getJSONObject(i);
                            // The first team whose name equals teamName wins, and the comparison
                            // is case-sensitive.
                            if (teams.get("teamName").equals(teamName)) {
                                teamObjId = teams.getString("objectId");
                                break;
                            }
                        }

                        // The second request is issued only after the team list has been parsed.
                        // Its callback shadows the outer one's name.
                        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
                            @Override
                            public void callback(int httpResponseCode, String result) {
                                if (httpResponseCode == Networking.RESULT_NO_NETWORK
                                        || result == null || result.isEmpty() || result.equals("null")) {
                                    if (completion != null)
                                        completion.callback(null, PelnoTecStatus.ERROR_NO_NETWORK);
                                } else if (httpResponseCode == -1) {
                                    if (completion != null)
                                        completion.callback(null, PelnoTecStatus.ERROR_OBJ);
                                } else {
                                    try {
                                        JSONObject obj = new JSONObject(result);
                                        PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
                                        if (completion != null)
                                            completion.callback(result.toString(), status);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        if (completion != null)
                                            completion.callback(null, PelnoTecStatus.ERROR_OBJ);
                                    }
                                }
                            }
                        };

                        String url = Constants.USER_MANAGER_BASE + Constants.USER_GET_TEAM + "/" + teamObjId;
                        Networking.makeAPICall(internalCallback, Networking.RequestType.GET, url, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (completion != null)
                            completion.callback(null, PelnoTecStatus.ERROR_OBJ);
                    }
                }
            }
        };

        String url = Constants.USER_MANAGER_BASE + Constants.USER_GET_ALL_TEAMS;
        Networking.makeAPICall(internalCallback, Networking.RequestType.GET, url, null);
    }

}
