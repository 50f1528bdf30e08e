/*
 * Checks that PelnoTec.setApplicationKeys stores the app and environment keys in shared
 * preferences and that the getters return them. It also checks that requests carry both keys. An
 * empty key leaves the held or stored one in place. Reading the app key after it was set empty
 * throws InvalidAppKeyException.
 */
package com.pelnotec.android;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import org.junit.Test;

public class KeysTest extends SdkTestBase {

    @Test
    public void keysPersistAndReachTheBackend() {
        PelnoTec.setApplicationKeys(app, "app-1", "env-1");
        SharedPreferences prefs = app.getSharedPreferences(Constants.PELNOTEC_PREFS, 0);
        // Both keys are written to the SDK's own preferences file under their constant names.
        assertEquals("app-1", prefs.getString(Constants.PREF_APP_KEY, null));
        assertEquals("env-1", prefs.getString(Constants.PREF_APP_ENV_KEY, null));
        assertEquals("app-1", PelnoTec.getAppKey());
        assertEquals("env-1", PelnoTec.getAppEnvKey());
        // the stand-in answers 1404 to a request without both key headers: 1024 (no such user)
        // shows that they arrived
        assertEquals(1024, status(c -> SSOManager.resetPassword("nobody", c)));
    }

    @Test
    public void emptyKeyKeepsTheOneHeld() {
        PelnoTec.setApplicationKeys(app, "app-2", "env-2");
        // Empty strings are ignored, not treated as a request to clear the keys.
        PelnoTec.setApplicationKeys(app, "", "");
        assertEquals("app-2", PelnoTec.getAppKey());
        assertEquals("app-2", app.getSharedPreferences(Constants.PELNOTEC_PREFS, 0)
                .getString(Constants.PREF_APP_KEY, null));
        assertEquals("env-2", PelnoTec.getAppEnvKey());

        // a key stored by an earlier run of the app stays as well
        SharedPreferences prefs = app.getSharedPreferences(Constants.PELNOTEC_PREFS, 0);
        // commit writes synchronously, so "app-3" is stored before setApplicationKeys runs and
        // must survive the empty app key.
        prefs.edit().putString(Constants.PREF_APP_KEY, "app-3").commit();
        PelnoTec.setApplicationKeys(app, "", "env-3");
        assertEquals("app-3", prefs.getString(Constants.PREF_APP_KEY, null));
    }

    @Test(expected = InvalidAppKeyException.class)
    public void noKeyStoredThrows() {
        PelnoTec.setAppKey("");
        PelnoTec.getAppKey();
    }
}
