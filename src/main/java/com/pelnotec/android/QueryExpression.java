/*
 * Builds one-entry JSON objects that pair a comparison operator key such as "$gt" with a value for
 * use as a query condition. Each named helper delegates to expressionWithOperation.
 */
package com.pelnotec.android;

import org.json.JSONException;
import org.json.JSONObject;

class QueryExpression {
	public static JSONObject greaterThan(String number){
		return expressionWithOperation("$gt", number);
	}
	public static JSONObject greaterThanOrEqualTo(String number){
		return expressionWithOperation("$gte", number);
	}
	public static JSONObject lessThan(String number){
		return expressionWithOperation("$lt", number);
	}
	public static JSONObject lessThanOrEqualTo(String number){
		return expressionWithOperation("$lte", number);
	}
	public static JSONObject notEqualTo(String number){
		return expressionWithOperation("$ne", number);
	}
	/**
	 * The value is stored as given, so greaterThan("5") yields {"$gt":"5"} with a string value. If
	 * put throws, the already created empty object is returned rather than null.
	 */
	public static JSONObject expressionWithOperation(String operation, Object number){
		JSONObject object = null;
		try {
			object = new JSONObject();
			object.put(operation, number);
		} catch (JSONException e) {
			// TODO handle exception
			e.printStackTrace();
		}
		return object;
	}
}
