package com.pelnotec.android;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides a number of class based queries through factory methods to query data on PelnoTec.
 *
 */
public class PelnoTecQuery {

    /**
     * Each constant maps to one Mongo-style operator in getMongoTypeQuery. NONE marks a query that
     * carries only limit or skip and no condition.
     */
    enum QueryType {
        /** Represents a &lt; condition */
        LESS,

        /** Represents a &lt;= condition */
        LESS_EQUAL,

        /** Represents a == condition */
        EQUAL,

        /** Represents a &gt;= condition */
        GREATER_EQUAL,

        /** Represents a &gt; condition */
        GREATER,

        /** Represents a != condition */
        NOT_EQUAL,

        /** Represents a $regex condition */
        REGEX,

        /** Represents a $or condition */
        OR,

        /** Represents a $and condition */
        AND,

        /** Represents a $in condition */
        IN,

        /** Represents a $nin condition */
        NOT_IN,

        NONE
    };

    static final int QUERY_DEFAULT_LIMIT = 100;
    static final int QUERY_DEFAULT_SKIP = 0;


    /** Used to indicate the order by which a returned result set from a query on PelnoTec should be sorted */
    public enum Order {
        Ascending, Descending
    }

    private QueryType mType;
    /**
     * Stays -1 until setLimit is called, so -1 means the caller never chose a value. mSkip follows
     * the same rule.
     */
    int mLimit = -1;
    int mSkip = -1;
    String mValue, mField;
    List<String> mValues;
    List<PelnoTecQuery> mQueries;
    /**
     * Maps a field name to its sort direction: 1 for ascending, -1 for descending. Only the two
     * field constructors create this map.
     */
    private Map<String, Integer> sortOrder;
    
    /**
     * Used by withLimit and withSkip. Field, value and sort map stay null, and getQueryJSON
     * returns null for this type.
     */
    private PelnoTecQuery() {
    	mType = QueryType.NONE;
    }

    /**
     * Every factory except the regex one passes Gson JSON text as the value, not the raw object.
     */
    private PelnoTecQuery(String field, String value, QueryType type) {
        this.mField = field;
        this.mValue = value;
        mType = type;
        sortOrder = new HashMap<String, Integer>();
    }

    private PelnoTecQuery(String field, List<String> values, QueryType type) {
        this.mField = field;
        this.mValues = values;
        mType = type;
        sortOrder = new HashMap<String, Integer>();
    }

    /**
     * Child queries are held and serialized only when this query is turned into JSON.
     */
    private PelnoTecQuery(List<PelnoTecQuery> queries, QueryType type) {
        mQueries = queries;
        mType = type;
    }

    /**
     * Establishes the key field and function by which the query result should be sorted, replacing any
     * previously set sort orders.
     *
     * @param key
     * @param val
     */
    public void setSortOrder(String key, Order val) {
        // Clearing first leaves the given key as the only sort entry.
        sortOrder.clear();
        addSortOrder(key, val);
    }
    
