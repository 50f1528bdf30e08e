package com.pelnotec.android;

/**
 * Constants used internally by PelnoTec
 */
class Constants {

    // PelnoTec Constants
    static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * These are the SharedPreferences file names. PelnoTec keeps the app key and environment key
     * under PELNOTEC_PREFS, so renaming it loses the keys already stored.
     */
    static final String PELNOTEC_USER_PREFS = "PelnoTec_User_prefs";
    static final String PELNOTEC_PREFS = "PelnoTec_prefs";
    static final String PELNOTEC_NOTIFICATION_PREFS = "PelnoTec_Notification_prefs";

    // SharedPreference keys
    // General
    static final String PREF_APP_KEY = "pref_app_key";
    static final String PREF_APP_ENV_KEY = "pref_app_env_key";
    static final String PREF_SESSION_ID = "pref_session_id";
    static final String PREF_APP_VERSION = "pref_app_version";
    static final String PREF_REG_ID = "pref_gcm_registration_id";

    // Notifications
    static final String PREF_USER_EMAIL = "pref_user_email";
    static final String PREF_USER_ID = "pref_user_id";
    static final String PREF_USER_DATA = "pref_user_data";
    static final String PREF_NOTIF_ENABLED = "pref_notifications_enabled";

    // Users
    static final String PREF_USER_PROFILE = "pref_user_profile";
    static final String PREF_USER_OBJECT_ID="pref_user_obj_id";

    // API base Endpoints
    // <namespace>/<type>
    // default type is api
    static final String URL_BASE = "https://api.pelnotec.com/";

    // Object Manager
    static final String OBJECT_MANAGER_BASE = URL_BASE + "objectmanager/api/";
    /**
     * Each path is appended to its manager base. For example, OBJECT_CREATE resolves to URL_BASE +
     * "objectmanager/api/object/create". Bases end with a slash, so paths must not start with one.
     */
    static final String OBJECT_CREATE = "object/create";
    static final String OBJECT_UPDATE = "object/update";
    static final String OBJECT_DELETE = "object/delete";
    static final String OBJECT_GET_COUNT = "object/getCount";
    static final String OBJECT_GET_ALL = "object/getAll";
    static final String OBJECT_GET = "object/get";

    // User Manager
    static final String USER_MANAGER_BASE = URL_BASE + "usermanager/api/";
    static final String USER_REGISTER = "user/createUser";
    static final String USER_LOGIN = "user/login";
    static final String USER_GET_DETAILS = "user/getUser";
    static final String USER_UPDATE_DETAILS = "user/updateUser";
    static final String USER_PASS_RESET = "user/resetPassword";

    // File Manager API
    static final String FILE_MANAGER_BASE = URL_BASE + "filemanager/api/";
    static final String FILE_UPLOAD = "file/upload";
    static final String FILE_ASSOCIATE = "file/associateFile";
    static final String FILE_GET_ASSOCIATED = "file/getAssociatedFile";
    static final String FILE_GET_ALL = "file/getAllFiles";

    // Application Manager
    static final String APP_MANAGER_BASE = URL_BASE + "appmanager/api/";
    static final String APP_GET_MY_KEYS = "app/getMyApplicationKeys";

    // Notification Manager
    static final String NOTIFICATION_MANAGER_BASE = URL_BASE + "notificationmanager/api/";
    static final String NOTIFICATION_SUBSCRIBE = "alert/subscribe";
    static final String NOTIFICATION_UNSUBSCRIBE = "alert/unsubscribe";
    static final String NOTIFICATION_ALERT = "alert/alertYourDevices";

    /**
     * This is the id column of locally stored objects. InternalStorageTask strips it before
     * sending an object for creation and writes the server's id back under it.
     */
    static final String OBJ_COLUMN_ID = "_id";
}
