package com.pelnotec.android;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pelnotec.android.InternalStorageTask.StorageResponse;
import com.pelnotec.android.Networking.CacheType;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for records kept in a remote table. Subclasses are serialized with the shared Gson
 * instance, so their non-transient fields become the row's columns.
 *
 * The PelnoTecObject class is an implementation of a subclass that allows
 * developers to save instances of objects in that subclass to the PelnoTec cloud.
 * You should create a "Table" for each subclass on the PelnoTec site before
 * interacting with the PelnoTec API.
 * 
 */
public class PelnoTecObject {
    /**
     * The ID of the object. This is only necessary to set in certain
     * circumstances, and the PelnoTec library handles it for you in most of them.
     */
    private String objectId;

    // the name of the class as a String; only calculated once so save a bit of
    // processing
    private static final transient String TAG = PelnoTecObject.class
    .getSimpleName();

    // whether or not this object had originated from the cloud or not. Transient, so Gson neither
    // sends nor reads it. It stays false until a network fetch or a create that re-keys a local
    // copy sets it.
    private transient boolean mIsFromCloud;

    /**
     * Protected so only subclasses are instantiated; Gson builds instances of the class passed to
     * the fetch methods.
     *
     * Creates a new PelnoTecObject.
     */
    protected PelnoTecObject() {
        // objectId starts empty rather than null. getId replaces an empty value with a temporary
        // UUID on its first call.
        objectId = "";
        mIsFromCloud = false;
    }

    /**
     * Gets the unique identifier of this PelnoTecObject.
     *
     * A getter for the ID of the object. If no ID is set yet, a temporary one
     * is generated.
     * 
     * @return The ID; a generated one is in the format of a UUID (<a
     *         href="http://en.wikipedia.org/wiki/Universally_unique_identifier"
     *         >http://en.wikipedia.org/wiki/Universally_unique_identifier</a>)
     */
    public String getId() {
        // Calling this assigns a temporary ID as a side effect, so later create or update
        // decisions see a dashed ID.
        if (objectId == null || objectId.isEmpty())
            objectId = generateId();
        return objectId;
    }

    /**
     * Whether this object originated from the cloud.
     * 
     * @return true if the object was marked as coming from the cloud or its ID
     *         is not a locally generated one
     */
    public boolean isFromCloud() {
        // logic for figuring out if last downloaded from MB
        mIsFromCloud = mIsFromCloud
        // if it was set by the method
        || !(objectId == null // not empty
                || objectId.isEmpty()
                // doesn't match our local ID syntax
	                || objectId.contains("-"));
        // The flag is sticky: once true it stays true. Otherwise any non-empty ID without a dash
        // counts as a cloud ID. Generated IDs are UUIDs such as
        // 123e4567-e89b-12d3-a456-426614174000, and these always contain dashes.
        return mIsFromCloud;
    }

    /**
     * Gets all PelnoTecObjects of the specified kind and PelnoTecQuery (optional).
     *
     * @param classToCreate the class of the PelnoTecObject you want to receive
     * @param query optional PelnoTecQuery to apply custom parameters to the request.
     *              Can specify search criteria and order or use for dataQueries.
     * @param completion FetchMultipleCompletionBlock. Will contain a null array on error.
     *
     * Fetch all objects matching a certain criteria from the PelnoTec server. You
     * may supply a query to only fetch objects meeting a certain criteria.
     * Check the queries section of the PelnoTec developer site for more
     * information.
     * 
     * @param classToCreate The class type of the object you are retrieving. You
     *            should have saved this object to the cloud using the
     *            PelnoTecObject.create() or PelnoTecObject.update() method.
     * @param query A PelnoTecQuery object specifying what the criteria should be
     *            for searching. If you want to fetch all classToCreate items
     *            from the database, just supply null.
     * @param completion The block (method) to be called when the fetch is
     *            complete
     */
    public static void fetchAll(final Class classToCreate,
            PelnoTecQuery query, final FetchMultipleCompletionBlock completion) {
        fetchAll(classToCreate, query, completion,
                CacheType.NO_CACHING);
    }