    /**
     * Appends a key field and function by which the query result should be sorted.
     *
     * @param key
     * @param val
     */
    public void addSortOrder(String key, Order val) {
        // Uses the Mongo sort directions 1 and -1. Order has no other values, so no default branch
        // is needed.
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

    int getLimit() {
        return mLimit;
    }
    
    /**
     * Establishes the maximum number of records a query should return.
     *
     * @param limit the maximum number of records returned
     */
    public void setLimit(int limit) {
        mLimit = limit;
    }

    int getSkip() {
        return mSkip;
    }
    
    /**
     * Establishes the number of records that are initially skipped by a query.
     *
     * @param skip the number of records to skip
     */
    public void setSkip(int skip) {
        mSkip = skip;
    }

    /**
     * Returns a JSONObject representation of the PelnoTecQuery object instance.
     *
     * @return a JSONObject representation of the query that the object represents
     */
    public JSONObject getQueryJSON() {
    	// A query from withLimit or withSkip has no condition to express, so it yields null rather
    	// than an empty object.
    	if (mType == QueryType.NONE) return null;
        try {
            // For a field query the result is {field: operatorPart}. For example,
            // whereValueForFieldIsLessThan("age", 5) stores "5" and gives {"age":{"$lt":"5"}}.
            return queryWithKey(mField, getMongoTypeQuery(mType));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private Object getMongoTypeQuery(QueryType type) throws JSONException {
        // Only IN and NOT_IN use this instance. The scalar cases reuse the JSON text already in
        // mValue.
        Gson gson = PelnoTec.getGson();
        switch (type) {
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
                // Equality has no operator wrapper, so the value sits directly under the field, as
                // in {"age":"5"}.
                return mValue;
            case REGEX:
                return queryWithKey("$regex", mValue);
            case IN:
                // mValues already holds one JSON text per element, so this serializes a list of
                // strings. For example, values {1, 2} become ["1","2"] and then the string
                // "[\"1\",\"2\"]".
                return queryWithKey("$in", gson.toJson(mValues));
            case NOT_IN:
                return queryWithKey("$nin", gson.toJson(mValues));
            case OR:
            case AND:
                // Children are added in list order. A child whose getQueryJSON returns null is
                // added as a null entry.
                JSONArray array = new JSONArray();
                for (PelnoTecQuery q : mQueries) {
                    array.put(q.getQueryJSON());
                }

                if (type == QueryType.OR) {
                    return queryWithKey("$or", array);
                }
                return queryWithKey("$and", array);
            // The only value left is NONE, and getQueryJSON already returns before reaching here
            // for it.
            default:
                return null;
        }
    }

    /**
     * Returns a string of the JSON that represents the PelnoTecQuery.
     *
     * @return The string of JSON that represents the query
     */
    @Override
    public String toString() {
        return getQueryJSON().toString();
    }

    /**
     * Creates a PelnoTec Query with the limit parameter defined
     * 
     * @param limit  Maximum number of records to return
     * @return A PelnoTec Query with the limit parameter defined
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
     */
    public static PelnoTecQuery whereValueForFieldIsEqualTo(String field, Object value) {
        Gson gson = PelnoTec.getGson();
        // The value is serialized now, so later changes to the passed object are not reflected in
        // the query.
        return new PelnoTecQuery(field, gson.toJson(value), QueryType.EQUAL);
    }

    /**
     * Generates a new query based on whether a certain field value is less than a certain field value. 
     * Any JSON serializable objects passed into the field are suitable.
     *
     * @param field  The key field for this condition. Defines which value in the resulting object will be evaluated
     * @param value  The value to which the value for the field is compared
     * @return A query representing this condition
     */
    public static PelnoTecQuery whereValueForFieldIsLessThan(String field, Object value) {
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
     */
    public static PelnoTecQuery whereValueForFieldIsLessThanOrEqualTo(String field, Object value) {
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
     */
    public static PelnoTecQuery whereValueForFieldIsGreaterThan(String field, Object value) {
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
     */
    public static PelnoTecQuery whereValueForFieldIsGreaterThanOrEqualTo(String field, Object value) {
        Gson gson = PelnoTec.getGson();
        return new PelnoTecQuery(field, gson.toJson(value), QueryType.GREATER_EQUAL);
    }

    /**
     * Generates a new query based on whether a certain field value is not equal to a certain field value. 
     * Any JSON serializable objects passed into the field are suitable.
     *
     * @param field  The key field for this condition. Defines which value in the resulting object will be evaluated
     * @param value  The value to which the value for the field is compared
     * @return A query representing this condition
     */
    public static PelnoTecQuery whereValueForFieldIsNotEqualTo(String field, Object value) {
        Gson gson = PelnoTec.getGson();
        return new PelnoTecQuery(field, gson.toJson(value), QueryType.NOT_EQUAL);
    }

    /**
     * Generates a new query based on whether a certain field value is contained in a list of certain field values. 
     * 
     * @param field  The key field for this condition. Defines which value in the resulting object will be evaluated
     * @param values  The value to which the value for the field is compared
     * @return A query representing this condition
     */
    public static PelnoTecQuery whereValueForFieldIsContainedIn(String field, Object[] values) {
        Gson gson = PelnoTec.getGson();

        List<String> strValues = new ArrayList<String>();
        // Each element is serialized on its own. An empty array gives an empty list and later an
        // empty $in list.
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
     */
    public static PelnoTecQuery whereValueForFieldIsNotContainedIn(String field, Object[] values) {
        Gson gson = PelnoTec.getGson();

        List<String> strValues = new ArrayList<String>();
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
     */
    public static PelnoTecQuery whereMatchesAll(List<PelnoTecQuery> queries) {
        // The list is stored by reference, not copied. Adding to it after this call changes the
        // query.
        return new PelnoTecQuery(queries, QueryType.AND);
    }

    /**
     * Generates a query to determine if a value for a field matches at least one value of the queries contained in a list.
     *
     * @param queries  List of queries to consider when evaluating
     * @return A query representing all of the queries passed in
     */
    public static PelnoTecQuery whereMatchesAtLeastOne(List<PelnoTecQuery> queries) {
        return new PelnoTecQuery(queries, QueryType.OR);
    }

    /**
     * Generates a query to determine if a value for a field matches a given regular expression
     *
     * @param regex  The regular expression against which the field's value is matched
     * @return A query representing this condition
     */
    public static PelnoTecQuery whereValueForFieldMatchesRegex(String field, String regex) {
        // Unlike the other factories, the regex is stored as given and is not passed through Gson.
        return new PelnoTecQuery(field, regex, QueryType.REGEX);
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
