package com.pelnotec.android;

/**
 * Constants used internally by PelnoTec
 *
 * Holds SharedPreferences names, preference keys and API paths. Each path is relative and is
 * joined to one of the *_BASE strings by plain concatenation. The bases end in "/", so a path must
 * not start with one. For example, OBJECT_MANAGER_BASE + OBJECT_CREATE ends in
 * "objectmanager/api/object/create".
 */
class Constants {
    
    // Shared Preferences Constants
    /**
     * These are the SharedPreferences file names. PelnoTec keeps the app key and environment key
     * under PELNOTEC_PREFS, so renaming it loses the keys already stored.
     */
    final static String PELNOTEC_USER_PREFS = "PelnoTec_User_prefs";
    /**
     * PelnoTec stores the app key and the environment key in this preferences file.
     */
    final static String PELNOTEC_PREFS = "PelnoTec_prefs";
    final static String PELNOTEC_NOTIFICATION_PREFS = "PelnoTec_Notification_prefs";
    
    // SharedPreference keys
    // General
    // App Keys
    final static String PREF_APP_ENV_KEY = "pref_app_env_key";
    /**
     * Renaming these key strings stops values already stored under the old strings from being read
     * back.
     */
    final static String PREF_APP_KEY = "pref_app_key";
    
    // User settings
    final static String PREF_SESSION_ID = "pref_session_id";
    final static String PREF_APP_VERSION = "pref_app_version";
    /**
     * The stored key name differs from the constant name. Change the string, not just the name,
     * and any saved value is lost.
     */
    final static String PREF_REG_ID = "pref_gcm_registration_id";
    // Users
    final static String PREF_USER_OBJECT_ID = "pref_user_obj_id";
    final static String PREF_USER_EMAIL = "pref_user_email";
    final static String PREF_USER_PROFILE = "pref_user_profile";
    // Notifications
    final static String PREF_USER_ID = "pref_user_id";
    final static String PREF_USER_DATA = "pref_user_data";
    final static String PREF_NOTIF_ENABLED = "pref_notifications_enabled";

    // API base Endpoints
    // <namespace>/<type>
    // default type is api
    //Production url, unless the system property "pelnotec.url" points the SDK at another server
    final static String URL_BASE = System.getProperty("pelnotec.url", "https://api.pelnotec.com/");
    
    // Object Manager API
    final static String OBJECT_MANAGER_BASE = URL_BASE + "objectmanager/api/";
    /**
     * Each path is appended to its manager base. For example, OBJECT_CREATE resolves to URL_BASE +
     * "objectmanager/api/object/create". Bases end with a slash, so paths must not start with one.
     */
    final static String OBJECT_CREATE = "object/create";
    final static String OBJECT_UPDATE = "object/update";
    final static String OBJECT_DELETE = "object/delete";
    final static String OBJECT_GET_COUNT = "object/getCount";
    final static String OBJECT_GET_ALL = "object/getAll";
    final static String OBJECT_GET = "object/get";
    final static String OBJECT_GET_BYTABLENAME = "object/getTableByName";
    final static String OBJECT_TABLE_DELETE = "object/table/delete";
    final static String OBJECT_TABLE_CREATE = "object/table/create";
    final static String OBJECT_TABLE_COLUMN_DELETE = "object/column/delete";
    final static String OBJECT_TABLE_UPDATE = "object/table/update";
    final static String OBJECT_GET_TABLELIST = "object/tables";
    
    // User Manager API
    final static String USER_MANAGER_BASE = URL_BASE + "usermanager/api/";
    final static String USER_REGISTER = "user/createUser";
    final static String USER_LOGIN = "user/login";
    final static String USER_GET_DETAILS = "user/getUser";
    final static String USER_UPDATE_DETAILS = "user/updateUser";
    final static String USER_PASS_RESET = "user/resetPassword";
    final static String USER_CREATE_TEAM = "user/createTeam";
    final static String USER_DELETE_TEAM = "user/deleteTeam";
    final static String USER_GET_TEAM = "user/getTeam";
    final static String USER_GET_ALL_TEAMS = "user/getAllTeams";
    final static String USER_ASSIGN_MEMBER = "user/assignMemberToTeam";
    final static String USER_REMOVE_MEMBER = "user/removeMemberFromTeam";
    final static String USER_REMOVE_ALL_MEMBERS = "user/removeMembersFromTeam";
    final static String USER_GET_MEMBERS = "user/getMyTeamMembers";
    
    // Web API
    final static String FILE_MANAGER_BASE = URL_BASE + "filemanager/api/";
    final static String FILE_UPLOAD = "file/upload";
    final static String FILE_ASSOCIATE = "file/associateFile";
    final static String FILE_GET_ASSOCIATED = "file/getAssociatedFile";
    final static String FILE_GET_ALL = "file/getAllFiles";
    final static String FILE_GET_FILESTORAGE = "file/getAppFileStorage";
    final static String FILE_DELETE = "file/deleteFile";
    // Application Manager
    final static String APP_MANAGER_BASE = URL_BASE + "appmanager/api/";
    final static String APP_GET_MY_KEYS = "app/getMyApplicationKeys";
    
    // Notification API
    final static String NOTIFICATION_MANAGER_BASE = URL_BASE + "notificationmanager/api/";
    final static String NOTIFICATION_SUBSCRIBE = "alert/subscribe";
    final static String NOTIFICATION_UNSUBSCRIBE = "alert/unsubscribe";
    final static String NOTIFICATION_ALERT = "alert/alertYourDevices";
    
    // PelnoTec Constants
    // PelnoTec GCM Sender ID (Google Project Number)
    static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    
    // JSON Constants
    final static String STRING_OBJECT_ID = "objectId";

}
