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
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Local SQLite store with three parts: cached responses in "requests", queued saves in
 * "pending_saves", and one table per object type whose columns are grown from the keys of the JSON
 * objects written to it.
 *
 * This class manages all local storage for the PelnoTec SDK, using SQLite and JSON. 
 * 
 * It caches request responses and also allows users to query their stored data
 * locally in an offline state.
 */
class PelnoTecDataSource {
	
	private static String TAG = PelnoTecDataSource.class.getName();

	// Database fields
	private SQLiteDatabase database;
	private PelnoTecOpenHelper dbHelper;
	private String[] allColumns = { 
			"url_params",
			"response" };
	private String[] allSaveLaterColumns = {
			"object_id",
			"table_name" };
	
	/**
	 * One shared instance, created on the first getInstance call.
	 */
	private static PelnoTecDataSource INSTANCE = null;

	private List<PelnoTecQuery> regexQueries;

	private List<String> queryArgs;
	
	public PelnoTecDataSource() {
		if(PelnoTec.mContext == null) {
			throw new IllegalStateException("You need to call PelnoTec.setApplicationKeys() with a valid context before calling this!");
		}
		dbHelper = new PelnoTecOpenHelper(PelnoTec.mContext);
	}
	
	public static PelnoTecDataSource getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new PelnoTecDataSource();
		}
		return INSTANCE;
	}
	
	enum ColType {
		TEXT,
		REAL
	}
	
	/**
	 * Must run before any other method here, since database stays null until then.
	 *
	 * Open the database.
	 * 
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Close the database.
	 */
	public void close() {
		dbHelper.close();
	}
	
	/***** REQUESTS TABLE ******/
	/**
	 * Stores a key/response pair in the local cache DB.
	 * 
	 * @param key
	 * @param response
	 * @return the row ID of the inserted row, or -1 on error
	 */
	public long cacheResponse(String key, String response) {
		ContentValues values = new ContentValues();
		values.put("url_params", key);
		values.put("response", response);
		return database.insertWithOnConflict("requests", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Returns "" rather than null when nothing is cached for these params.
	 *
	 * Retrieves a cached response for a given url params.
	 * 
	 * @param key
	 * @return the cached response, or an empty string if none exists
	 */
	public String getCachedResponse(String key) {
		Cursor cursor = database.query("requests",
				allColumns, "url_params = ?", new String[] { key }, null, null, null);
		String val = "";
		cursor.moveToFirst();
		if(!cursor.isAfterLast()) {
			// Index 1 is "response" because allColumns lists "url_params" first.
			val = cursor.getString(1);
		}
		cursor.close();
		return val;
	}
	
	/***** PENDING SAVES TABLE ******/
	/**
	 * Stores an object that was once queried from the local DB,
	 * but that wasn't able to be saved in the cloud.
	 * 
	 * @param objectId
	 * @param tableName
	 * @return the row ID of the inserted row, or -1 on error
	 */
	public long insertPending(String objectId, String tableName) {
		Log.d("PelnoTecDataSource","Inserting item to pending table: " + objectId + ", " + tableName);
		ContentValues values = new ContentValues();
		values.put("object_id", objectId);
		values.put("table_name", tableName);
		dbHelper.createPendingTable(database);
		return database.insertWithOnConflict("pending_saves", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	//Class that stores info for objects that needs to be saved at
	//a later time.
	/**
	 * Holds one pending_saves row.
	 */
	public class SaveLaterInfo {
		String id;
		String tableName;
	}
	
	/**
	 * Returns an empty list, never null, when no saves are queued.
	 */
	public ArrayList<SaveLaterInfo> getPendingItems() {
		Cursor cursor = database.query("pending_saves",
				null, null, null, null, null, null);
		ArrayList<SaveLaterInfo> items = new ArrayList<PelnoTecDataSource.SaveLaterInfo>();
		Log.d("PelnoTecDataSource", "Num pending items in cursor: " + cursor.getCount());
		// iterate over table pending_saves
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			SaveLaterInfo nextItem = new SaveLaterInfo();
			
			nextItem.id = cursor.getString(cursor.getColumnIndex("object_id"));
			nextItem.tableName = cursor.getString(cursor.getColumnIndex("table_name"));
			
			items.add(nextItem);
			Log.d("PelnoTecDataSource", "Added SaveLaterInfo: " + nextItem.id + ", " + nextItem.tableName);
			cursor.moveToNext();
		}
		cursor.close();
		return items;
	}
	
	/**
	 * Clears every queued save, not just the ones last read.
	 */
	public void clearPendingItems() {
		database.execSQL("DELETE FROM pending_saves");
	}

	/**
	 * Removes one queued save.
	 */
	public void deletePending(String objectId) {
		database.delete("pending_saves", "object_id=?", new String[] { objectId });
	}
	
	/***** DATA ******/
	/**
	 * Parse columns from a sample json object.
	 * 
	 * @param tableName
	 * @param obj
	 * @return a map of column names to their types
	 */
	public Map<String, ColType> parseColumnTypes(String tableName, JSONObject obj) {
		JSONArray names = obj.names();
		Map<String, ColType> columns = new HashMap<String, ColType>();
		// iterate over all columns being inserted
		for(int i=0;i<names.length();i++) {
			try {
				// if we can get a double out, its a number
				//check if the contents can be serialized to js number
				obj.getDouble(names.getString(i));
				columns.put(names.getString(i), ColType.REAL);
			} catch (JSONException e) {
				try {
					// otherwise we need to put it in a text field
					columns.put(names.getString(i), ColType.TEXT);
				} catch (JSONException e1) {
					//ignore this entry
				}
			}
		}
		return columns;
	}

	/**
	 * regexQueries and queryArgs are filled as a side effect of getQueryWhereClause, so they must
	 * be reset before the clause is built. A null query gives an empty clause, which selects every
	 * row.
	 *
	 * This will query the DB to find entries that match our query and return
	 * them in a JSON Array.
	 * 
	 * @param tableName
	 * @param query
	 * @return the matching entries
	 */
	public JSONArray query(String tableName, PelnoTecQuery query){

		/** The SQL DB does not support regex matching.  Each regex query will be
		 * stored in here, and then performed on the results of the SQL query.
		 */
		regexQueries = new ArrayList<PelnoTecQuery>();
		queryArgs = new ArrayList<String>();

		String where = this.getQueryWhereClause(query);
		String[] whereArgs = queryArgs.toArray(new String[queryArgs.size()]);
		Cursor cursor = database.query(quoteIdentifier(tableName),
				null, where, whereArgs, null, null, null);
		// The argument list is in the same left-to-right order as the ? placeholders in the
		// clause.
		JSONArray results = new JSONArray();
		// convert each row into a JSON object
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			try {
				JSONObject object = new JSONObject();
				String[] colNames = cursor.getColumnNames();
				for(String col : colNames) {
					String colItem = cursor.getString(cursor.getColumnIndex(col));
					// NULL: the object has no value for this key
					if (colItem == null) continue;
					Log.d("PelnoTecDataSource","Adding column value to json: (" + col + "," + colItem + ")");
					//Stored objects are serialized, so first check if it is, then deserialize them before adding
					//to the response.
					try {
						JSONObject colObj = new JSONObject(colItem);
						object.put(col, colObj);
					} catch (JSONException e){
						try {
							//Assume this is a number which needs to be parsed which might throw NumberFormatException...search for a better way to do this...
							double colNum = Double.parseDouble(colItem);
							object.put(col, colNum);
						} catch(NumberFormatException nfe){
							object.put(col, colItem);
						}
					}
				}
				results.put(object);
			} catch (JSONException e) {
				//IGNORE items that don't parse
			}
			cursor.moveToNext();
		}
		cursor.close();

		//Loop through each result and eliminate entries that don't match the regex queries
		JSONArray finalResults = new JSONArray();
		// regex conditions are applied in memory after the SQL query; a row is kept only when
		// every one of them matches
		boolean ignore = false;
		for (int i = 0; i < results.length(); i++) 
		{
			ignore = false;

			for (PelnoTecQuery q : regexQueries) 
			{

				try 
				{	
					// Check each regex query for the JSONObj
					// As on the server, the pattern may match anywhere in the value.
					ignore = ignore || !Pattern.compile(q.mValue).matcher(results.getJSONObject(i).getString(q.mField)).find();
				} 
				catch (Exception e) 
				{
					// a row without the field does not match
					ignore = true;

					e.printStackTrace();
				}
			}

			// If it should not be ignored, then add to final results
			try 
			{
				if (ignore == false) 
				{
					finalResults.put(results.get(i));
				}
			} 
			catch (JSONException e) 
			{

				e.printStackTrace();
			}
		}

		return finalResults; 
	}

	/**
	 * Builds a parameterised WHERE clause, quoting field names and sending values to queryArgs.
	 * For example, AND of (a EQUAL 1, b LESS 5) gives (("a"=?) AND ("b"<?)) with args ["1","5"].
	 */
	private String getQueryWhereClause(PelnoTecQuery query){
		String where = "";
		if(query == null) {
			return where;
		}
		String separator = "";
		switch(query.getQueryType()) {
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
			// No SQL test: an always-true clause keeps AND and OR valid, and the regex is applied
			// to the rows afterwards.
			where += "(1)";
			if(regexQueries!=null) {
				regexQueries.add(query);
			}
			break;
		case IN: {
			where += "(" + quoteIdentifier(query.mField) + " IN (";
			String sep = "";
			for(String s : query.mValues){
				where += sep + "?";
				addQueryArg(s);
				sep = ",";
			}
			where += "))";
			break;
		}
		case NOT_IN: {
			where += "(" + quoteIdentifier(query.mField) + " NOT IN (";
			String sep = "";
			for(String s : query.mValues){
				where += sep + "?";
				addQueryArg(s);
				sep = ",";
			}
			where += "))";
			break;
		}
		case OR:
			where += "(";
			for(PelnoTecQuery q : query.mQueries){
				where += separator + getQueryWhereClause(q);
				separator = " OR ";
			}
			where += ")";
			break;
		case AND:
			where += "(";
			for(PelnoTecQuery q : query.mQueries){
				where += separator + getQueryWhereClause(q);
				separator = " AND ";
			}
			where += ")";
			break;
		}
		return where;
	}

	/**
	 * Every value is bound as a string. Values come as JSON text, so a JSON string is bound
	 * without its quotes, as the stored text has none. A null value becomes the text "null".
	 */
	private void addQueryArg(Object value) {
		if (queryArgs == null) {
			queryArgs = new ArrayList<String>();
		}
		try {
			value = new JSONTokener(String.valueOf(value)).nextValue();
		} catch (JSONException e) {
			// not JSON text: bound as it is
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
	 * Returns null when no row has this objectId. Column values are converted the same way as in query.
	 *
	 * When a single object is queried, we'll return it if it exists.
	 * 
	 * @param tableName
	 * @param id
	 * @return the object, or null if it doesn't exist
	 */
	public JSONObject queryById(String tableName, String id){
		/*
		 *  build id where clause
		 */
		Cursor cursor = database.query(quoteIdentifier(tableName), null,
				"objectId=?", new String[] { id }, null, null, null); 
		Log.d(TAG, "ID Query where clause: (objectId='" + id + "')");
		cursor.moveToFirst();
		if(!cursor.isAfterLast()) {
			try {
				JSONObject object = new JSONObject();
				String[] colNames = cursor.getColumnNames();
				for(String col : colNames) {
					String colItem = cursor.getString(cursor.getColumnIndex(col));
					// NULL: the object has no value for this key
					if (colItem == null) continue;
					Log.d("PelnoTecDataSource","Adding column value to json: (" + col + "," + colItem + ")");
					//Stored objects are serialized, so first check if it is, then deserialize them before adding
					//to the response.
					try {
						JSONObject colObj = new JSONObject(colItem);
						object.put(col, colObj);
					} catch (JSONException e){
						try {
							//Assume this is a number which needs to be parsed which might throw NumberFormatException...search for a better way to do this...
							double colNum = Double.parseDouble(colItem);
							object.put(col, colNum);
						} catch(NumberFormatException nfe){
							object.put(col, colItem);
						}
					}
				}
				Log.d(TAG, "queried obj: " + object);
				cursor.close();
				return object;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		Log.d(TAG,"cursor was empty...");

		return null;
	}

	/**
	 * Returns -1 for an object with no keys without touching the database. Every value is stored
	 * as its toString() text, so nested objects are kept as JSON text, which query turns back into
	 * objects.
	 *
	 * This function stores a JSONObject to the local database.  It 
	 * will create a table/columns if needed.
	 */
	public long insert(String tableName, JSONObject obj) {
		JSONArray names = obj.names();
		if(names == null){
			return -1;
		}
		// Must come first: it creates or extends the table for these keys and adds objectId to obj
		// if it is missing.
		checkTable(tableName, obj);
		// build the row to insert
		ContentValues values = new ContentValues();
		// iterate over all columns being inserted
		for(int i=0;i<names.length();i++) {
			try {
				Log.d(TAG, "Adding value for insert: (" + names.getString(i) + "," + obj.get(names.getString(i)).toString() + ")");
				values.put(quoteIdentifier(names.getString(i)),obj.get(names.getString(i)).toString());
			} catch (JSONException e) {
				//IGNORE
			}
		}
		// insert row
		return database.insertWithOnConflict(quoteIdentifier(tableName), null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	public void delete(String tableName, String uuid) {
		database.delete(quoteIdentifier(tableName), "objectId=?", new String[] { uuid });
	}

	/**
	 * Creates the table if needed, then adds any of obj's keys that the table does not yet have.
	 * Note that this changes obj by adding objectId.
	 */
	private void checkTable(String tableName, JSONObject obj){
		//First ensure that an objectId column always exists
		if(!obj.has("objectId")) {
			try {
				obj.put("objectId", UUID.randomUUID().toString());
			} catch (JSONException e) {
				//This shouldn't ever happen.
			}
		}
		Map<String, PelnoTecDataSource.ColType> columns = parseColumnTypes(tableName, obj);
		String sql_create_table = "CREATE TABLE IF NOT EXISTS " + quoteIdentifier(tableName) + "(";
		int i = 0;
		// get the sql for table creation
		for(String s : columns.keySet()) {
			if(i == 0){
				sql_create_table += quoteIdentifier(s) + " ";
			} else {
				sql_create_table += ", " + quoteIdentifier(s) + " ";
			}
			//Entries are stored as serialized strings; numbers get REAL columns so that SQLite
			//compares them as numbers, and the objectId key stays TEXT.
			sql_create_table += columns.get(s) == ColType.REAL && !s.equalsIgnoreCase("objectId") ? "REAL" : "TEXT";
			// Inserting an existing objectId again overwrites that row. The check ignores case.
			if(s.equalsIgnoreCase("objectId")) {
				sql_create_table += " UNIQUE PRIMARY KEY ON CONFLICT REPLACE";
			}
			i++;
		}
		sql_create_table += ");";
		Log.d("PelnoTecDataSource","Table Create SQL: " + sql_create_table);
		// make sure the table exists
		database.execSQL(sql_create_table);

		//check if new columns are needed (very hackish solution): all the table's columns are
		//read, since asking for one that is missing throws
		Cursor tableSearch = database.query(quoteIdentifier(tableName), null, null, null, null, null, null, "1");
		// Query the table to check for schema changes
		// Update the table schema to include the new column(s)
		for(String s : columns.keySet()) {
			try {
				// Throws IllegalArgumentException when the cursor lacks this column, which leads
				// to adding it.
				tableSearch.getColumnIndexOrThrow(s);
			} catch (IllegalArgumentException e) {
				String sql_add_column = "ALTER TABLE " + quoteIdentifier(tableName) + " ADD COLUMN ";
				// add the column to the table
				if(columns.get(s)==ColType.REAL) {
					sql_add_column += quoteIdentifier(s) + " REAL;";
				} else {
					sql_add_column += quoteIdentifier(s) + " TEXT;";
				}
				Log.d("PelnoTecDataSource","Table Add Column SQL: " + sql_add_column);
				database.execSQL(sql_add_column);
			}
		}
		tableSearch.close();
	}
}