    /**
     * Gets all PelnoTecObjects of the specified kind and PelnoTecQuery (optional),
     * specifying a caching mode for both local and remote results.
     *
     * @param classToCreate the class of the PelnoTecObject you want to receive
     * @param query optional PelnoTecQuery to apply custom parameters to the request.
     *              Can specify search criteria and order or use for dataQueries.
     * @param completion FetchMultipleCompletionBlock. Will contain a null array on error.
     *
     * Fetch all objects matching a certain criteria from the PelnoTec server. You
     * may supply a query to only fetch objects meeting a certain criteria.
     * Check the queries section of the PelnoTec developer site for more
     * information.
     * 
     * You may optionally provide CacheType, which determines whether or not you will also check the cache and how.
     * 
     * @param classToCreate The class type of the object you are retrieving. You
     *            should have saved this object to the cloud using the
     *            PelnoTecObject.create() or PelnoTecObject.update() method.
     * @param query A PelnoTecQuery object specifying what the criteria should be
     *            for searching. If you want to fetch all classToCreate items
     *            from the database, just supply null.
     * @param completion The block (method) to be called when the fetch is complete
     * @param cache The CacheType that determines how the cache will interact with the request.
     */
    public static void fetchAll(final Class classToCreate,
            PelnoTecQuery query, final FetchMultipleCompletionBlock completion,
            CacheType cache) {

        // Every outcome, errors included, is delivered through completion, so a null block is
        // rejected immediately.
        if (completion == null)
            throw new IllegalArgumentException(
            "FetchCompletionBlock cannot be null.");

        // make sure this class extends PelnoTecObj. Checked up front because getArrayFromJSON
        // casts both the created array and each Gson result to PelnoTecObject.
        if (!(PelnoTecObject.class.isAssignableFrom(classToCreate)))
            throw new IllegalArgumentException(
            "Supplied class does not extend PelnoTecObject.");

        // With FROM_CACHE_THEN_NETWORK the cached results are delivered first and the network
        // request still runs. The completion block can therefore be called twice: once from the
        // cache and once from the network.
        if(cache == CacheType.FROM_CACHE_THEN_NETWORK) {
            // FROM_CACHE_THEN_NETWORK runs the local fetch and then falls through to the network
            // request. Completion can therefore run twice: first with cached results, then with fresh
            // ones.
            fetchAllFromLocal(classToCreate, query, completion, cache);
        } else if (cache == CacheType.ONLY_USE_CACHE || cache == CacheType.TRY_CACHE_ELSE_NETWORK) {
            // Cache-first modes return here, and this call makes no network request.
            // TRY_CACHE_ELSE_NETWORK reaches the network only through fetchAllFromLocal's
            // fallback.
            // These two modes never reach the network request from here. Any network fallback for
            // TRY_CACHE_ELSE_NETWORK is started from fetchAllFromLocal.
            fetchAllFromLocal(classToCreate, query, completion, cache);
            return;
        }

        // set up callback
        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {

            // Every path below either calls completion once or hands over to fetchAllFromLocal,
            // which then calls it.
            @Override
            public void callback(int httpResponseCode, String result) {
                // no internet
                if (httpResponseCode == Networking.RESULT_NO_NETWORK
                        || result == null || result.isEmpty()
                        || result.equals("null")) {
                    // A 9001 code, or an empty or literal "null" body, is treated as no network.
                    // Only TRY_NETWORK_ELSE_CACHE falls back to the local copy.
                    if (cache == CacheType.TRY_NETWORK_ELSE_CACHE)
                        fetchAllFromLocal(classToCreate, query,
                                completion, cache);
                    else
                        // No network. Try cache if it makes sense...
                        // ...else give up.
                        // if we were unable to retrieve from the Network
                        if (completion != null)
        	                completion.callback(null,
        	                        PelnoTecStatus.ERROR_NO_NETWORK);
                    return;
                }
                // error
                if (httpResponseCode == -1) {
                    // A -1 code is reported as ERROR_OBJ. Unlike fetchObject, this path never
                    // falls back to the cache.
                    // invalid query
                    if (completion != null)
                        completion.callback(null,
                                PelnoTecStatus.ERROR_OBJ);
                    return;
                }
                // try to parse the result
                try {
                    JSONObject obj = new JSONObject(result);
                    // Status code 1000 marks success. Any other status is passed to the completion
                    // block unchanged, unless TRY_NETWORK_ELSE_CACHE falls back to local storage.
                    PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
                    // 1000 is the only status code treated as success. Any other code either
                    // falls back to the cache or is handed to completion as is.
                    // if the response was successful
                    if (status.getCode() == PelnoTecStatus.STATUS_OKAY) {
                        // this JSON request uses the array called "object" for some reason
                        JSONArray array = obj.getJSONArray("object");
                        // convert to array
                        PelnoTecObject[] objArray = getArrayFromJSON(
                                classToCreate, array);

                        // set them all to come from cloud. The flag is transient, so Gson never
                        // sets it. It is set after parsing so that update and delete accept these
                        // objects.
                        for (PelnoTecObject mobObj : objArray)
                            mobObj.mIsFromCloud = true;

                        // Downloaded objects are written to local storage for every cache mode
                        // except NO_CACHING and null. The false flag keeps them out of the
                        // pending-save queue. The storage callback is empty, so the outcome of the
                        // cache write does not change what completion receives.
                        if (cache != null && cache != CacheType.NO_CACHING)
                            InternalStorageTask.saveObjects(
                                    Arrays.asList(objArray),
                                    new StorageResponse() {
                                        @Override
                                        public void callback(JSONObject obj,
                                                PelnoTecStatus status) {
                                        }
                            }, false);

                        // send the list of objects in our table to the callback
                        completion.callback(objArray, status);
                    } else if(cache == CacheType.TRY_NETWORK_ELSE_CACHE)
                        fetchAllFromLocal(classToCreate, query,
                                completion, cache);
                    else 
                        // PelnoTec service reported an error
                        // send the returned error code
                        completion.callback(null, status);
                } catch (Exception e) {
                    // Catches Exception rather than only JSONException because
                    // getArrayFromJSON can also throw Gson's JsonSyntaxException.
                    // This also catches Gson parse failures. A row that does not fit classToCreate
                    // ends the fetch with the "No results." status or with the cache fallback.
                    e.printStackTrace();
                    // check if we should use a local cache
                    if (cache == CacheType.TRY_NETWORK_ELSE_CACHE)
                        fetchAllFromLocal(classToCreate, query,
                                completion, cache);
                    else
                        // invalid format: reported with status code 0 and "No results." rather
                        // than a predefined status.
                        completion.callback(
                                null,
                                new PelnoTecStatus(0,
                                "No results."));
                }
            }
        };

        // create parameters
        JSONObject params = new JSONObject();
        try {
            // getTableName returns the global override first, so once setTableReference is set
            // every class queries that one table.
            String tableName = getTableName(classToCreate);

            Gson gson = PelnoTec.getGson();

            // turn the sort orders into strings
            JSONObject sortOrder = query == null ? null
                    : query.getSortOrders().isEmpty() ? null
                            : new JSONObject(gson.toJson(query.getSortOrders()));

                            // Sort orders go through Gson to JSON text and are re-parsed, so they can be nested
                            // inside the org.json params object.
                            // set the parameters
                            params.put("table", tableName);
                            // Without a query the request asks for the first page: skip 0, limit
                            // 100.
                            params.put("skip", query == null ? PelnoTecQuery.QUERY_DEFAULT_SKIP : query.getSkip());
                            params.put("limit", query == null ? PelnoTecQuery.QUERY_DEFAULT_LIMIT : query.getLimit());
                            params.put("order", sortOrder);
                            // org.json drops a key when put is given null. "data" is therefore
                            // never sent, and "order" and "criteria" are left out when there is no
                            // query or no sort order.
                            params.put("data", null);
                            params.put("criteria", query == null ? null : query.getQueryJSON());
        } catch (JSONException e) {
            // This shouldn't happen
            e.printStackTrace();
            // Returns after reporting, so no request goes out with incomplete params.
            // A failure while building the parameters ends the call here, before any request is
            // made.
            completion.callback(null, PelnoTecStatus.ERROR_OBJ);
            return;
        }
        // the URL
        String url = Constants.OBJECT_MANAGER_BASE + Constants.OBJECT_GET_ALL;
        // do the info. The cache mode is passed to the networking layer only when one is set.
        if (cache != null)
            Networking.makeAPICall(internalCallback,
                    Networking.RequestType.POST, url, params, cache);
        else
            Networking.makeAPICall(internalCallback,
                    Networking.RequestType.POST, url, params);
    }

