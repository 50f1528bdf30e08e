/*
 * Covers the cloud lifecycle of PelnoTecObject subclasses (create, update, fetch, delete) and how
 * the table name is chosen. Subclasses declare plain Java fields, and the fetch helpers read them
 * back after the round trip. LocalStoreTest reuses Note and both fetch helpers.
 */
package com.pelnotec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class ObjectsTest extends SdkTestBase {

    public static class Note extends PelnoTecObject {
        String text;
        int stars;
    }

    @PelnoTecTableName("memos")
    public static class Memo extends PelnoTecObject {
        String text;
    }

    /** Fetches with the given cache mode; the object (or null) and the status land in the lists. */
    static void fetch(Class<?> cls, String id, Networking.CacheType cache, List<PelnoTecObject> objects,
            List<PelnoTecStatus> statuses) {
        // Both lists get one entry per answer, and the object may be null, so the object at index
        // i goes with the status at index i.
        PelnoTecObject.fetchObject(cls, id, (object, status) -> {
            objects.add(object);
            statuses.add(status);
        }, cache);
    }

    static PelnoTecObject fetch(Class<?> cls, String id, List<PelnoTecStatus> statuses) {
        List<PelnoTecObject> objects = new java.util.ArrayList<PelnoTecObject>();
        // Passes null as the cache mode, waits for a single answer and returns its object.
        fetch(cls, id, null, objects, statuses);
        await(statuses, 1);
        return objects.get(0);
    }

    @Test
    public void createUpdateFetchDelete() {
        Note note = new Note();
        // Non-ASCII characters check that the text survives the round trip unchanged.
        note.text = "milk, Grüße, 牛奶";
        note.stars = 2;
        assertEquals(1000, status(note::create));
        String id = note.getId();
        assertTrue(note.isFromCloud());
        // A created object's id comes from the server and has no hyphen; temporary ids from
        // saveEventually do have one.
        assertFalse(id.contains("-"));

        note.stars = 5;
        assertEquals(1000, status(note::update));
        List<PelnoTecStatus> statuses = results();
        Note fetched = (Note) fetch(Note.class, id, statuses);
        assertEquals("milk, Grüße, 牛奶", fetched.text);
        assertEquals(5, fetched.stars);
        assertEquals(id, fetched.getId());

        assertEquals(1000, status(note::delete));
        statuses.clear();
        assertNull(fetch(Note.class, id, statuses));
        // After delete, the fetch gives a null object with code 1024.
        assertEquals(1024, statuses.get(0).getCode());
    }

    @Test
    public void updateOfANeverCreatedObjectSendsNothing() {
        int before = backend.requests();
        // A Note that was never created fails update and delete with 1024, and no request is sent.
        assertEquals(1024, status(new Note()::update));
        assertEquals(1024, status(new Note()::delete));
        assertEquals(before, backend.requests());
    }

    @Test
    public void tableNameFollowsAnnotationThenReference() {
        assertEquals("Note", PelnoTecObject.getTableName(Note.class));
        Memo memo = new Memo();
        memo.text = "call";
        assertEquals(1000, status(memo::create));
        assertNotNull(backend.table("memos"));

        // Once a table reference is set, it wins over the annotation: Memo maps to "shared", and
        // Note's create also lands there.
        PelnoTecObject.setTableReference("shared");
        assertEquals("shared", PelnoTecObject.getTableName(Memo.class));
        Note note = new Note();
        assertEquals(1000, status(note::create));
        assertNotNull(backend.table("shared"));
    }
}
