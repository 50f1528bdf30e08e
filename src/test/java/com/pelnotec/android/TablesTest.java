/*
 * Checks PelnoTecTable's table management against the backend: creating a table, testing for it,
 * listing tables, adding and deleting columns, and deleting the table. Outcomes are read through
 * SDK callbacks, and column layouts are read straight from backend.table, bypassing the SDK. A
 * second test counts the backend's requests to show that deleting an absent column stops after the
 * look-up.
 */
package com.pelnotec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class TablesTest extends SdkTestBase {

    /**
     * Waits for the single boolean the callback delivers.
     */
    static boolean exists(String table) {
        List<Boolean> answers = results();
        PelnoTecTable.tableExists(table, (exists, status) -> answers.add(exists));
        return await(answers);
    }

    /**
     * Names are sorted because the columns come from a HashMap, whose order is not fixed.
     */
    static List<String> columns(String table) {
        List<String> names = new ArrayList<String>();
        for (JsonElement column : backend.table(table).getAsJsonArray("columns")) {
            names.add(column.getAsJsonObject().get("name").getAsString());
        }
        java.util.Collections.sort(names);
        return names;
    }

    @Test
    public void createChangeListAndDeleteATable() {
        HashMap<String, String> columns = new HashMap<String, String>();
        columns.put("name", PelnoTecTable.STRING);
        columns.put("age", PelnoTecTable.NUMBER);
        assertEquals(1000, status(c -> PelnoTecTable.createTable("Pet", columns, c)));
        assertTrue(exists("Pet"));
        // "Nope" is never created, so this checks the negative answer.
        assertFalse(exists("Nope"));

        List<ArrayList<String>> lists = results();
        PelnoTecTable.tableList((tables, status) -> lists.add(tables));
        ArrayList<String> tables = await(lists);
        assertTrue(tables.contains("Pet"));
        // The backend lists user, role and permission ahead of created tables, so this checks that
        // tableList leaves them out.
        assertFalse(tables.contains("user") || tables.contains("role") || tables.contains("permission"));

        assertEquals(1000, status(c -> PelnoTecTable.addColumn("Pet", "owner", PelnoTecTable.STRING, c)));
        // The column added through the SDK sits beside the two columns given at creation.
        assertEquals(java.util.Arrays.asList("age", "name", "owner"), columns("Pet"));
        assertEquals(1000, status(c -> PelnoTecTable.deleteColumn("Pet", "age", c)));
        assertEquals(java.util.Arrays.asList("name", "owner"), columns("Pet"));

        assertEquals(1000, status(c -> PelnoTecTable.deleteTable("Pet", c)));
        assertFalse(exists("Pet"));
    }

    @Test
    public void deletingAMissingColumnSendsNoDelete() {
        assertEquals(1000, status(c -> PelnoTecTable.createTable("Shed", new HashMap<String, String>(), c)));
        // The count is taken after creation, so only requests made by deleteColumn add to it.
        int before = backend.requests();
        // A column the table lacks is reported with code 0, not 1000.
        assertEquals(0, status(c -> PelnoTecTable.deleteColumn("Shed", "roof", c)));
        // only the look-up by name went out
        assertEquals(before + 1, backend.requests());
    }
}