    /**
     * Parses a JSONArray into an array of PelnoTecObjects (of which all are of the
     * type classToCreate)
     * 
     * @param classToCreate The type of PelnoTecObject we will use
     * @param array The JSONArray to parse
     * @return The array of PelnoTecObjects
     * @throws JsonSyntaxException
     * @throws JSONException
     */
    private static PelnoTecObject[] getArrayFromJSON(Class classToCreate,
            JSONArray array) throws JsonSyntaxException, JSONException {
        // Array.newInstance builds an array whose runtime component type is classToCreate. Callers
        // can then cast the result to their subclass array type, e.g. Person[], which a plain new
        // PelnoTecObject[] would not allow.
        PelnoTecObject[] objArray = (PelnoTecObject[]) Array.newInstance(
                classToCreate, array.length());
        // Array.newInstance builds an array of the subclass type, so callers may cast the result.
        // Example: classToCreate Foo with a 3-element array gives a Foo[3].
        Gson gson = PelnoTec.getGson();
        for (int i = 0; i < array.length(); i++) {
            // Each element is parsed from its JSON text. One malformed element throws and aborts
            // the whole array.
            objArray[i] = (PelnoTecObject) gson.fromJson(array.getString(i),
                    classToCreate);
        }
        return objArray;
    }

    /**
     * This is a cache-only read; ONLY_USE_CACHE never falls back to the network.
     */
    public static void fetchAllFromLocal(Class classToGet,
            PelnoTecQuery query, FetchMultipleCompletionBlock completion) {
        fetchAllFromLocal(classToGet, query, completion, CacheType.ONLY_USE_CACHE);
    }

    /**
     * The cache mode only decides whether a missing or unreadable local result falls back to
     * the network.
     */
    private static void fetchAllFromLocal(final Class classToGet,
            PelnoTecQuery query, final FetchMultipleCompletionBlock completion, final CacheType cache) {

        if (completion == null)
            throw new IllegalArgumentException(
            "FetchMultipleCompletionBlock cannot be null.");

        // make sure this class extends PelnoTecObj
        if (!(PelnoTecObject.class.isAssignableFrom(classToGet)))
            throw new IllegalArgumentException(
            "Supplied class does not extend PelnoTecObject.");

        StorageResponse internalResponse = new StorageResponse() {
            @Override
            public void callback(JSONObject obj, PelnoTecStatus status) {
                // Local storage returns matches under "result", while network responses use
                // "object". A null obj with status 1000 is treated as a load failure.
                if (status.getCode() == PelnoTecStatus.STATUS_OKAY && obj != null) {
                    // when all the objects are retrieved send status OK
                    try {
                        JSONArray array = obj.getJSONArray("result");
                        PelnoTecObject[] objs = getArrayFromJSON(classToGet, array);
                        completion.callback(objs, status);
                    } catch (JSONException | JsonSyntaxException e) {
                        // a stored row that doesn't fit classToGet counts as a failed load
                        e.printStackTrace();
                        if (cache == CacheType.TRY_CACHE_ELSE_NETWORK)
                            fetchAll(classToGet, query, completion, CacheType.ONLY_USE_NETWORK);
                        else
                            // otherwise, send error
                            completion.callback(null,
                                    PelnoTecStatus.ERROR_CACHE_LOAD);
                    }
                } else {
                    // No cache results. Try remote if it makes sense (the network alone, or
                    // fetchAll would come back here)... else give up.
                    if (cache == CacheType.TRY_CACHE_ELSE_NETWORK)
                        fetchAll(classToGet, query, completion, CacheType.ONLY_USE_NETWORK);
                    else
                        // if we unsuccessfully retrieved the file(s), return
                        // with error
                        completion.callback(null,
                                PelnoTecStatus.ERROR_CACHE_LOAD);
                }
            }
        };
        // Results arrive through internalResponse rather than a return value.
        InternalStorageTask.queryObject(classToGet, query, internalResponse);
    }

