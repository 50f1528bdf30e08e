package com.pelnotec.android;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PelnoTec class for queries
 */
@SuppressWarnings("unused")
/**
 * This class provides a number of class based queries through factory methods to query data on PelnoTec.
 *
 */
public class PelnoTecQuery {

	/**
	 * Used to indicate the order by which a returned result set from a query on PelnoTec should be sorted.
	 * Ascending is stored as 1 and Descending as -1 in the sort map.
	 */
	public enum Order {
		Ascending, Descending
	}

	static final int QUERY_DEFAULT_LIMIT = 100;
	static final int QUERY_DEFAULT_SKIP = 0;

	/**
	 * Each constant maps to one Mongo-style operator in getMongoTypeQuery. NONE marks a query that
	 * carries only limit or skip and no condition.
	 * NONE means no filter at all; getQueryJSON returns null for it, and toString returns an empty
	 * string.
	 */
	enum QueryType {
		LESS, LESS_EQUAL, EQUAL, GREATER_EQUAL, GREATER, NOT_EQUAL, REGEX, OR, AND, IN, NOT_IN, NONE
	}

	private QueryType mType;
	String mField;
	String mValue;
	List<String> mValues;
	List<PelnoTecQuery> mQueries;

	/**
	 * Maps a field name to its sort direction: 1 for ascending, -1 for descending.
	 */
	private Map<String, Integer> sortOrder;

	int mLimit = QUERY_DEFAULT_LIMIT;
	int mSkip = QUERY_DEFAULT_SKIP;

	/**
	 * Used by all, withLimit and withSkip. Field and value stay null, and getQueryJSON
	 * returns null for this type.
	 */
	private PelnoTecQuery() {
		mType = QueryType.NONE;
		sortOrder = new HashMap<String, Integer>();
	}

	/**
	 * Every factory except the regex one passes Gson JSON text as the value, not the raw object.
	 */
	private PelnoTecQuery(String field, String value, QueryType type) {
		this.mField = field;
		this.mValue = value;
		this.mType = type;
		sortOrder = new HashMap<String, Integer>();
	}

	private PelnoTecQuery(String field, List<String> values, QueryType type) {
		this.mField = field;
		this.mValues = values;
		this.mType = type;
		sortOrder = new HashMap<String, Integer>();
	}

	/**
	 * Child queries are held and serialized only when this query is turned into JSON.
	 */
	private PelnoTecQuery(List<PelnoTecQuery> queries, QueryType type) {
		this.mQueries = queries;
		this.mType = type;
		sortOrder = new HashMap<String, Integer>();
	}

	/**
	 * Establishes the key field and function by which the query result should be sorted, replacing any
	 * previously set sort orders.
	 *
	 *
	 * Sort the results in specific order based on passed in orderBy
	 * 
	 * @param key
	 * @param val
	 */
	public void setSortOrder(String key, Order val) {
		// Clearing first leaves the given key as the only sort entry.
		// Clearing first leaves only this key, while addSortOrder keeps earlier keys. Adding a key
		// twice overwrites its direction.
		sortOrder.clear();
		addSortOrder(key, val);
	}

	/**
	 * Appends a key field and function by which the query result should be sorted.
	 *
	 *
	 * Sort the results in specific order based on passed in orderBy with a
	 * ThenBy behaviour
	 * 
	 * @param key
	 * @param val
	 */
	public void addSortOrder(String key, Order val) {
		// Uses the Mongo sort directions 1 and -1. Order has no other values, so no default branch
		// is needed.
		// A null Order throws NullPointerException here, because a switch on an enum dereferences
		// its value.
		switch (val) {
		case Ascending:
			sortOrder.put(key, 1);
			break;
		case Descending:
			sortOrder.put(key, -1);
			break;
		}

	}

	QueryType getQueryType() {
		return mType;
	}

	Map<String, Integer> getSortOrders() {
		return sortOrder;
	}

	/**
	 * @return the limit
	 */
	int getLimit() {
		return mLimit;
	}

	/**
	 * Establishes the maximum number of records a query should return.
	 *
	 * @param limit the maximum number of records returned
	 *
	 * @param limit
	 *            the limit to set
	 */
	public void setLimit(int limit) {
		this.mLimit = limit;
	}

	/**
	 * @return the skip
	 */
	int getSkip() {
		return mSkip;
	}

	/**
	 * Establishes the number of records that are initially skipped by a query.
	 *
	 * @param skip the number of records to skip
	 *
	 * @param skip
	 *            the skip to set
	 */
	public void setSkip(int skip) {
		this.mSkip = skip;
	}

