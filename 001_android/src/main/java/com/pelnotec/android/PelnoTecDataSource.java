package com.pelnotec.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local SQLite store with three parts: cached responses in "requests", queued saves in
 * "pending_saves", and one table per object type whose columns are grown from the keys of the JSON
 * objects written to it.
 */
class PelnoTecDataSource {

    enum ColType {
        TEXT, REAL
    };

    private static String TAG = PelnoTecDataSource.class.getName();

    /**
     * One shared instance, created on the first getInstance call.
     */
    private static PelnoTecDataSource INSTANCE = null;

    // Database fields
    private SQLiteDatabase database;
    private PelnoTecOpenHelper dbHelper;

    private String[] allColumns = { "url_params",
            "response" };

    private String[] allSaveLaterColumns = {
            "object_id", "table_name" };

    private List<PelnoTecQuery> regexQueries;

    private List<String> queryArgs;

    public PelnoTecDataSource() {
        dbHelper = new PelnoTecOpenHelper(PelnoTec.mContext);
    }

    public static PelnoTecDataSource getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PelnoTecDataSource();
        }
        return INSTANCE;
    }

    /**
     * Must run before any other method here, since database stays null until then.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /***** REQUESTS TABLE ******/

    public long cacheResponse(String params, String response) {
        ContentValues values = new ContentValues();
        values.put("url_params", params);
        values.put("response", response);
        // 5 is SQLiteDatabase.CONFLICT_REPLACE, so a row that clashes on a unique key replaces the
        // old row instead of failing.
        return database.insertWithOnConflict("requests",
                null, values, 5);
    }

    /**
     * Returns "" rather than null when nothing is cached for these params.
     */
    public String getCachedResponse(String params) {
        Cursor cursor = database.query("requests",
                allColumns, "url_params = ?",
                new String[] { String.valueOf(params) }, null, null, null);

        String response = "";
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            // Index 1 is "response" because allColumns lists "url_params" first.
            response = cursor.getString(1);
        }
        cursor.close();
        return response;
    }

    /***** PENDING SAVES TABLE ******/

    public long insertPending(String id, String tableName) {
        ContentValues values = new ContentValues();
        values.put("object_id", id);
        values.put("table_name", tableName);
        return database.insertWithOnConflict("pending_saves",
                null, values, 5);
    }

    /**
     * Returns an empty list, never null, when no saves are queued.
     */
    public ArrayList<SaveLaterInfo> getPendingItems() {
        Cursor cursor = database.query("pending_saves",
                allSaveLaterColumns, null, null, null, null, null);

        ArrayList<SaveLaterInfo> items = new ArrayList<SaveLaterInfo>();

        // iterate over table pending_saves
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SaveLaterInfo nextItem = new SaveLaterInfo();
            nextItem.id = cursor.getString(cursor
                    .getColumnIndex("object_id"));
            nextItem.tableName = cursor.getString(cursor
                    .getColumnIndex("table_name"));
            items.add(nextItem);
            cursor.moveToNext();
        }
        cursor.close();
        return items;

    }

    /**
     * Clears every queued save, not just the ones last read.
     */
    public void clearPendingItems() {
        database.execSQL("delete from pending_saves");
    }

    /***** DATA ******/

    public Map<String, ColType> parseColumnTypes(String tableName,
            JSONObject obj) {
        JSONArray names = obj.names();
        Map<String, ColType> columns = new HashMap<String, ColType>();

        // iterate over all columns being inserted
        for (int i = 0; i < names.length(); i++) {

            try {
                // if we can get a double out, its a number
                obj.getDouble(names.getString(i));
                columns.put(names.getString(i), ColType.REAL);
            } catch (JSONException e) {

                try {
                    // otherwise we need to put it in a text field
                    columns.put(names.getString(i), ColType.TEXT);
                } catch (JSONException e1) {
                }
            }
        }

        return columns;
    }

    /**
     * regexQueries and queryArgs are filled as a side effect of getQueryWhereClause, so they must
     * be reset before the clause is built. A null query gives an empty clause, which selects every
     * row.
     */
    public JSONArray query(String tableName, PelnoTecQuery query) {

        regexQueries = new ArrayList<PelnoTecQuery>();
        queryArgs = new ArrayList<String>();
        String where = getQueryWhereClause(query);
        Log.w(TAG, "where clause: " + where);

        // The argument list is in the same left-to-right order as the ? placeholders in the
        // clause.
        String[] whereArgs = queryArgs.isEmpty() ? null : queryArgs
                .toArray(new String[queryArgs.size()]);
        Cursor cursor = database.query(tableName, null, where, whereArgs,
                null, null, null);

        JSONArray results = new JSONArray();

        // convert each row into a JSON object
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            try {
                JSONObject object = new JSONObject();
                // A column whose text parses as a JSON object comes back nested. Anything else
                // comes back as a string, so a stored 42 is returned as "42".
                for (String s : cursor.getColumnNames()) {
                    String colItem = cursor.getString(cursor
                            .getColumnIndex(s));
                    try {
                        JSONObject colObj = new JSONObject(colItem);
                        object.put(s, colObj);
                    } catch (JSONException e) {
                        object.put(s, colItem);
                    }
                }
                results.put(object);

            } catch (JSONException e) {
            }
            cursor.moveToNext();
        }
        cursor.close();

        JSONArray finalResults = new JSONArray();

        // regex conditions are applied in memory after the SQL query
        boolean ignore = false;
        for (int i = 0; i < results.length(); i++) {
            for (PelnoTecQuery q : regexQueries) {
                try {
                    ignore = !results.getJSONObject(i).getString(q.mField)
                            .matches(q.mValue);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                if (!ignore) {
                    finalResults.put(results.get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return finalResults;
    }

    /**
     * Builds a parameterised WHERE clause, quoting field names and sending values to queryArgs.
     * For example, AND of (a EQUAL 1, b LESS 5) gives (("a"=?) AND ("b"<?)) with args ["1","5"].
     */
    private String getQueryWhereClause(PelnoTecQuery query) {

        String where = "";
        if (query == null) {
            return where;
        }

        String separator = "";
        switch (query.getQueryType()) {
        case LESS:
            where += "(" + quoteIdentifier(query.mField) + "<?)";
            addQueryArg(query.mValue);
            break;
        case LESS_EQUAL:
            where += "(" + quoteIdentifier(query.mField) + "<=?)";
            addQueryArg(query.mValue);
            break;
        case EQUAL:
            where += "(" + quoteIdentifier(query.mField) + "=?)";
            addQueryArg(query.mValue);
            break;
        case GREATER_EQUAL:
            where += "(" + quoteIdentifier(query.mField) + ">=?)";
            addQueryArg(query.mValue);
            break;
        case GREATER:
            where += "(" + quoteIdentifier(query.mField) + ">?)";
            addQueryArg(query.mValue);
            break;
        case NOT_EQUAL:
            where += "(" + quoteIdentifier(query.mField) + "!=?)";
            addQueryArg(query.mValue);
            break;
        case REGEX:
            if (regexQueries != null) {
                regexQueries.add(query);
            }
            break;
        case IN:
            where += "(" + quoteIdentifier(query.mField) + " IN (";
            for (String s : query.mValues) {
                where += separator + "?";
                addQueryArg(s);
                separator = ",";
            }
            where += "))";
            break;
        case NOT_IN:
            where += "(" + quoteIdentifier(query.mField) + " NOT IN (";
            for (String s : query.mValues) {
                where += separator + "?";
                addQueryArg(s);
                separator = ",";
            }
            where += "))";
            break;
        case OR:
            where += "(";
            for (PelnoTecQuery q : query.mQueries) {
                where += separator + getQueryWhereClause(q);
                separator = " OR ";
            }
            where += ")";
            break;
        case AND:
            where += "(";
            for (PelnoTecQuery q : query.mQueries) {
                where += separator + getQueryWhereClause(q);
                separator = " AND ";
            }
            where += ")";
            break;
        }

        return where;
    }

    /**
     * Every value is bound as a string. A null value becomes the text "null".
     */
    private void addQueryArg(Object value) {
        if (queryArgs == null) {
            queryArgs = new ArrayList<String>();
        }
        queryArgs.add(String.valueOf(value));
    }

    /**
     * Embedded quotes are doubled, so a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    /**
     * Returns null when no row has this _id. Column values are converted the same way as in query.
     */
    public JSONObject queryById(String tableName, String id) {
        Cursor cursor = database.query(tableName, null, "_id = ?",
                new String[] { String.valueOf(id) }, null, null, null);

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            try {
                JSONObject object = new JSONObject();
                for (String s : cursor.getColumnNames()) {
                    String colItem = cursor.getString(cursor
                            .getColumnIndex(s));
                    try {
                        JSONObject colObj = new JSONObject(colItem);
                        object.put(s, colObj);
                    } catch (JSONException e) {
                        object.put(s, colItem);
                    }
                }
                cursor.close();
                return object;
            } catch (JSONException e) {

            }
        }
        cursor.close();
        return null;
    }

    /**
     * Returns -1 for an object with no keys without touching the database. Every value is stored
     * as its toString() text, so nested objects are kept as JSON text, which query turns back into
     * objects.
     */
    public long insert(String tableName, JSONObject obj) {
        JSONArray names = obj.names();
        if (names == null) {
            return -1;
        }

        // Must come first: it creates or extends the table for these keys and adds _id to obj if
        // it is missing.
        checkTable(tableName, obj);

        // build the row to insert
        ContentValues values = new ContentValues();

        // iterate over all columns being inserted
        for (int i = 0; i < names.length(); i++) {
            try {
                values.put(names.getString(i), obj.get(names.getString(i))
                        .toString());
            } catch (JSONException e) {
            }
        }

        // insert row
        return database.insertWithOnConflict(tableName, null, values, 5);
    }

    public void delete(String tableName, String uuid) {
        database.delete(tableName, "_id=?",
                new String[] { String.valueOf(uuid) });
    }

    /**
     * Creates the table if needed, then adds any of obj's keys that the table does not yet have.
     * Note that this changes obj by adding _id.
     */
    private void checkTable(String tableName, JSONObject obj) {

        // ensure object has _id
        if (!obj.has("_id")) {
            try {
                // _id is the UUID's most significant 64 bits written as a signed decimal, so it
                // can start with '-'.
                obj.put("_id", UUID.randomUUID().getMostSignificantBits() + "");
            } catch (JSONException e) {
            }
        }

        Map<String, ColType> columns = parseColumnTypes(tableName, obj);

        // get the sql for table creation
        String sql_create_table = "CREATE TABLE IF NOT EXISTS "
                + quoteIdentifier(tableName) + "(";
        // cols gets the names in the same keySet order, for use as the projection below.
        String[] cols = new String[columns.size()];

        int i = 0;
        for (String s : columns.keySet()) {

            if (i == 0) {
                sql_create_table += quoteIdentifier(s) + " ";
            } else {
                sql_create_table += ", " + quoteIdentifier(s) + " ";
            }

            // Columns in a newly created table are all TEXT. Only columns added later by ALTER
            // TABLE take REAL from parseColumnTypes.
            sql_create_table += "TEXT";
            if (s.equalsIgnoreCase("_id")) {
                // Inserting an existing _id again overwrites that row. The check ignores case, so
                // "_ID" also becomes the key.
                sql_create_table += " PRIMARY KEY ON CONFLICT REPLACE";
            }
            cols[i] = s;

            i++;
        }
        sql_create_table += ");";

        // make sure the table exists
        database.execSQL(sql_create_table);

        // Query the table to check for schema changes
        Cursor tableSearch = database.query(tableName, cols, null, null, null,
                null, null);

        // Update the table schema to include the new column(s)
        for (String s : columns.keySet()) {
            try {
                // Throws IllegalArgumentException when the cursor lacks this column, which leads
                // to adding it.
                tableSearch.getColumnIndexOrThrow(s);
            } catch (IllegalArgumentException e) {
                // add the column to the table
                String sql_add_column = "ALTER TABLE "
                        + quoteIdentifier(tableName) + " ADD COLUMN ";
                if (columns.get(s) == ColType.REAL) {
                    sql_add_column += quoteIdentifier(s)
                            + " REAL;";
                } else {
                    sql_add_column += quoteIdentifier(s)
                            + " TEXT;";
                }
                database.execSQL(sql_add_column);
            }
        }
        tableSearch.close();
    }

    /**
     * Holds one pending_saves row.
     */
    public class SaveLaterInfo {
        String id;
        String tableName;
    }
}