    /**
     * Saves the object to the cloud.
     *
     * Save this object to the cloud without a completion block
     */
    public void create() {
        create(null);
    }

    /**
     * Saves the object to the cloud and calls the specified callback on completion.
     *
     * @param completion BasicCompletionBlock
     *
     * Save this object to the cloud
     * 
     * @param completion The block (method) to be called when the save is
     *            complete
     */
    public void create(BasicCompletionBlock completion) {
        // create parameters
        final BasicCompletionBlock c = completion;
        // Inside the anonymous callback below, getClass() would return the callback's own class.
        // The outer instance is kept so the table name comes from the PelnoTecObject subclass.
        final PelnoTecObject me = this;

        JSONObject params = new JSONObject();
        try {
            params.put("table", getTableName(getClass()));

            Gson gson = PelnoTec.getGson();

            // get rid of the objectId before sending
            String data = gson.toJson(this);
            JSONObject dataObj = new JSONObject(data);
            // The ID is stripped from the payload because the cloud assigns the object ID on
            // create and returns it in the response.
            dataObj.remove("objectId");
            params.put("data", dataObj);
        } catch (JSONException e1) {
            e1.printStackTrace();
            // This shouldn't happen
            if (completion != null)
                completion.callback(PelnoTecStatus.ERROR_OBJ);
        }

        // here is the 'on completed' code block
        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {

            @Override
            public void callback(int httpResponseCode, String result) {
                // no internet
                if (httpResponseCode == Networking.RESULT_NO_NETWORK
                        || result == null || result.isEmpty()
                        || result.equals("null")) {
                    if (c != null)
                        // if we were unable to save, return with error
                        // message
                        c.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                    return;
                }
                // error
                if (httpResponseCode == -1) {
                    if (c != null)
                        c.callback(PelnoTecStatus.ERROR_OBJ);
                    return;
                }
                // No network. Give up. Caching calls should be done directly to $local methods.
                // try to parse the result
                try {
                    JSONObject obj = new JSONObject(result);
                    PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
                    // if create succeeded (on the cloud)
                    if (status.getCode() == PelnoTecStatus.STATUS_OKAY) {
                        // take over the object ID assigned by the cloud
                        JSONObject retObj = obj.getJSONObject("object");
                        // The temporary ID is read before it is overwritten, because the local
                        // datastore still holds this object under that ID.
                        String oldId = objectId;
                        objectId = retObj.getString("objectId");

                        // if the oldId was our temporary one (and therefore
                        // still exists in the local datastore). objectId already holds the cloud
                        // id here, so the dash is looked for in oldId.
                        if (!mIsFromCloud && oldId != null && oldId.contains("-")) {
                            // This moves the locally stored copy from the temporary UUID to the ID
                            // the cloud assigned, so local lookups by the new ID find it.
                            InternalStorageTask.changeId(getTableName(me.getClass()), oldId, objectId);
                            // Only objects that already had a local id have their cache entry
                            // renamed and are marked as cloud objects.
                            mIsFromCloud = true;
                        }

                    }
                    // notify
                    if (c != null)
                        c.callback(status);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (c != null)
                        c.callback(PelnoTecStatus.ERROR_OBJ);
                }
            }
        };

        // the URL
        String url = Constants.OBJECT_MANAGER_BASE + Constants.OBJECT_CREATE;
        // do the info
        Networking.makeAPICall(internalCallback, Networking.RequestType.PUT,
                url, params);
    }

    /**
     * Save this object to the local device
     * 
     * @param completion The block (method) to be called when the save is
     *            complete
     */
    public void saveLocal(BasicCompletionBlock completion) {
        // The public entry always passes saveEventually as false.
        saveLocal(completion, false);
    }

    /**
     * Push this object to the cloud if there is a network connection. Otherwise, save it locally for later and update the cloud at the earliest opportunity.
     * 
     * @param completion The block (method) to be called when the save is
     *            complete
     */
    public void saveEventually(BasicCompletionBlock completion) {
        // Offline, the object is stored locally and queued as pending for savePendingObjects to
        // upload later. Online, getId assigns a temporary UUID when there is none, so an object
        // that was never saved always takes the create path.
        if (!Networking.isNetworkConnected(PelnoTec.mContext)) {
            saveLocal(completion, true);
        } else {
            // we're online!
            if (getId().contains("-")) {
                // if it's a UUID (has dash in it), create it
                // dashes not allowed in object ids, so we can be sure that it's a temp id
                create(completion);
            } else {
                // update
                update(completion);
            }
        }
    }

