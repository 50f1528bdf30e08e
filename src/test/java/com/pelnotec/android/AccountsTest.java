/*
 * Exercises SSOManager's account calls against the backend from SdkTestBase: registering, logging
 * out and in, password resets and the user profile. Most tests first call register, which asserts
 * success and leaves the new user logged in. The steps that follow depend on that login state,
 * which SSOManager holds between calls.
 */
package com.pelnotec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class AccountsTest extends SdkTestBase {

    static final String ANN = "ann@example.org";

    /**
     * Asserts that registration succeeds, so the user is logged in for the rest of the test.
     */
    static void register(String name, String password) {
        assertEquals(1000, status(c -> SSOManager.registerUser(name, password, c)));
    }

    @Test
    public void registerLogOutAndLogIn() {
        register(ANN, "pw-1");
        assertTrue(SSOManager.isUserLoggedIn());
        assertEquals(ANN, SSOManager.getUsername());
        String id = SSOManager.getUserObjectId();
        // A registered user's object id is 32 characters long, and the later log-in must give back
        // the same id.
        assertEquals(32, id.length());
        // Registering a taken name must fail even with a different password.
        assertNotEquals(1000, status(c -> SSOManager.registerUser(ANN, "pw-2", c)));

        SSOManager.logoutUser();
        assertFalse(SSOManager.isUserLoggedIn());
        // After logout the username reads as an empty string, not null.
        assertEquals("", SSOManager.getUsername());
        assertNotEquals(1000, status(c -> SSOManager.logIn(ANN, "wrong", c)));
        assertFalse(SSOManager.isUserLoggedIn());
        assertEquals(1000, status(c -> SSOManager.logIn(ANN, "pw-1", c)));
        assertTrue(SSOManager.isUserLoggedIn());
        assertEquals(id, SSOManager.getUserObjectId());
    }

    @Test
    public void resetPasswordSendsTheName() {
        register(ANN, "pw-1");
        assertEquals(1000, status(c -> SSOManager.resetPassword(ANN, c)));
        assertEquals(Arrays.asList(ANN), backend.passwordResets());
        assertNotEquals(1000, status(c -> SSOManager.resetPassword("nobody@example.org", c)));
    }

    @Test
    public void profileIsKeptLocallyAndOnTheServer() {
        register(ANN, "pw-1");
        SSOManager.setProfileField("city", "Oslo");
        assertEquals("Oslo", SSOManager.getProfileField("city"));
        assertEquals(1000, status(SSOManager::saveUserProfile));

        SSOManager.logoutUser();
        // Logout clears the locally held profile, so a "city" seen after loadUserProfile can only
        // have come back from the server.
        assertNull(SSOManager.getProfileField("city"));
        assertEquals(1000, status(c -> SSOManager.logIn(ANN, "pw-1", c)));
        String id = SSOManager.getUserObjectId();
        assertEquals(1000, status(SSOManager::loadUserProfile));
        assertEquals("Oslo", SSOManager.getProfileField("city"));
        // Loading the profile must not change the object id gained at log-in.
        assertEquals(id, SSOManager.getUserObjectId());
    }

    @Test
    public void profileCallsNeedALogIn() {
        // The backend's request counter shows that, without a login, both profile calls answer 10
        // and send nothing.
        int before = backend.requests();
        assertEquals(10, status(SSOManager::saveUserProfile));
        assertEquals(10, status(SSOManager::loadUserProfile));
        assertEquals(before, backend.requests());
    }
}
