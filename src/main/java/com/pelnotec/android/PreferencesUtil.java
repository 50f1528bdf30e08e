package com.pelnotec.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class keeps SDK strings in the "PelnoTec_prefs" file, separate from the notification
 * preferences. Values pass through Crypter on both write and read, so entries should be written
 * only via storePref.
 */
class PreferencesUtil {
    /**
     * Static helper to save data to the PelnoTec SharedPreferences, encrypts for security
     *
     * @param prefKey preference key
     * @param data    data to store
     */
    static void storePref(String prefKey, String data) {
        if (PelnoTec.mContext == null) {
            throw new IllegalStateException(
                    "You need to call PelnoTec.setApplicationKeys() with a valid context before calling this!");
        }
        // Encrypt data for security
        data = Crypter.encrypt(data);

        SharedPreferences prefs = PelnoTec.mContext.getSharedPreferences("PelnoTec_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(prefKey, data);
        // commit writes synchronously and blocks the calling thread until the file is saved.
        editor.commit();
    }

    /**
     * Static helper to retrieve data from the PelnoTec SharedPreferences
     *
     * @param prefKey preference key
     * @return retrieved data
     */
    static String retrievePref(String prefKey) {
        if (PelnoTec.mContext == null) {
            throw new IllegalStateException(
                    "You need to call PelnoTec.setApplicationKeys() with a valid context before calling this!");
        }
        SharedPreferences prefs = PelnoTec.mContext.getSharedPreferences("PelnoTec_prefs", Context.MODE_PRIVATE);
        // A key that was never stored reaches Crypter.decrypt as an empty string.
        return Crypter.decrypt(prefs.getString(prefKey, ""));
    }
}