    /**
     * Saves the object to local storage.
     *
     * @param completion BasicCompletionBlock
     *
     * Save this object to the local device, optionally marking it to be saved to the cloud later.
     * 
     * @param completion The block (method) to be called when the save is
     *            complete
     * @param saveEventually Whether the object should be saved to the cloud later
     */
    private void saveLocal(final BasicCompletionBlock completion,
            boolean saveEventually) {
        // A local save needs a key, so an object without an ID gets a temporary UUID here. Its
        // dashes mark it as not yet in the cloud.
        if (objectId == null || objectId.isEmpty())
            objectId = generateId();
        List<PelnoTecObject> objs = new ArrayList<PelnoTecObject>();
        // Wrapped in a list because saveObjects takes a batch.
        objs.add(this);

        InternalStorageTask.StorageResponse internalResponse = new InternalStorageTask.StorageResponse() {
            @Override
            public void callback(JSONObject obj, PelnoTecStatus status) {
                if (completion != null)
                    completion.callback(status);
            }
        };
        // The boolean decides whether the object is also queued for a later cloud save.
        // saveLocal(completion) passes false.
        InternalStorageTask.saveObjects(objs, internalResponse,
                saveEventually);
    }

    /**
     * Updates this object in the cloud.
     *
     * Update the data on the cloud version of this object without a completion block
     */
    public void update() {
        update(null);
    }

    /**
     * Updates this object in the cloud and calls the specified callback on completion.
     *
     * @param completion BasicCompletionBlock
     *
     * Update the data on the cloud version of this object
     * 
     * @param completion The block (method) to be called when the update is
     *            complete
     */
    public void update(BasicCompletionBlock completion) {
        // check if the object exists on the cloud
        if (!(objectId == null || objectId.isEmpty() || !isFromCloud())) {
            // create parameters
            final BasicCompletionBlock c = completion;
            JSONObject params = new JSONObject();
            try {
                // objectId goes at the top level to name the target object. It is removed from the
                // data below, so the body carries only field values.
                params.put("objectId", objectId);
                Gson gson = PelnoTec.getGson();

                // get rid of the objectId before sending
                String data = gson.toJson(this);
                JSONObject dataObj = new JSONObject(data);
                dataObj.remove("objectId");
                
                params.put("data", dataObj);
                // getClass() here is the runtime subclass, so that subclass's table is used.
                params.put("table", getTableName(getClass()));
            } catch (JSONException e1) {
                e1.printStackTrace();
                // This shouldn't happen
                if (completion != null)
                    completion.callback(PelnoTecStatus.ERROR_OBJ);
            }

            // here is the 'on completed' code block
            Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {

                @Override
                public void callback(int httpResponseCode, String result) {
                    // no internet
                    if (httpResponseCode == Networking.RESULT_NO_NETWORK
                            || result == null || result.isEmpty()
                            // Unlike create and delete, a -1 code has no separate branch here and goes on to
                            // parsing.
                            || result.equals("null")) {
                        if (c != null)
                            // if we were unable to save, return with error
                            // message
                            c.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                        return;
                    }
                    // No network. Give up. Caching calls should be done directly to $local methods.
                    // try to parse the result
                    try {
                        JSONObject obj = new JSONObject(result);
                        PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
                        if (c != null)
                            c.callback(status);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (c != null)
                            c.callback(PelnoTecStatus.ERROR_OBJ);
                    }
                }
            };
            // the URL
            String url = Constants.OBJECT_MANAGER_BASE + Constants.OBJECT_UPDATE;
            // do the info
            Networking.makeAPICall(internalCallback,
                    Networking.RequestType.PUT, url, params);
        } else {
            // An object with no ID, or with only a temporary one, is reported as not existing and
            // no request is made.
            if (completion != null)
                completion.callback(PelnoTecStatus.ERROR_OBJ_NOT_EXIST);
        }
    }

    /**
     * Deletes this object from the cloud.
     *
     * Delete this object from the cloud without a completion block
     */
    public void delete() {
        delete(null);
    }

    /**
     * Deletes this object from the cloud and calls the specified callback on completion.
     * The in-memory object will be valid but should not be used.
     * @param completion BasicCompletionBlock
     *
     * Delete this object from the cloud
     * 
     * @param completion The block (method) to be called when the deletion is
     *            complete
     */
    public void delete(BasicCompletionBlock completion) {
        // check if the object exists on the cloud
        if (!(objectId == null || objectId.isEmpty() || !isFromCloud())) {
            // create parameters
            final BasicCompletionBlock c = completion;
            // Same rule as update: only objects known to the server can be deleted remotely.
            JSONObject params = new JSONObject();
            try {
                params.put("objectId", objectId);
                params.put("table", getTableName(getClass()));
            } catch (JSONException e1) {
                e1.printStackTrace();
                // This shouldn't happen
                if (completion != null)
                    completion.callback(PelnoTecStatus.ERROR_OBJ);
            }

            // here is the 'on completed' code block
            Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {

                @Override
                public void callback(int httpResponseCode, String result) {
                    // no internet
                    if (httpResponseCode == Networking.RESULT_NO_NETWORK
                            || result == null || result.isEmpty()
                            || result.equals("null")) {
                        if (c != null)
                            // if we were unable to delete, return with error
                            // message
                            c.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                        return;
                    }
                    // error
                    if (httpResponseCode == -1) {
                        if (c != null)
                            c.callback(PelnoTecStatus.ERROR_OBJ);
                        return;
                    }
                    // No network. Give up. Caching calls should be done directly to $local methods.
                    // try to parse the result
                    try {
                        JSONObject obj = new JSONObject(result);
                        PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
                        if (c != null)
                            c.callback(status);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (c != null)
                            c.callback(PelnoTecStatus.ERROR_OBJ);
                    }
                }
            };
            // the URL
            String url = Constants.OBJECT_MANAGER_BASE + Constants.OBJECT_DELETE;
            // do the info
            Networking.makeAPICall(internalCallback,
                    Networking.RequestType.POST, url, params);
        } else {
            // An object with no ID, or with only a temporary one, is reported as not existing and
            // no request is made. Only the cloud copy is deleted; the local copy is left alone.
            if (completion != null)
                completion.callback(PelnoTecStatus.ERROR_OBJ_NOT_EXIST);
        }
    }

