/*
 * Tests PelnoTecObject's on-device store and how fetch calls combine it with the network under
 * each CacheType. Scores are saved locally, queried with PelnoTecQuery filters and deleted. Other
 * classes cover quoted table and column names, a table that gains a column, and rows that don't
 * fit the class. Offline paths and the saveEventually queue are driven through
 * ConnectivityManager's shadow, using the network info captured before each test. The helpers turn
 * each answer into a status code and a list of names, so cache modes can be compared as strings.
 */
package com.pelnotec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelnotec.android.Networking.CacheType;
import com.pelnotec.android.ObjectsTest.Note;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class LocalStoreTest extends SdkTestBase {

    @PelnoTecTableName("LocalScore")
    public static class Score extends QueriesTest.Score {
    }

    /** A table name with a space and a field named by an SQL keyword. */
    @PelnoTecTableName("Local Group")
    public static class Grouped extends PelnoTecObject {
        String group;
    }

    /** Reads the rows of LocalScore with another type for name. */
    @PelnoTecTableName("LocalScore")
    public static class NumberedScore extends PelnoTecObject {
        int name;
    }

    static Score score(String name, int points) {
        Score score = new Score();
        score.name = name;
        score.points = points;
        return score;
    }

    static List<String> names(PelnoTecObject[] objects) {
        List<String> names = new ArrayList<String>();
        // A null array gives an empty list, so a failed fetch can still be formatted; each element
        // is cast to Score.
        for (PelnoTecObject o : objects == null ? new PelnoTecObject[0] : objects) {
            names.add(((Score) o).name);
        }
        return names;
    }

    static List<String> local(PelnoTecQuery query) {
        final List<PelnoTecObject[]> found = results();
        PelnoTecObject.fetchAllFromLocal(Score.class, query, (objects, status) -> found.add(objects));
        return names(await(found));
    }

    /** Each answer of a fetchAll with this cache mode: its status code and names. */
    static List<String> fetchAll(Class<?> cls, CacheType cache, int answers) {
        final List<String> found = results();
        // Each answer becomes a string such as "1000 [fay]"; a mode that answers twice adds two
        // strings.
        PelnoTecObject.fetchAll(cls, null, (objects, status) -> found.add(status.getCode() + " " + names(objects)), cache);
        // Waits until the given number of answers has arrived, then returns them all.
        return await(found, answers);
    }

    NetworkInfo onlineInfo;

    @Before
    public void rememberNetwork() {
        // Keeps the network info active at the start, so setOnline(true) can restore it after
        // going offline.
        onlineInfo = connectivity().getActiveNetworkInfo();
    }

    ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    void setOnline(boolean online) {
        // With no active network info, the network modes below answer 9001.
        shadowOf(connectivity()).setActiveNetworkInfo(online ? onlineInfo : null);
    }

    @Test
    public void saveQueryAndDeleteLocally() {
        List<Score> scores = Arrays.asList(score("ann", 3), score("bob", 12), score("cy", 7));
        for (Score s : scores) {
            assertEquals(1000, status(s::saveLocal));
        }
        List<PelnoTecObject> objects = results();
        // The id that saveLocal gave the second score finds its row with every field intact.
        PelnoTecObject.fetchFromLocal(Score.class, scores.get(1).getId(), (o, s) -> objects.add(o));
        assertEquals("bob", ((Score) await(objects)).name);
        assertEquals(12, ((Score) objects.get(0)).points);

        assertEquals(Arrays.asList("bob"), local(PelnoTecQuery.whereValueForFieldIsEqualTo("name", "bob")));
        // Points are 3, 12 and 7, so greater than 5 keeps bob (12) and cy (7), in the order they
        // were saved.
        assertEquals(Arrays.asList("bob", "cy"), local(PelnoTecQuery.whereValueForFieldIsGreaterThan("points", 5)));
        assertEquals(Arrays.asList("ann", "cy"),
                local(PelnoTecQuery.whereValueForFieldIsContainedIn("name", new Object[] {"ann", "cy"})));
        assertEquals(Arrays.asList("bob"), local(PelnoTecQuery.whereValueForFieldMatchesRegex("name", "^b")));
        // a row is kept only when every regex matches it
        assertEquals(Arrays.asList("cy"), local(PelnoTecQuery.whereMatchesAll(Arrays.asList(
                PelnoTecQuery.whereValueForFieldMatchesRegex("name", "y$"),
                PelnoTecQuery.whereValueForFieldMatchesRegex("name", "^[bc]")))));
        assertEquals(Arrays.asList("ann", "cy"), local(PelnoTecQuery.whereMatchesAtLeastOne(Arrays.asList(
                PelnoTecQuery.whereValueForFieldIsEqualTo("name", "ann"),
                PelnoTecQuery.whereValueForFieldIsEqualTo("name", "cy")))));
        // 7 <= points < 12 keeps only cy (7): ann's 3 fails the lower bound and bob's 12 the
        // upper.
        assertEquals(Arrays.asList("cy"), local(PelnoTecQuery.whereMatchesAll(Arrays.asList(
                PelnoTecQuery.whereValueForFieldIsGreaterThanOrEqualTo("points", 7),
                PelnoTecQuery.whereValueForFieldIsLessThan("points", 12)))));

        assertEquals(1000, status(scores.get(1)::deleteLocal));
        List<PelnoTecStatus> statuses = results();
        PelnoTecObject.fetchFromLocal(Score.class, scores.get(1).getId(), (o, s) -> statuses.add(s));
        // The deleted row is gone, so the local fetch fails with 9002.
        assertEquals(9002, await(statuses).getCode());

        // rows that don't fit the class are a failed load
        statuses.clear();
        PelnoTecObject.fetchAllFromLocal(NumberedScore.class, null, (o, s) -> statuses.add(s));
        assertEquals(9002, await(statuses).getCode());
    }

    @Test
    public void quotedTableAndColumnNames() {
        Grouped grouped = new Grouped();
        grouped.group = "red";
        assertEquals(1000, status(grouped::saveLocal));
        List<PelnoTecObject> objects = results();
        PelnoTecObject.fetchFromLocal(Grouped.class, grouped.getId(), (o, s) -> objects.add(o));
        assertEquals("red", ((Grouped) await(objects)).group);
        PelnoTecObject.fetchAllFromLocal(Grouped.class, PelnoTecQuery.whereValueForFieldIsEqualTo("group", "red"),
                (o, s) -> objects.add(o[0]));
        // "group" works as a query column, and the object saved under it is found again with the
        // same id.
        assertEquals(grouped.getId(), await(objects, 2).get(1).getId());
    }

    @Test
    public void aLaterObjectWithANewFieldGrowsTheTable() {
        // The first row is saved with a null name; the second save, with a name, must still store
        // it and find it by value.
        Score unnamed = score(null, 1);
        assertEquals(1000, status(unnamed::saveLocal));
        Score named = score("eve", 2);
        assertEquals(1000, status(named::saveLocal));
        assertEquals(Arrays.asList("eve"), local(PelnoTecQuery.whereValueForFieldIsEqualTo("name", "eve")));
        // the row without a name doesn't match a regex on it
        assertEquals(Arrays.asList("eve"), local(PelnoTecQuery.whereValueForFieldMatchesRegex("name", "")));
    }

    @Test
    public void cacheModesOfFetchAll() {
        Score s = score("fay", 4);
        // create stores fay only on the server; the local store is still empty.
        assertEquals(1000, status(s::create));
        int before = backend.requests();
        // ONLY_USE_CACHE fails with 9002 on the empty store and sends no request.
        assertEquals(Arrays.asList("9002 []"), fetchAll(Score.class, CacheType.ONLY_USE_CACHE, 1));
        assertEquals(before, backend.requests());
        assertEquals(Arrays.asList("1000 [fay]"), fetchAll(Score.class, CacheType.NO_CACHING, 1));
        // NO_CACHING must not write its results into the local store.
        assertEquals(Arrays.asList(), local(null));
        // nothing stored yet: the network answers
        assertEquals(Arrays.asList("1000 [fay]"), fetchAll(Score.class, CacheType.TRY_CACHE_ELSE_NETWORK, 1));

        assertEquals(Arrays.asList("1000 [fay]"), fetchAll(Score.class, CacheType.TRY_NETWORK_ELSE_CACHE, 1));
        setOnline(false);
        // Offline, the same mode still answers 1000 with fay, so an earlier fetch in this test
        // must have stored her locally.
        assertEquals(Arrays.asList("1000 [fay]"), fetchAll(Score.class, CacheType.TRY_NETWORK_ELSE_CACHE, 1));
        // ONLY_USE_NETWORK and fetchCount fail with 9001 while offline instead of falling back to
        // the store.
        assertEquals(Arrays.asList("9001 []"), fetchAll(Score.class, CacheType.ONLY_USE_NETWORK, 1));
        List<Integer> counts = results();
        PelnoTecObject.fetchCount(Score.class, (count, status) -> counts.add(status.getCode()));
        assertEquals(9001, (int) await(counts));
        setOnline(true);

        Score gus = score("gus", 5);
        assertEquals(1000, status(gus::create));
        // one answer from the store (which lacks gus) and one from the network; the two run side by
        // side, so their order is not asserted
        List<String> twice = new ArrayList<String>(fetchAll(Score.class, CacheType.FROM_CACHE_THEN_NETWORK, 2));
        // Sorting fixes the order: "1000 [fay, gus]" comes before "1000 [fay]" because ',' sorts
        // before ']'.
        java.util.Collections.sort(twice);
        assertEquals(Arrays.asList("1000 [fay, gus]", "1000 [fay]"), twice);
    }

    @Test
    public void cacheModesOfFetchObject() {
        Note note = new Note();
        note.text = "tea";
        assertEquals(1000, status(note::create));
        List<PelnoTecObject> objects = new ArrayList<PelnoTecObject>();
        List<PelnoTecStatus> statuses = results();
        ObjectsTest.fetch(Note.class, note.getId(), CacheType.NO_CACHING, objects, statuses);
        // Each fetch is awaited before the next, so the status at index i belongs to the i-th
        // fetch.
        await(statuses, 1);
        ObjectsTest.fetch(Note.class, note.getId(), CacheType.ONLY_USE_CACHE, objects, statuses);
        await(statuses, 2);
        // The NO_CACHING fetch left nothing in the store, so ONLY_USE_CACHE fails with 9002.
        assertEquals(9002, statuses.get(1).getCode());
        ObjectsTest.fetch(Note.class, note.getId(), CacheType.TRY_CACHE_ELSE_NETWORK, objects, statuses);
        await(statuses, 3);
        assertEquals("tea", ((Note) objects.get(2)).text);
        setOnline(false);
        ObjectsTest.fetch(Note.class, note.getId(), CacheType.TRY_NETWORK_ELSE_CACHE, objects, statuses);
        await(statuses, 4);
        // Offline, only the store can answer, so the earlier TRY_CACHE_ELSE_NETWORK fetch must
        // have saved the note locally.
        assertEquals("tea", ((Note) objects.get(3)).text);
        setOnline(true);
    }

    @Test
    public void saveEventuallyWaitsForTheNetwork() {
        setOnline(false);
        Score hal = score("hal", 6);
        assertEquals(1000, status(hal::saveEventually));
        String tempId = hal.getId();
        // Offline, saveEventually still succeeds, and hal gets a temporary id containing a hyphen,
        // unlike server ids.
        assertTrue(tempId.contains("-"));
        // a send while the network is still down keeps hal queued (the query waits for it)
        PelnoTecObject.savePendingObjects();
        assertEquals(Arrays.asList("hal"), local(null));

        setOnline(true);
        // This broadcast reports that the network is back. The queue is then sent in the
        // background, so the loop below polls the server for up to ten seconds.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        app.sendBroadcast(change);

        List<String> online = null;
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            online = fetchAll(Score.class, CacheType.NO_CACHING, 1);
            if (online.get(0).equals("1000 [hal]")) {
                break;
            }
        }
        assertEquals(Arrays.asList("1000 [hal]"), online);
        final List<PelnoTecObject[]> found = results();
        PelnoTecObject.fetchAll(Score.class, null, (objects, status) -> found.add(objects), CacheType.NO_CACHING);
        // Reads the id that the server gave hal.
        String serverId = await(found)[0].getId();
        List<PelnoTecObject> objects = results();
        end = System.currentTimeMillis() + 10000;
        // Polls the local store by the server id until hal is found, showing the stored row now
        // carries the server's id.
        while (System.currentTimeMillis() < end && objects.isEmpty()) {
            List<PelnoTecStatus> statuses = results();
            PelnoTecObject.fetchFromLocal(Score.class, serverId, (o, st) -> {
                statuses.add(st);
                if (o != null) objects.add(o);
            });
            await(statuses);
        }
        assertEquals("hal", ((Score) objects.get(0)).name);
    }

    @Test
    public void saveEventuallyOnlineCreatesThenUpdates() {
        Score ivy = score("ivy", 1);
        assertEquals(1000, status(ivy::saveLocal));
        assertEquals(1000, status(ivy::saveEventually));
        // Online, saveEventually sends at once: ivy is marked as from the cloud and holds the
        // server's id.
        assertTrue(ivy.isFromCloud());
        // the local copy now has the server's id
        List<PelnoTecObject> objects = results();
        PelnoTecObject.fetchFromLocal(Score.class, ivy.getId(), (o, s) -> objects.add(o));
        assertEquals("ivy", ((Score) await(objects)).name);
        ivy.points = 2;
        // A second saveEventually on an object already in the cloud updates it, so the server now
        // holds 2 points.
        assertEquals(1000, status(ivy::saveEventually));
        List<PelnoTecStatus> statuses = results();
        Score fetched = (Score) ObjectsTest.fetch(Score.class, ivy.getId(), statuses);
        assertEquals(2, fetched.points);
    }
}
