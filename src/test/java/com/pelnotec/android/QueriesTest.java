/*
 * Checks that PelnoTecQuery objects select, order and page stored Score rows when passed to
 * PelnoTecObject.fetchAll, and that each query's JSON form is the Mongo-style criteria the backend
 * matches on. Each test starts from an emptied backend and set keys, as SdkTestBase prepares them.
 * Results come back through callbacks that append to lists, and await idles the main looper until
 * an entry arrives.
 */
package com.pelnotec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class QueriesTest extends SdkTestBase {

    /**
     * The queries below filter on "name" and "points", the two fields this class carries.
     */
    @PelnoTecTableName("Score")
    public static class Score extends PelnoTecObject {
        String name;
        int points;

        static Score of(String name, int points) {
            Score score = new Score();
            score.name = name;
            score.points = points;
            return score;
        }
    }

    /**
     * No instance of this class is ever created, so its table never exists on the backend.
     */
    public static class NeverStored extends PelnoTecObject {
    }

    /** The names fetchAll gives for the query, in the order given. */
    static List<String> names(Class<?> cls, PelnoTecQuery query, List<PelnoTecStatus> statuses) {
        // Null objects are swapped for an empty array so await still sees one entry and the loop
        // yields an empty list. The cast to Score means callers must pass a class whose results
        // are Scores, unless nothing comes back.
        final List<PelnoTecObject[]> found = results();
        PelnoTecObject.fetchAll(cls, query, (objects, status) -> {
            statuses.add(status);
            found.add(objects == null ? new PelnoTecObject[0] : objects);
        });
        List<String> names = new ArrayList<String>();
        for (PelnoTecObject o : await(found)) {
            names.add(((Score) o).name);
        }
        return names;
    }

    /**
     * Statuses go to a throwaway list when the caller doesn't check them.
     */
    static List<String> names(PelnoTecQuery query) {
        return names(Score.class, query, results());
    }

    @Test
    public void fetchAllRunsEachKindOfQuery() {
        // Stored in the order ann 3, bob 12, cy 7, dee 9. Unsorted results keep this order, which
        // is the order the backend keeps its rows in.
        for (Score s : new Score[] {Score.of("ann", 3), Score.of("bob", 12), Score.of("cy", 7), Score.of("dee", 9)}) {
            assertEquals(1000, status(s::create));
        }
        assertEquals(Arrays.asList("bob"), names(PelnoTecQuery.whereValueForFieldIsEqualTo("name", "bob")));
        // Points 12, 7 and 9 exceed 5 and ann's 3 does not, so ann alone is left out.
        assertEquals(Arrays.asList("bob", "cy", "dee"), names(PelnoTecQuery.whereValueForFieldIsGreaterThan("points", 5)));
        assertEquals(Arrays.asList("ann", "cy", "dee"), names(PelnoTecQuery.whereValueForFieldIsNotEqualTo("points", 12)));
        assertEquals(Arrays.asList("ann", "cy"),
                names(PelnoTecQuery.whereValueForFieldIsContainedIn("name", new Object[] {"ann", "cy"})));
        // Excluding the list {12} drops only bob, the same outcome as not-equal-to 12 above.
        assertEquals(Arrays.asList("ann", "cy", "dee"),
                names(PelnoTecQuery.whereValueForFieldIsNotContainedIn("points", new Object[] {12})));
        // Only dee's name begins with d.
        assertEquals(Arrays.asList("dee"), names(PelnoTecQuery.whereValueForFieldMatchesRegex("name", "^d")));
        assertEquals(Arrays.asList("ann", "cy"), names(PelnoTecQuery.whereMatchesAtLeastOne(Arrays.asList(
                PelnoTecQuery.whereValueForFieldIsEqualTo("name", "ann"),
                PelnoTecQuery.whereValueForFieldIsEqualTo("name", "cy")))));
        // The range 7 <= points < 12 keeps cy (7) and dee (9) and drops bob at exactly 12.
        assertEquals(Arrays.asList("cy", "dee"), names(PelnoTecQuery.whereMatchesAll(Arrays.asList(
                PelnoTecQuery.whereValueForFieldIsGreaterThanOrEqualTo("points", 7),
                PelnoTecQuery.whereValueForFieldIsLessThan("points", 12)))));
        PelnoTecQuery page = PelnoTecQuery.all();
        page.setSortOrder("points", PelnoTecQuery.Order.Descending);
        page.setSkip(1);
        page.setLimit(2);
        // Descending gives bob 12, dee 9, cy 7, ann 3. Skip 1 drops bob and limit 2 keeps dee and
        // cy.
        assertEquals(Arrays.asList("dee", "cy"), names(page));
        // A null query applies no criteria and returns every row in creation order.
        assertEquals(Arrays.asList("ann", "bob", "cy", "dee"), names(null));

        final List<Integer> counts = results();
        PelnoTecObject.fetchCount(Score.class, (count, status) -> counts.add(count));
        assertEquals(4, (int) await(counts));
    }

    @Test
    public void fetchAllOfATableNeverStoredReportsAFailure() {
        List<PelnoTecStatus> statuses = results();
        names(NeverStored.class, null, statuses);
        // statuses already holds the callback's status because names awaited it. The test only
        // requires that status to be something other than 1000.
        assertNotEquals(1000, statuses.get(0).getCode());
    }

    @Test
    public void queriesBecomeMongoCriteria() throws Exception {
        // The expected text is passed through JSONObject so both sides are serialized the same
        // way. The later checks compare raw strings, which is safe because each object there has a
        // single key.
        assertEquals(new JSONObject("{\"$and\":[{\"points\":{\"$gte\":7}},{\"name\":\"cy\"}]}").toString(),
                PelnoTecQuery.whereMatchesAll(Arrays.asList(
                        PelnoTecQuery.whereValueForFieldIsGreaterThanOrEqualTo("points", 7),
                        PelnoTecQuery.whereValueForFieldIsEqualTo("name", "cy"))).getQueryJSON().toString());
        assertEquals("{\"$or\":[{\"name\":\"ann\"}]}", PelnoTecQuery.whereMatchesAtLeastOne(Arrays.asList(
                PelnoTecQuery.whereValueForFieldIsEqualTo("name", "ann"))).getQueryJSON().toString());
        assertEquals("{\"name\":{\"$in\":[\"ann\",\"cy\"]}}", PelnoTecQuery.whereValueForFieldIsContainedIn(
                "name", new Object[] {"ann", "cy"}).getQueryJSON().toString());
        assertEquals("{\"points\":{\"$nin\":[12]}}", PelnoTecQuery.whereValueForFieldIsNotContainedIn(
                "points", new Object[] {12}).getQueryJSON().toString());
        // a regex is raw text: quotes and backslashes in it stay part of the pattern
        JSONObject regex = PelnoTecQuery.whereValueForFieldMatchesRegex("name", "^\"d\\w").getQueryJSON();
        // The Java literal is the pattern ^"d\w, and it must come back unescaped.
        assertEquals("^\"d\\w", regex.getJSONObject("name").getString("$regex"));
        // Paging settings alone produce no criteria: the JSON is null and the text form is empty.
        assertNull(PelnoTecQuery.withLimit(5).getQueryJSON());
        assertEquals("", PelnoTecQuery.withSkip(5).toString());
    }
}