    /**
     * Delete this object from our local cache
     * 
     * @param completion The block (method) to be called when the deletion is
     *            complete
     */
    public void deleteLocal(BasicCompletionBlock completion) {

        // An object that never got an ID still has the empty objectId here, so this call throws
        // IllegalArgumentException.
        deleteLocal(this.getClass(), objectId, completion);
    }

    /**
     * Bad arguments are thrown rather than reported. Completion must be non-null because the
     * callback calls it unconditionally.
     *
     * Delete the object of type classToDel belonging with the supplied
     * objectId
     * 
     * @param classToDel The class type of the object we are deleting
     * @param id the ID of the object
     * @param completion The block (method) to be called when the deletion is
     *            complete
     */
    public static void deleteLocal(Class classToDel, String id,
            final BasicCompletionBlock completion) {
        // make sure this class extends PelnoTecObj
        if (!(PelnoTecObject.class.isAssignableFrom(classToDel)))
            throw new IllegalArgumentException(
            "Supplied class does not extend PelnoTecObject.");

        // make sure we supplied an ID
        if (id == null || id.isEmpty())
            throw new IllegalArgumentException(
            "No valid id was supplied.");

        InternalStorageTask.StorageResponse internalResponse = new InternalStorageTask.StorageResponse() {
            @Override
            public void callback(JSONObject obj, PelnoTecStatus status) {
                // completion must be non-null, because it is called without a check once storage
                // responds.
                completion.callback(status);
            }
        };
        InternalStorageTask.deleteObject(classToDel, id, internalResponse);
    }

    /**
     * Downloads a single object with the specified id.
     *
     * @param classToGet class type you expect the object to be
     * @param id unique objectId of the object you want to download.
     * @param completion FetchSingleCompletionBlock
     *
     * Gets a single object from PelnoTec by its objectId
     * 
     * @param classToGet The type of PelnoTecObject to retrieve from the cloud
     * @param id The ID of the item you want to retrieve
     * @param completion The block (method) to be called when the fetch is
     *            complete
     */
    public static void fetchObject(final Class classToGet,
            final String id, final FetchSingleCompletionBlock completion) {
        // A null cache type does not turn caching off. Only NO_CACHING skips the local save of the
        // fetched object, whereas fetchAll also skips saving when the cache type is null.
        fetchObject(classToGet, id, completion, null);
    }
    