	/**
	 * Returns a JSONObject representation of the PelnoTecQuery object instance.
	 *
	 * @return a JSONObject representation of the query that the object represents
	 *
	 * Retrieves the hierarchy of the query in the form of a {@link JSONObject}
	 * Converts this query to a {@link JSONObject}
	 * 
	 * @return the json version of this hierarchy, null if there is no hierarchy
	 *         present.
	 */
	public JSONObject getQueryJSON() {
		// A query from withLimit or withSkip has no condition to express, so it yields null rather
		// than an empty object.
		// Queries from all(), withLimit() and withSkip() stop here, so limit and skip never show
		// up in this JSON.
		if (mType == QueryType.NONE) {
			return null;
		}

		try {
			// $or and $and stand at the top level, not under a field.
			if (mType == QueryType.OR || mType == QueryType.AND) {
				return (JSONObject) getMongoTypeQuery(mType);
			}
			// The inner part is turned into text and parsed again by queryWithKey. For field "age"
			// and LESS with 5 this gives {"age":{"$lt":5}}.
			return queryWithKey(mField, getMongoTypeQuery(mType).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * The parameter shadows the field of the same name. The result is either a JSONObject or, for
	 * EQUAL, the raw JSON text of the value.
	 */
	private Object getMongoTypeQuery(QueryType mType) throws JSONException {
		switch (mType) {
		case LESS:
			return queryWithKey("$lt", mValue);
		case LESS_EQUAL:
			return queryWithKey("$lte", mValue);
		case GREATER:
			return queryWithKey("$gt", mValue);
		case GREATER_EQUAL:
			return queryWithKey("$gte", mValue);
		case NOT_EQUAL:
			return queryWithKey("$ne", mValue);
		case EQUAL:
			// mValue already holds Gson output, so it is spliced in as is. With 5 this gives
			// {"age":5}, and with "bob" it gives {"age":"bob"}.
			return mValue;
		case REGEX:
			// The regex is raw text, not JSON, so it is put as a JSON string.
			return queryWithKey("$regex", (Object) mValue);
		case IN:
			// mValues already holds JSON-encoded values, so they are joined into a JSON array as
			// they are. Values {1,"a"} become [1,"a"].
			return queryWithKey("$in", "[" + TextUtils.join(",", mValues) + "]");
		case NOT_IN:
			return queryWithKey("$nin", "[" + TextUtils.join(",", mValues) + "]");
		case OR:
		case AND:
			// Children are added in list order. A child whose getQueryJSON returns null is
			// added as a null entry.
			JSONArray array = new JSONArray();
			// Each subquery is rendered through its own getQueryJSON, so nesting can go to any
			// depth.
			for (PelnoTecQuery q : mQueries) {
				array.put(q.getQueryJSON());
			}
			if (mType == QueryType.OR) {
				return queryWithKey("$or", array.toString());
			}
			return queryWithKey("$and", array.toString());
		// The only value left is NONE, and getQueryJSON already returns before reaching here
		// for it.
		default:
			;
		}
		return null;
	}

	/**
	 * Returns a string of the JSON that represents the PelnoTecQuery.
	 *
	 * @return The string of JSON that represents the query
	 */
	@Override
	public String toString() {
		JSONObject obj = getQueryJSON();
		if (obj == null) {
			return "";
		}

		return obj.toString();

	}

	/**
	 * Returns an "all" query.
	 * 
	 * @return
	 */
	public static PelnoTecQuery all() {
		// Uses the defaults: no filter, limit 100, skip 0.
		return new PelnoTecQuery();
	}

	/**
	 * Creates a PelnoTec Query with the limit parameter defined
	 *
	 * @param limit  Maximum number of records to return
	 * @return A PelnoTec Query with the limit parameter defined
	 *
	 * Returns a query with a specified limit
	 * 
	 * @param limit
	 * @return
	 */
	public static PelnoTecQuery withLimit(int limit) {
		// The query has no condition. Only the limit is meaningful until other settings are
		// applied to it.
		PelnoTecQuery query = new PelnoTecQuery();
		query.setLimit(limit);
		return query;
	}

	/**
	 * Creates a PelnoTec Query with the skip parameter defined
	 *
	 * @param skip  Specified number of records to skip before returning
	 * @return A PelnoTec Query with the skip parameter defined
	 *
	 * Returns a query with a specified skip
	 * 
	 * @param skip
	 * @return
	 */
	public static PelnoTecQuery withSkip(int skip) {
		PelnoTecQuery query = new PelnoTecQuery();
		query.setSkip(skip);
		return query;
	}

	/**
	 * Generates a new query based on whether a certain field value is equal to a certain field value.
	 * Any JSON serializable objects passed into the field are suitable.
	 *
	 * @param field  The key field for this condition. Defines which value in the resulting object will be evaluated
	 * @param value  The value to which the value for the field is compared
	 * @return A query representing this condition
	 *
	 * Returns a query where field is equal to specified value.
	 * 
	 * @param field
	 * @param value
	 * @return
	 */
	public static PelnoTecQuery whereValueForFieldIsEqualTo(String field,
			Object value) {
		Gson gson = PelnoTec.getGson();

		// The value is serialized now, so later changes to the passed object are not reflected in
		// the query.
		// The value is JSON-encoded now, so the string "bob" is stored as "\"bob\"" and the number
		// 5 as "5".
		return new PelnoTecQuery(field, gson.toJson(value), QueryType.EQUAL);
	}

	/**
	 * Generates a new query based on whether a certain field value is less than a certain field value.
	 * Any JSON serializable objects passed into the field are suitable.
	 *
	 * @param field  The key field for this condition. Defines which value in the resulting object will be evaluated
	 * @param value  The value to which the value for the field is compared
	 * @return A query representing this condition
	 *
	 * Returns a query where field is less than specified value.
	 * 
	 * @param field
	 * @param value
	 * @return
	 */
	public static PelnoTecQuery whereValueForFieldIsLessThan(String field,
			Object value) {
		Gson gson = PelnoTec.getGson();

		return new PelnoTecQuery(field, gson.toJson(value), QueryType.LESS);
	}

	/**
	 * Generates a new query based on whether a certain field value is less than or equal to
	 * a certain field value.
	 * Any JSON serializable objects passed into the field are suitable.
	 *
	 * @param field  The key field for this condition. Defines which value in the resulting object will be evaluated
	 * @param value  The value to which the value for the field is compared
	 * @return A query representing this condition
	 *
	 * Returns a query where field is less than or equal to specified value.
	 * 
	 * @param field
	 * @param value
	 * @return
	 */
	public static PelnoTecQuery whereValueForFieldIsLessThanOrEqualTo(
			String field, Object value) {
		Gson gson = PelnoTec.getGson();

		return new PelnoTecQuery(field, gson.toJson(value), QueryType.LESS_EQUAL);
	}

	/**
	 * Generates a new query based on whether a certain field value is greater than a certain field value.
	 * Any JSON serializable objects passed into the field are suitable.
	 *
	 * @param field  The key field for this condition. Defines which value in the resulting object will be evaluated
	 * @param value  The value to which the value for the field is compared
	 * @return A query representing this condition
	 *
	 * Returns a query where field is greater than specified value.
	 * 
	 * @param field
	 * @param value
	 * @return
	 */
	public static PelnoTecQuery whereValueForFieldIsGreaterThan(String field,
			Object value) {
		Gson gson = PelnoTec.getGson();

		return new PelnoTecQuery(field, gson.toJson(value), QueryType.GREATER);
	}

	/**
	 * Generates a new query based on whether a certain field value is greater than or equal to a certain field value.
	 * Any JSON serializable objects passed into the field are suitable.
	 *
	 * @param field  The key field for this condition. Defines which value in the resulting object will be evaluated
	 * @param value  The value to which the value for the field is compared
	 * @return A query representing this condition
	 *
	 * Returns a query where field is greater than or equal to specified value.
	 * 
	 * @param field
	 * @param value
	 * @return
	 */
	public static PelnoTecQuery whereValueForFieldIsGreaterThanOrEqualTo(
			String field, Object value) {
		Gson gson = PelnoTec.getGson();

		return new PelnoTecQuery(field, gson.toJson(value),
				QueryType.GREATER_EQUAL);
	}

	/**
	 * Generates a new query based on whether a certain field value is not equal to a certain field value.
	 * Any JSON serializable objects passed into the field are suitable.
	 *
	 * @param field  The key field for this condition. Defines which value in the resulting object will be evaluated
	 * @param value  The value to which the value for the field is compared
	 * @return A query representing this condition
	 *
	 * Returns a query where field is not equal to specified value.
	 * 
	 * @param field
	 * @param value
	 * @return
	 */
	public static PelnoTecQuery whereValueForFieldIsNotEqualTo(String field,
			Object value) {
		Gson gson = PelnoTec.getGson();

		return new PelnoTecQuery(field, gson.toJson(value), QueryType.NOT_EQUAL);
	}

	/**
	 * Generates a new query based on whether a certain field value is contained in a list of certain field values.
	 *
	 * @param field  The key field for this condition. Defines which value in the resulting object will be evaluated
	 * @param values  The value to which the value for the field is compared
	 * @return A query representing this condition
	 *
	 * Returns a query where field's value is an element of the array passed in.
	 * 
	 * @param field
	 * @param values
	 * @return
	 */
	public static PelnoTecQuery whereValueForFieldIsContainedIn(String field,
			Object[] values) {
		Gson gson = PelnoTec.getGson();
		ArrayList<String> strValues = new ArrayList<String>();
		// Each element is serialized on its own. An empty array gives an empty list and later an
		// empty $in list.
		// values must not be null, because its length is read. Each element is encoded on its own.
		for (int i = 0; i < values.length; i++) {
			strValues.add(gson.toJson(values[i]));
		}
		return new PelnoTecQuery(field, strValues, QueryType.IN);
	}

	/**
	 * Generates a new query based on whether a certain field value is not contained in a list of certain field values.
	 *
	 * @param field  The key field for this condition. Defines which value in the resulting object will be evaluated
	 * @param values  The value to which the value for the field is compared
	 * @return A query representing this condition
	 *
	 * Returns a query where field's value is not an element of the array passed
	 * in.
	 * 
	 * @param field
	 * @param values
	 * @return
	 */
	public static PelnoTecQuery whereValueForFieldIsNotContainedIn(String field,
			Object[] values) {
		Gson gson = PelnoTec.getGson();
		ArrayList<String> strValues = new ArrayList<String>();
		for (int i = 0; i < values.length; i++) {
			strValues.add(gson.toJson(values[i]));
		}
		return new PelnoTecQuery(field, strValues, QueryType.NOT_IN);
	}

	/**
	 * Generates a query to determine if a value for a field matches every value of the queries contained in a list.
	 *
	 * @param queries  List of queries to consider when evaluating
	 * @return A query representing all of the queries passed in
	 *
	 * Returns a query where all conditions attached in the array passed in are
	 * respected.
	 * 
	 * @param queries
	 * @return
	 */
	public static PelnoTecQuery whereMatchesAll(List<PelnoTecQuery> queries) {
		// The list is kept by reference, so changes made to it before serialization change the
		// query.
		return new PelnoTecQuery(queries, QueryType.AND);
	}

	/**
	 * Generates a query to determine if a value for a field matches at least one value of the queries contained in a list.
	 *
	 * @param queries  List of queries to consider when evaluating
	 * @return A query representing all of the queries passed in
	 *
	 * Returns a query where at least one condition attached in the array passed
	 * in is respected.
	 * 
	 * @param queries
	 * @return
	 */
	public static PelnoTecQuery whereMatchesAtLeastOne(List<PelnoTecQuery> queries) {
		return new PelnoTecQuery(queries, QueryType.OR);
	}

	/**
	 * Generates a query to determine if a value for a field matches a given regular expression
	 *
	 * @param regex  The regular expression against which the field's value is matched
	 * @return A query representing this condition
	 *
	 * Returns a query where field query matches a regex.
	 * 
	 * @param field
	 * @param regex
	 * @return
	 */
	public static PelnoTecQuery whereValueForFieldMatchesRegex(String field,
			String regex) {
		// Unlike the other factories, the regex is stored as given and is not passed through Gson.
		return new PelnoTecQuery(field, regex, QueryType.REGEX);
	}

	/**
	 * Returns a JSON object whose key has sub-query
	 * 
	 * @param key
	 *            key of parent query
	 * @param object
	 *            sub-query
	 */
	static JSONObject queryWithKey(String key, String object)
			throws JSONException {
		// The JSON is built by joining text, so key is not escaped and object must already be
		// valid JSON text. Key "$lt" with "5" gives {"$lt":5}; bad text throws JSONException.
		JSONObject json = new JSONObject("{\"" + key + "\":" + object + "}");
		return json;
	}

	/**
	 * Generates a JSONObject that represents a key field and a value for that key field
	 *
	 * @param key  The key field specified
	 * @param object   The value that the field should have
	 * @return A JSONObject representing a value of a field
	 * @throws JSONException
	 */
	public static JSONObject queryWithKey(String key, Object object) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(key, object);
		return json;
	}

}
