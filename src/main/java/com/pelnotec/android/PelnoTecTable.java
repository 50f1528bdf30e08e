/*
 * Manages server-side tables through static calls that build a request, pass it to
 * Networking.makeAPICall and interpret the reply in an anonymous callback. Each callback checks
 * the reply in the same order: a no-connection code or an empty body gives ERROR_NO_NETWORK, a -1
 * code gives ERROR_OBJ, and any other reply is parsed into a PelnoTecStatus for the caller's
 * completion block. Adding a column, deleting a table and deleting a column need the server's ids.
 * They first fetch the table by name and send the second request from inside the first callback,
 * so the final result comes from the second reply. Overloads without a completion pass null, and
 * their outcome is dropped.
 */
package com.pelnotec.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PelnoTecTable {
	
	/**
	 * Column data type names. The methods below send whatever type string the caller passes as a
	 * column's "dataType" and never check it against these names.
	 */
	public static final String ARRAY = "ARRAY";
	public static final String NUMBER = "NUMBER";
	public static final String BOOLEAN = "BOOLEAN";
	public static final String STRING = "STRING";
	public static final String DATE = "DATE";
	public static final String PELNOTEC_FILE = "FILE";
	public static final String OBJECT = "OBJECT";
	public static final String GEOPOINT = "GEOPOINT";
	
	// Response code reported by Networking when there is no connection
	private static final int NO_INTERNET_CONNECTION = 9001;
	
	/**
	 * Create a PelnoTecTable with the specified tableName & columns
	 * @param tableName
	 * @param columns
	 */
	public static void createTable(String tableName, HashMap<String, String> columns) {
		// Passes a null completion, so no status reaches the caller.
		createTable(tableName, columns, null);
	}
	
	/**
	 * Create a PelnoTecTable with the specified tableName & columns with a callback method.
	 * @param tableName
	 * @param columns
	 * @param completion
	 */
	public static void createTable(String tableName, HashMap<String, String> columns,
			final BasicCompletionBlock completion) {
		
		// Builds the PUT body. The table name is also its label, the fixed type codes are sent as
		// given, and each column carries an empty id.
		JSONObject params = new JSONObject();
		try {
			params.put("id", "");
			params.put("name", tableName);
			params.put("label", tableName);
			params.put("type", 2);

			JSONArray columnArray = new JSONArray();
			
			// Columns follow HashMap iteration order, so their order in the array is unspecified.
			// A null map sends one placeholder column with an empty name and dataType "null", so
			// the array always has at least one entry.
			if(columns != null) {
				Iterator<Map.Entry<String, String>> it = columns.entrySet()
						.iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> pairs = it.next();
	
					JSONObject column = new JSONObject();
					column.put("id", "");
					column.put("name", pairs.getKey().toString());
					column.put("label", pairs.getKey().toString());
					column.put("type", 0);
					column.put("dataType", pairs.getValue().toString());
					columnArray.put(column);
				}
			} else {
				JSONObject column = new JSONObject();
				column.put("id", "");
				column.put("name", "");
				column.put("label", "");
				column.put("type", 0);
				column.put("dataType", "null");
				columnArray.put(column);
			}
			params.put("columns", columnArray);
		} catch (JSONException e) {
			e.printStackTrace();
			if(completion != null) {
				completion.callback(PelnoTecStatus.ERROR_OBJ);
			}
		}
		
		// Reply checks run in a fixed order. For example, code -1 with an empty body yields
		// ERROR_NO_NETWORK rather than ERROR_OBJ, because the first test matches first.
		Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
			
			@Override
			public void callback(int httpResponseCode, String result) {
				if (httpResponseCode == NO_INTERNET_CONNECTION
						|| result == null || result.isEmpty() || result.equals("null")) {
					if (completion != null) {
						completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
					}
					return;
				}
				
				if (httpResponseCode == -1) {
					if (completion != null) {
						completion.callback(PelnoTecStatus.ERROR_OBJ);
					}
					return;
				}
				
				try {
					// A body that is not a JSON object throws and is reported as ERROR_OBJ.
					// Otherwise the server's parsed status is passed on, whatever its code.
					JSONObject obj = new JSONObject(result);
					PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
					
					if(completion != null) {
						completion.callback(status);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					if (completion != null) {
						completion.callback(PelnoTecStatus.ERROR_OBJ);
					}
				}
			}
		};
		
		String url = Constants.OBJECT_MANAGER_BASE + Constants.OBJECT_TABLE_CREATE;
		Networking.makeAPICall(internalCallback, Networking.RequestType.PUT, url, params);
		
	}
	
	/**
	 * Add a specified column to the PelnoTecTable
	 * @param tableName
	 * @param columnName // name of column to add
	 * @param columnType // data type of column to be added
	 */
	public static void addColumn(String tableName, String columnName, String columnType) {
		// Passes a null completion, so no status reaches the caller.
		addColumn(tableName, columnName, columnType, null);
	}
	
	/**
	 * Add a specified column to the PelnoTecTable with a callback method.
	 * @param tableName
	 * @param columnName // name of column to add
	 * @param columnType // data type of column to be added
	 * @param completion
	 */
	public static void addColumn(final String tableName, final String columnName, final String columnType,
			final BasicCompletionBlock completion) {
		
		// The first request fetches the table by name to learn its server id. The update request
		// is sent only from inside this callback.
		Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
			
			@Override
			public void callback(int httpResponseCode, String result) {
				if (httpResponseCode == NO_INTERNET_CONNECTION
						|| result == null || result.isEmpty() || result.equals("null")) {
					if (completion != null) {
						completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
					}
					return;
				}
				
				if (httpResponseCode == -1) {
					if (completion != null) {
						completion.callback(PelnoTecStatus.ERROR_OBJ);
					}
					return;
				}
				
				try {
					JSONObject obj = new JSONObject(result);
					PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
					
					// A reply without a "table" object or without its "id" throws JSONException.
					// That ends in ERROR_OBJ, and no update is sent.
					JSONObject table = obj.getJSONObject("table");
					String tableId = table.get("id").toString();
					
					// Only an okay lookup leads to the update. Any other lookup status goes to the
					// completion unchanged.
					if(status.getCode() == PelnoTecStatus.STATUS_OKAY && tableId != null) {
						// The update body repeats the table's id and name and lists only the new
						// column, with an empty column id.
						JSONObject params = new JSONObject();
						try {
							params.put("id", tableId);
							params.put("name", tableName);
							params.put("label", tableName);
							params.put("type", 2);

							JSONArray columnArray = new JSONArray();
							JSONObject column = new JSONObject();
							column.put("id", "");
							column.put("name", columnName);
							column.put("label", columnName);
							column.put("type", 0);
							column.put("dataType", columnType);
							columnArray.put(column);
							
							params.put("columns", columnArray);
						} catch (JSONException e) {
							e.printStackTrace();
							if(completion != null) {
								completion.callback(PelnoTecStatus.ERROR_OBJ);
							}
						}
						
						// The update reply goes through the same checks, and its parsed status is
						// the final result of addColumn.
						Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
							
							@Override
							public void callback(int httpResponseCode, String result) {
								if (httpResponseCode == NO_INTERNET_CONNECTION
										|| result == null || result.isEmpty() || result.equals("null")) {
									if (completion != null) {
										completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
									}
									return;
								}
								
								if (httpResponseCode == -1) {
									if (completion != null) {
										completion.callback(PelnoTecStatus.ERROR_OBJ);
									}
									return;
								}
								
								try {
									JSONObject obj = new JSONObject(result);
									PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
									if(completion != null) {
										completion.callback(status);
									}
									
								} catch (JSONException e) {
									e.printStackTrace();
									if (completion != null) {
										completion.callback(PelnoTecStatus.ERROR_OBJ);
									}
								}
							}
						};
						
						// The update is a PUT to the table-update endpoint, carrying the body
						// built above.
						String url = Constants.OBJECT_MANAGER_BASE + Constants.OBJECT_TABLE_UPDATE;
						Networking.makeAPICall(internalCallback, Networking.RequestType.PUT, url, params);
					} else if (completion != null) {
						completion.callback(status);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (completion != null) {
						completion.callback(PelnoTecStatus.ERROR_OBJ);
					}
				}
			}
		};
		
		String url = Constants.OBJECT_MANAGER_BASE + Constants.OBJECT_GET_BYTABLENAME + "/" + tableName;
		Networking.makeAPICall(internalCallback, Networking.RequestType.POST, url, null);
	}
	
	/**
	 * Delete a specified PelnoTecTable.
	 * @param tableName
	 */
	public static void deleteTable(String tableName) {
		// Passes a null completion, so no status reaches the caller.
		deleteTable(tableName, null);
	}
	
	/**
	 * Delete a specified PelnoTecTable with a callback method.
	 * @param tableName
	 * @param completion
	 */
	public static void deleteTable(final String tableName, final BasicCompletionBlock completion) {
		// Looks up the table by name first, because the delete endpoint takes the table's id
		// rather than its name.
		Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
			
			@Override
			public void callback(int httpResponseCode, String result) {
				if (httpResponseCode == NO_INTERNET_CONNECTION
						|| result == null || result.isEmpty() || result.equals("null")) {
					if (completion != null) {
						completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
					}
					return;
				}
				
				if (httpResponseCode == -1) {
					if (completion != null) {
						completion.callback(PelnoTecStatus.ERROR_OBJ);
					}
					return;
				}
				
				try {
					JSONObject obj = new JSONObject(result);
					PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
					
					// A reply lacking "table" or its "id" throws and is reported as ERROR_OBJ
					// before any delete is sent.
					JSONObject table = obj.getJSONObject("table");
					String tableId = table.get("id").toString();
					if(status.getCode() == PelnoTecStatus.STATUS_OKAY && tableId != null) {
						Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
							
							@Override
							public void callback(int httpResponseCode, String result) {
								if (httpResponseCode == NO_INTERNET_CONNECTION
										|| result == null || result.isEmpty() || result.equals("null")) {
									if (completion != null) {
										completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
									}
									return;
								}
								
								if (httpResponseCode == -1) {
									if (completion != null) {
										completion.callback(PelnoTecStatus.ERROR_OBJ);
									}
									return;
								}
								
								try {
									JSONObject obj = new JSONObject(result);
									PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
									
									// Both branches deliver the same parsed status, so the
									// completion gets the server's status whether or not it is
									// okay.
									if(completion != null && status.getCode() == PelnoTecStatus.STATUS_OKAY) {
										completion.callback(status);
									} else if (completion != null) {
										completion.callback(status);
									}
									
								} catch (JSONException e) {
									e.printStackTrace();
									if (completion != null) {
										completion.callback(PelnoTecStatus.ERROR_OBJ);
									}
								}
							}
						};
						
						// The URL ends with the looked-up id. For example, id "12" gives the
						// delete endpoint followed by "/12".
						String url = Constants.OBJECT_MANAGER_BASE + Constants.OBJECT_TABLE_DELETE + "/" + tableId;
						Networking.makeAPICall(internalCallback, Networking.RequestType.DELETE, url, null);
					} else if (completion != null) {
						completion.callback(PelnoTecStatus.ERROR_OBJ);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (completion != null) {
						completion.callback(PelnoTecStatus.ERROR_OBJ);
					}
				}
			}
		};
		
		String url = Constants.OBJECT_MANAGER_BASE + Constants.OBJECT_GET_BYTABLENAME + "/" + tableName;
		Networking.makeAPICall(internalCallback, Networking.RequestType.POST, url, null);
	}
	
	/**
	 * A boolean value that will be true if the specified PelnoTecTable exists.
	 * @param tableName
	 * @param completion
	 */
	public static void tableExists(final String tableName, final BooleanCompletionBlock completion) {
		// Existence is judged from the same by-name lookup that the other table operations use.
		Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
			
			@Override
			public void callback(int httpResponseCode, String result) {
				if (httpResponseCode == NO_INTERNET_CONNECTION
						|| result == null || result.isEmpty() || result.equals("null")) {
					if (completion != null) {
						completion.callback(false, PelnoTecStatus.ERROR_NO_NETWORK);
					}
					return;
				}
				
				if (httpResponseCode == -1) {
					if (completion != null) {
						completion.callback(false, PelnoTecStatus.ERROR_OBJ);
					}
					return;
				}
				
				try {
					JSONObject obj = new JSONObject(result);
					PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
					
					// A reply with no "table" object is caught below and reported as false with
					// ERROR_OBJ.
					JSONObject table = obj.getJSONObject("table");
					
					// The result is true only for an okay status with a "table" that has an "id".
					// A missing "id" throws and gives false. A status that is not okay gives false
					// with ERROR_OBJ instead of the server's status.
					if(completion != null && status.getCode() == PelnoTecStatus.STATUS_OKAY
							&& table.get("id").toString() != null) {
						completion.callback(true, status);
					} else if(completion != null && status.getCode() == PelnoTecStatus.STATUS_OKAY
							&& table.get("id").toString() == null) {
						completion.callback(false, status);
					} else {
						completion.callback(false, PelnoTecStatus.ERROR_OBJ);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					if (completion != null) {
						completion.callback(false, PelnoTecStatus.ERROR_OBJ);
					}
				}
			}
		};
		
		String url = Constants.OBJECT_MANAGER_BASE + Constants.OBJECT_GET_BYTABLENAME + "/" + tableName;
		Networking.makeAPICall(internalCallback, Networking.RequestType.POST, url, null);
	}
	
	/**
	 * A PelnoTecStatus value that will be represent 
	 * whether the table list is successful.
	 * @param completion
	 */
	public static void tableList(final TableCompletionBlock completion) {
		// Requests every table and reduces the reply to a list of names.
		Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
			
			@Override
			public void callback(int httpResponseCode, String result) {
				if (httpResponseCode == NO_INTERNET_CONNECTION
						|| result == null || result.isEmpty() || result.equals("null")) {
					if (completion != null) {
						completion.callback(null, PelnoTecStatus.ERROR_NO_NETWORK);
					}
					return;
				}
				
				if (httpResponseCode == -1) {
					if (completion != null) {
						completion.callback(null, PelnoTecStatus.ERROR_OBJ);
					}
					return;
				}
				
				try {
					JSONObject obj = new JSONObject(result);
					PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
					
					// The names come from each entry of the reply's "object" array. A missing
					// array, or an entry without "name", throws and gives a null list with
					// ERROR_OBJ.
					JSONArray jArray = obj.getJSONArray("object");
					ArrayList<String> tableNames = new ArrayList<String>();
					for(int i = 0; i < jArray.length(); i++) {
						JSONObject rows = jArray.getJSONObject(i);
						// Entries named permission, role or user are left out. For example,
						// entries [user, orders, role] yield [orders].
						if(!(rows.get("name").toString().equals("permission")
								|| rows.get("name").toString().equals("role")
								|| rows.get("name").toString().equals("user"))) {
							tableNames.add(rows.get("name").toString());
						}
					}
					
					// An okay status with no names left yields null, not an empty list, so callers
					// must check for null. A status that is not okay yields null with ERROR_OBJ.
					if(completion != null && status.getCode() == PelnoTecStatus.STATUS_OKAY
							&& !tableNames.isEmpty()) {
						completion.callback(tableNames, status);
					} else if(completion != null && status.getCode() == PelnoTecStatus.STATUS_OKAY
							&& tableNames.isEmpty()) {
						completion.callback(null, status);
					} else {
						completion.callback(null, PelnoTecStatus.ERROR_OBJ);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					if (completion != null) {
						completion.callback(null, PelnoTecStatus.ERROR_OBJ);
					}
				}
			}
		};
		
		String url = Constants.OBJECT_MANAGER_BASE + Constants.OBJECT_GET_TABLELIST;
		Networking.makeAPICall(internalCallback, Networking.RequestType.POST, url, null);
	}
	
	/**
	 * Delete a specified column of a PelnoTecTable.
	 * @param tableName
	 * @param column
	 */
	public static void deleteColumn(String tableName, String column) {
		// Passes a null completion, so no status reaches the caller.
		deleteColumn(tableName, column, null);
	}
	
	/**
	 * Delete a specified column of a PelnoTecTable with a callback method.
	 * @param tableName
	 * @param column
	 * @param completion
	 */
	public static void deleteColumn(final String tableName, final String column, final BasicCompletionBlock completion) {

		// Fetches the table by name to find both the table id and the id of the named column,
		// which the delete URL needs.
		Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
			
			@Override
			public void callback(int httpResponseCode, String result) {
				if (httpResponseCode == NO_INTERNET_CONNECTION
						|| result == null || result.isEmpty() || result.equals("null")) {
					if (completion != null) {
						completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
					}
					return;
				}
				
				if (httpResponseCode == -1) {
					if (completion != null) {
						completion.callback(PelnoTecStatus.ERROR_OBJ);
					}
					return;
				}
				
				try {
					JSONObject obj = new JSONObject(result);
					PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
					
					JSONObject table = obj.getJSONObject("table");
					// Column names are compared exactly. If several columns match, the last
					// match's id wins; if none match, columnId stays null and the result is
					// ERROR_OBJ.
					JSONArray jArray = table.getJSONArray("columns");
					String tableId = table.get("id").toString();
					String columnId = null;
					for(int i = 0; i < jArray.length(); i++) {
						JSONObject rows = jArray.getJSONObject(i);
						if(rows.get("name").toString().equals(column)) {
							columnId = rows.getString("id").toString();
						}
					}
					
					
					if(status.getCode() == PelnoTecStatus.STATUS_OKAY
							&& columnId != null) {
						Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
							
							@Override
							public void callback(int httpResponseCode, String result) {
								if (httpResponseCode == NO_INTERNET_CONNECTION
										|| result == null || result.isEmpty() || result.equals("null")) {
									if (completion != null) {
										completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
									}
									return;
								}
								
								if (httpResponseCode == -1) {
									if (completion != null) {
										completion.callback(PelnoTecStatus.ERROR_OBJ);
									}
									return;
								}
								
								try {
									JSONObject obj = new JSONObject(result);
									PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
									
									// Both branches pass the same parsed status, so the completion
									// sees the server's status whether or not it is okay.
									if(completion != null && status.getCode() == PelnoTecStatus.STATUS_OKAY) {
										completion.callback(status);
									} else if (completion != null) {
										completion.callback(status);
									}
									
								} catch (JSONException e) {
									e.printStackTrace();
									if (completion != null) {
										completion.callback(PelnoTecStatus.ERROR_OBJ);
									}
								}
							}
						};
						
						// Both ids go into the path. For example, table id "12" and column id "5"
						// give the column-delete endpoint followed by "/12/5".
						String url = Constants.OBJECT_MANAGER_BASE + Constants.OBJECT_TABLE_COLUMN_DELETE + "/" + tableId + "/" + columnId;
						Networking.makeAPICall(internalCallback, Networking.RequestType.DELETE, url, null);
					} else if (completion != null) {
						completion.callback(PelnoTecStatus.ERROR_OBJ);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (completion != null) {
						completion.callback(PelnoTecStatus.ERROR_OBJ);
					}
				}				
			}
		};
		
		String url = Constants.OBJECT_MANAGER_BASE + Constants.OBJECT_GET_BYTABLENAME + "/" + tableName;
		Networking.makeAPICall(internalCallback, Networking.RequestType.POST, url, null);
	}	

}