    /**
     * Downloads a single object with the specified id and caching constraint.
     *
     * @param classToGet class type you expect the object to be
     * @param id unique objectId of the object you want to download.
     * @param completion FetchSingleCompletionBlock
     * @param cache CacheType caching constraint. Can set local and/or remote fetch priority.
     *
     * Gets a single object from PelnoTec by its objectId
     * 
     * @param classToGet The type of PelnoTecObject to retrieve from the cloud
     * @param id The ID of the item you want to retrieve
     * @param completion The block (method) to be called when the fetch is
     *            complete
     * @param type The CacheType that determines how the cache will interact with the request
     */
    public static void fetchObject(final Class classToGet,
            final String id, final FetchSingleCompletionBlock completion, CacheType type) {
        final CacheType cache = type;
        // make sure this class extends PelnoTecObj
        if (!(PelnoTecObject.class.isAssignableFrom(classToGet)))
            throw new IllegalArgumentException(
            "Supplied class does not extend PelnoTecObject.");
        if (completion == null)
            throw new IllegalArgumentException(
            "Completion block cannot be null!");
        // A missing id is reported through completion, unlike fetchFromLocal, which throws.
        // An empty ID is reported through the completion block rather than thrown. fetchFromLocal
        // throws for the same input.
        if (id == null || id.isEmpty()) {
            completion.callback(null, PelnoTecStatus.ERROR_OBJ_NOT_EXIST);
            return;
        }
        
        // As in fetchAll, FROM_CACHE_THEN_NETWORK can call the completion block twice: first with
        // the local copy, then with the network result.
        if(cache == CacheType.FROM_CACHE_THEN_NETWORK) {
            // Same cache flow as fetchAll: FROM_CACHE_THEN_NETWORK may call completion twice.
            fetchFromLocal(classToGet, id, completion, cache);
        } else if (cache == CacheType.ONLY_USE_CACHE || cache == CacheType.TRY_CACHE_ELSE_NETWORK) {
            fetchFromLocal(classToGet, id, completion, cache);
            return;
        }
        // create parameters
        JSONObject params = new JSONObject();
        try {
            params.put("id", id);
            params.put("table", getTableName(classToGet));
        } catch (JSONException e) {
            // This shouldn't happen
            e.printStackTrace();
            completion.callback(null, PelnoTecStatus.ERROR_OBJ);
        }

        // setup the callback
        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
            @Override
            public void callback(int httpResponseCode, String result) {
                // no internet
                if (httpResponseCode == Networking.RESULT_NO_NETWORK
                        || result == null || result.isEmpty()
                        || result.equals("null")) {
                    if (cache == CacheType.TRY_NETWORK_ELSE_CACHE) {
                        // No network. Try the cache if it makes sense...
                        fetchFromLocal(classToGet, id, completion, cache);
                    } else {
                        // ...else, give up.
                        // if we were unable to retrieve from the Internet
                        completion.callback(null,
                                PelnoTecStatus.ERROR_NO_NETWORK);
                    }
                    return;
                }
                // error
                if (httpResponseCode == -1) {
                    if (cache == CacheType.TRY_NETWORK_ELSE_CACHE)
                        // With TRY_NETWORK_ELSE_CACHE a failed request also falls back to the cache.
                        // In fetchAll it does not.
                        // Request failed. Try the cache if it makes sense...
                        fetchFromLocal(classToGet, id, completion, cache);
                    else
                        // invalid query
                        completion.callback(null,
                                PelnoTecStatus.ERROR_OBJ);
                    return;
                }
                // try to parse the result
                try {
                    JSONObject obj = new JSONObject(result);
                    PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
                    if (status.getCode() == PelnoTecStatus.STATUS_OKAY) {
                        Gson gson = PelnoTec.getGson();
                        PelnoTecObject retObj;

                        // The single object arrives under "object". The cloud flag is set on it
                        // right after parsing.
                        retObj = (PelnoTecObject) gson.fromJson(obj
                                .getJSONObject("object").toString(), classToGet);

                        // Set after parsing because Gson never fills the transient flag.
                        // set the returned object to be from the Internet
                        retObj.mIsFromCloud = true;

                        // store this locally unless caching is disabled
                        if (cache != CacheType.NO_CACHING) {
                            // Save result locally
                            List<PelnoTecObject> list = new ArrayList<PelnoTecObject>();
                            list.add(retObj);
                            InternalStorageTask.saveObjects(list,
                                    new InternalStorageTask.StorageResponse() {
                                        @Override
                                        public void callback(JSONObject obj,
                                                PelnoTecStatus status) {

                                        }
                            }, false);
                        }
                        completion.callback(retObj, status);
                    } else {
                        // Try the cache if it makes sense
                        // http error
                        if (cache == CacheType.TRY_NETWORK_ELSE_CACHE)
                            fetchFromLocal(classToGet, id, completion,
                                    cache);
                        else
                            // ...else give up with an error
                            completion.callback(null, status);
                    }
                } catch (JSONException | JsonSyntaxException e) {
                    e.printStackTrace();
                    // exception occurred
                    if (cache == CacheType.TRY_NETWORK_ELSE_CACHE)
                        // Couldn't parse a response from the server.  Try the cache...
                        fetchFromLocal(classToGet, id, completion, cache);
                    else
                        // invalid query
                        completion.callback(null,
                                PelnoTecStatus.ERROR_OBJ);
                }
            }
        };

