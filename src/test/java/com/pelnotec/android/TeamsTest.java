/*
 * Checks SSOManager's team calls against the backend. The first test runs one team through its
 * whole life: create, list, join, view members, leave, have the owner clear all members, and
 * delete. Calls that answer with a string are parsed as JSON objects, and status-only calls are
 * awaited through the base class. A second test checks that an unknown team is answered with code
 * 1024.
 */
package com.pelnotec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TeamsTest extends SdkTestBase {

    interface StringCall {
        void run(FetchStringCompletionBlock completion);
    }

    /**
     * Parses the first string the callback delivers as a JSON object.
     */
    static JSONObject reply(StringCall call) throws Exception {
        List<String> replies = results();
        call.run((result, status) -> replies.add(result));
        return new JSONObject(await(replies));
    }

    /**
     * Team names in listed order, joined by spaces. An empty list gives an empty string.
     */
    static String teamNames() throws Exception {
        JSONArray teams = reply(SSOManager::getAllTeams).getJSONArray("teams");
        String names = "";
        for (int i = 0; i < teams.length(); i++) {
            names += teams.getJSONObject(i).getString("teamName") + " ";
        }
        return names.trim();
    }

    /**
     * Logging out first makes the new session belong to the named user.
     */
    static void logIn(String name) {
        SSOManager.logoutUser();
        assertEquals(1000, status(c -> SSOManager.logIn(name, "pw", c)));
    }

    /** Waits for the status that joinTeam and leaveTeam report once the change is made. */
    static List<PelnoTecStatus> teamChange(BasicCompletionBlockCall call) {
        // The list is returned so the caller can later check that no second status arrived.
        List<PelnoTecStatus> statuses = results();
        call.run(into(statuses));
        assertEquals(1000, await(statuses).getCode());
        return statuses;
    }

    @Test
    public void createJoinLeaveAndDeleteATeam() throws Exception {
        AccountsTest.register("bob", "pw");
        AccountsTest.register("ann", "pw");
        // The backend's removeAllTeamMembers clears only teams the session user owns. The check
        // after ann logs in therefore needs this team's owner to be ann.
        assertEquals(1000, status(c -> SSOManager.createTeam("blue", c)));
        assertEquals("blue", teamNames());
        assertTrue(reply(SSOManager::getAllTeams).getJSONArray("teams").getJSONObject(0).has("objectId"));

        logIn("bob");
        // Kept so the member list can be matched against bob's object id.
        String bob = SSOManager.getUserObjectId();
        List<PelnoTecStatus> joined = teamChange(c -> SSOManager.joinTeam("blue", c));
        JSONArray members = reply(c -> SSOManager.getTeamMembers("blue", c)).getJSONArray("members");
        assertEquals(bob, members.getJSONObject(0).getString("objectId"));
        assertEquals("blue", reply(c -> SSOManager.getTeam("blue", c)).getJSONObject("team").getString("teamName"));
        List<PelnoTecStatus> left = teamChange(c -> SSOManager.leaveTeam("blue", c));
        assertEquals(0, reply(c -> SSOManager.getTeamMembers("blue", c)).getJSONArray("members").length());
        // each reported once
        assertEquals(1, joined.size());
        assertEquals(1, left.size());

        // Bob rejoins so the owner's remove-all has a member to clear.
        teamChange(c -> SSOManager.joinTeam("blue", c));
        logIn("ann");
        assertEquals(1000, status(SSOManager::removeAllTeamMembers));
        assertEquals(0, reply(c -> SSOManager.getTeamMembers("blue", c)).getJSONArray("members").length());

        assertEquals(1000, status(c -> SSOManager.deleteTeam("blue", c)));
        // With no teams left, teamNames gives an empty string.
        assertEquals("", teamNames());
    }

    @Test
    public void anUnknownTeamIsReported() throws Exception {
        AccountsTest.register("cy", "pw");
        // getTeam reports the failure inside its reply's response object rather than through a
        // status callback.
        assertEquals(1024, reply(c -> SSOManager.getTeam("green", c)).getJSONObject("response").getInt("code"));
        assertEquals(1024, status(c -> SSOManager.deleteTeam("green", c)));
        assertFalse(teamNames().contains("green"));
    }
}