        // the URL
        String url = Constants.OBJECT_MANAGER_BASE + Constants.OBJECT_GET;
        // do the info
        if (cache != null)
            Networking.makeAPICall(internalCallback,
                    Networking.RequestType.POST, url, params, cache);
        else
            Networking.makeAPICall(internalCallback,
                    Networking.RequestType.POST, url, params);
    }

    /**
     * Downloads a single object from local cache.
     *
     * @param classToGet class type you expect the object to be
     * @param id unique objectId of the object you want to download
     * @param completion FetchSingleCompletionBlock
     *
     * Gets a single object locally by its objectId
     * 
     * @param classToGet The type of PelnoTecObject to retrieve from our local
     *            storage
     * @param id The ID of the item you want to retrieve
     * @param completion The block (method) to be called when the fetch is
     *            complete
     */
    public static void fetchFromLocal(final Class classToGet,
            final String id, final FetchSingleCompletionBlock completion) {
        // This is a cache-only read; ONLY_USE_CACHE never falls back to the network.
        fetchFromLocal(classToGet, id, completion, CacheType.ONLY_USE_CACHE);
    }
    
    /**
     * Gets a single object locally by its objectId
     * 
     * @param classToGet The type of PelnoTecObject to retrieve from our local
     *            storage
     * @param id The ID of the item you want to retrieve
     * @param completion The block (method) to be called when the fetch is
     *            complete
     * @param c The CacheType that determines whether to fall back to the network
     */
    private static void fetchFromLocal(final Class classToGet,
            final String id, final FetchSingleCompletionBlock completion, final CacheType c) {

        // make sure this class extends PelnoTecObj
        if (!(PelnoTecObject.class.isAssignableFrom(classToGet)))
            throw new IllegalArgumentException(
            "Supplied class does not extend PelnoTecObject.");

        if (id != null && !id.isEmpty()) {
            StorageResponse internalResponse = new StorageResponse() {
                @Override
                public void callback(JSONObject obj, PelnoTecStatus status) {
                    if (status.getCode() == PelnoTecStatus.STATUS_OKAY && obj != null) {
                        try {
                            Gson gson = PelnoTec.getGson();

                            // Locally stored objects come back under "result". Unlike the network
                            // path, the cloud flag is not set here.
                            PelnoTecObject retObj = (PelnoTecObject) gson
                                    .fromJson(obj.getJSONObject("result").toString(), classToGet);

                            completion.callback(retObj, status);
                        } catch (Exception e) {
                            // This also catches Gson failures, so a stored record that no longer
                            // fits classToGet is reported as ERROR_CACHE_LOAD.
                            e.printStackTrace();
                            if (c == CacheType.TRY_CACHE_ELSE_NETWORK)
                                fetchObject(classToGet, id, completion, CacheType.ONLY_USE_NETWORK);
                            else
                                // send error
                                completion.callback(null,
                                        PelnoTecStatus.ERROR_CACHE_LOAD);
                        }
                    } else {
                        if (c == CacheType.TRY_CACHE_ELSE_NETWORK) {
                            // No cache results. Try remote if it makes sense (the network alone,
                            // or fetchObject would come back here)...
                            fetchObject(classToGet, id, completion, CacheType.ONLY_USE_NETWORK);
                        } else {
                            // ...else give up.
                            // if we unsuccessfully retrieved the file(s)
                            completion.callback(null,
                                    PelnoTecStatus.ERROR_CACHE_LOAD);
                        }
                    }
                }
            };
            InternalStorageTask.getObjectById(classToGet, id,
                    internalResponse);
        } else
            // no ID supplied
            throw new IllegalArgumentException(
            "No valid id was supplied.");
    }

    public static void fetchCount(Class mobClass, final FetchCountCompletionBlock completion) {
        // make sure this class extends PelnoTecObj
        if (!(PelnoTecObject.class.isAssignableFrom(mobClass))) {
            throw new IllegalArgumentException("Supplied class does not extend PelnoTecObject.");
        }
        if (completion == null) {
            throw new IllegalArgumentException("Completion block cannot be null!");
        }

        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
            @Override
            public void callback(int httpResponseCode, String result) {
                // no internet
                if (httpResponseCode == Networking.RESULT_NO_NETWORK || result == null) {
                    completion.callback(-1, PelnoTecStatus.ERROR_NO_NETWORK);
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(result);
                    PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
                    if (status.getCode() == PelnoTecStatus.STATUS_OKAY) {
                        // On success the count is the integer under "object". Every failure is
                        // reported as -1.
                        completion.callback(obj.getInt("object"), status);
                    } else {
                        completion.callback(-1, status);
                    }
                } catch (JSONException e) {
                    // A body that does not parse as a JSON object is reported as a count of -1
                    // with ERROR_OBJ.
                    e.printStackTrace();
                    completion.callback(-1, PelnoTecStatus.ERROR_OBJ);
                }

            }
        };
        // The table name is part of the URL path, not a parameter. This is a GET with no body.
        String url = Constants.OBJECT_MANAGER_BASE + Constants.OBJECT_GET_COUNT + "/" + getTableName(mobClass);
        Networking.makeAPICall(internalCallback, Networking.RequestType.GET, url, null);

    }

    /**
     * Allows the developer to manually set the table to query from. If this is set, it overrides the default table settings.
     * 
     * @param key The name of the table
     */
    public static void setTableReference(String key) {
        // The override is static and shared by every PelnoTecObject subclass. All fetches, creates,
        // updates and deletes use this table until it is set back to null.
        mTableName = key;
    }

    private static String mTableName = null;

    /**
     * Example: class Foo without the annotation maps to table "Foo"; annotated with value "items"
     * it maps to "items". isAnnotationPresent sees only annotations retained at runtime.
     *
     * Used by our classes to find what table they should query from. Can be
     * overridden by the developer.
     * 
     * @return what table name to query from
     */
    static String getTableName(Class classToCreate) {
        // check if we've overridden it
        if (mTableName != null) {
            return mTableName;
        } else {
            String name = classToCreate.getSimpleName();

            // Precedence is setTableReference, then the PelnoTecTableName annotation, then the
            // simple class name. For example, a class Person with no annotation uses the table
            // "Person".
            if (classToCreate.isAnnotationPresent(PelnoTecTableName.class)) {
                // use the table name given by the annotation
                Annotation annotation = classToCreate
                .getAnnotation(PelnoTecTableName.class);
                PelnoTecTableName annotationObj = (PelnoTecTableName) annotation;
                name = annotationObj.value();
            }

            return name;
        }
    }

    /**
     * Generates a temporary ID for the object.
     * 
     * @return A new, unique ID
     */
    private static String generateId() {
        // A random UUID string, used only as a provisional local key.
        // UUID strings have four dashes (8-4-4-4-12 hex digits). isFromCloud and saveEventually
        // use the dash to tell these temporary IDs from cloud IDs.
        return UUID.randomUUID().toString();
    }

    /**
     * Saves all pending objects to the cloud.
     */
    static void savePendingObjects() {
        InternalStorageTask.savePendingItems();
    }
}
