package com.pelnotec.android;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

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
 */
public class PelnoTecObject {
    // Constants-type stuff
    private static final transient String TAG = "PelnoTecObject";
    // Member variables
    private String _id = "";    // Make sure this one is identical to the column key in your table!
    /**
     * Transient, so Gson neither sends nor reads it. It stays false until a network fetch or a
     * create that re-keys a local copy sets it.
     */
    private transient boolean mIsFromCloud = false;

    /**
     * Protected so only subclasses are instantiated; Gson builds instances of the class passed to
     * the fetch methods.
     */
    protected PelnoTecObject() {

    }

    /**
     * Gets the unique identifier of this PelnoTecObject.
     * Will return null if the PelnoTecObject has not been saved to the cloud.
     *
     * @return a string id or null
     */
    public String getId() {
        // Local-only objects may hold a generated UUID in _id. It is hidden here so callers see an
        // id only for objects known to the server.
        if (!mIsFromCloud) {
            return null;
        } else {
            return _id;
        }
    }

    /**
     * Gets all PelnoTecObjects of the specified kind and PelnoTecQuery (optional).
     *
     * @param classToCreate the class of the PelnoTecObject you want to receive
     * @param query optional PelnoTecQuery to apply custom parameters to the request.
     *              Can specify search criteria and order or use for dataQueries.
     * @param completion FetchMultipleCompletionBlock. Will contain a null array on error.
     */
    public static void fetchAll(Class classToCreate, PelnoTecQuery query,
                                final FetchMultipleCompletionBlock completion) {
        // A null cache mode skips every local-storage branch and uses the makeAPICall overload
        // without a cache type.
        fetchAll(classToCreate, query, completion, null);
    }

    /**
     * Gets all PelnoTecObjects of the specified kind and PelnoTecQuery (optional),
     * specifying a caching mode for both local and remote results.
     *
     * @param classToCreate the class of the PelnoTecObject you want to receive
     * @param query optional PelnoTecQuery to apply custom parameters to the request.
     *              Can specify search criteria and order or use for dataQueries.
     * @param completion FetchMultipleCompletionBlock. Will contain a null array on error.
     */
    public static void fetchAll(final Class classToCreate, final PelnoTecQuery query,
                                final FetchMultipleCompletionBlock completion, Networking.CacheType cache) {
        // Every outcome, errors included, is delivered through completion, so a null block is
        // rejected immediately.
        if (completion == null)
            throw new IllegalArgumentException("FetchCompletionBlock cannot be null.");

        // Checked up front because getArrayFromJSON casts both the created array and each Gson
        // result to PelnoTecObject.
        if (!PelnoTecObject.class.isAssignableFrom(classToCreate))
            throw new IllegalArgumentException("Supplied class does not extend PelnoTecObject.");

        // FROM_CACHE_THEN_NETWORK runs the local fetch and then falls through to the network
        // request. Completion can therefore run twice: first with cached results, then with fresh
        // ones.
        if (cache == Networking.CacheType.FROM_CACHE_THEN_NETWORK) {
            fetchAllFromLocal(classToCreate, query, completion, cache);
        } else if (cache == Networking.CacheType.ONLY_USE_CACHE
                || cache == Networking.CacheType.TRY_CACHE_ELSE_NETWORK) {
            // Cache-first modes return here, and this call makes no network request.
            // TRY_CACHE_ELSE_NETWORK reaches the network only through fetchAllFromLocal's
            // fallback.
            fetchAllFromLocal(classToCreate, query, completion, cache);
            return;
        }

        final Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
            @Override
            public void callback(int httpResponseCode, String result) {
                // A 9001 code, a null or empty body, or the literal text "null" are all treated as
                // no network.
                if (httpResponseCode == 9001 || result == null || result.isEmpty()
                        || result.equals("null")) {
                    // No network. Try cache if it makes sense...
                    if (cache == Networking.CacheType.TRY_NETWORK_ELSE_CACHE) {
                        fetchAllFromLocal(classToCreate, query, completion, cache);
                    } else {
                        // ...else give up.
                        if (completion != null)
                            completion.callback(null, PelnoTecStatus.ERROR_NO_NETWORK);
                    }
                } else if (httpResponseCode == -1) {
                    // A -1 code is reported as ERROR_OBJ. Unlike fetchObject, this path never
                    // falls back to the cache.
                    if (completion != null)
                        completion.callback(null, PelnoTecStatus.ERROR_OBJ);
                } else {
                    try {
                        JSONObject obj = new JSONObject(result);
                        PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
                        // 1000 is the only status code treated as success. Any other code either
                        // falls back to the cache or is handed to completion as is.
                        if (status.getCode() == 1000) {
                            JSONArray array = obj.getJSONArray("object");
                            PelnoTecObject[] objArray = getArrayFromJSON(classToCreate, array);
                            for (PelnoTecObject mobObj : objArray) {
                                // The flag is transient, so Gson never sets it. It is set after
                                // parsing so that update and delete accept these objects and getId
                                // returns their id.
                                mobObj.mIsFromCloud = true;
                            }

                            // The save uses a no-op callback, so a failed cache write never
                            // changes what completion receives.
                            if (cache != Networking.CacheType.NO_CACHING) {
                                // Save result locally
                                InternalStorageTask.saveObjects(Arrays.asList(objArray),
                                        new InternalStorageTask.StorageResponse() {
                                            @Override
                                            public void callback(JSONObject obj, PelnoTecStatus status) {
                                            }
                                        });
                            }

                            if (completion != null) {
                                completion.callback(objArray, status);
                            }
                        } else if (cache == Networking.CacheType.TRY_NETWORK_ELSE_CACHE) {
                            fetchAllFromLocal(classToCreate, query, completion, cache);
                        } else {
                            // PelnoTec service reported an error
                            if (completion != null)
                                completion.callback(null, status);
                        }
                    } catch (Exception e) {
                        // Catches Exception rather than only JSONException because
                        // getArrayFromJSON can also throw Gson's JsonSyntaxException.
                        e.printStackTrace();
                        if (cache == Networking.CacheType.TRY_NETWORK_ELSE_CACHE) {
                            fetchAllFromLocal(classToCreate, query, completion, cache);
                        } else {
                            if (completion != null) {
                                // An unparseable response is reported with status code 0 and "No
                                // results." rather than a predefined status.
                                completion.callback(null, new PelnoTecStatus(0, "No results."));
                            }
                        }
                    }
                }
            }
        };

        JSONObject params = new JSONObject();
        try {
            String tableName = getTableName(classToCreate);
            Gson gson = PelnoTec.getGson();
            // Sort orders go through Gson to JSON text and are re-parsed, so they can be nested
            // inside the org.json params object.
            JSONArray sortOrder = (query == null) ? null : new JSONArray(gson.toJson(query.getSortOrders()));
            params.put("table", tableName);
            // Without a query the request asks for the first page: skip 0 and limit 100.
            params.put("skip", (query == null) ? 0 : query.getSkip());
            params.put("limit", (query == null) ? 100 : query.getLimit());
            // With org.json, putting a null value removes the key. So "order", "data" and
            // "criteria" are left out of the request rather than sent as null.
            params.put("order", sortOrder);
            params.put("data", (String)null);
            params.put("criteria", (query == null) ? null : query.getQueryJSON());
        } catch (JSONException e) {
            // This shouldn't happen
            e.printStackTrace();
            // Returns after reporting, so no request goes out with incomplete params.
            completion.callback(null, PelnoTecStatus.ERROR_OBJ);
            return;
        }

        String url = "https://api.objectstore.example/objectmanager/api/object/getAll";

        // The cache mode is passed to the networking layer only when one is set.
        if (cache != null) {
            Networking.makeAPICall(internalCallback, Networking.RequestType.POST, url, params, cache);
        } else {
            Networking.makeAPICall(internalCallback, Networking.RequestType.POST, url, params);
        }
    }

    private static PelnoTecObject[] getArrayFromJSON(Class classToCreate, JSONArray array)
            throws JsonSyntaxException, JSONException {
        // Array.newInstance builds an array of the subclass type, so callers may cast the result.
        // Example: classToCreate Foo with a 3-element array gives a Foo[3].
        PelnoTecObject[] objArray = (PelnoTecObject[]) Array.newInstance(classToCreate, array.length());
        Gson gson = PelnoTec.getGson();
        for (int i = 0; i < array.length(); i++) {
            // getString yields each element as JSON text for Gson. An empty array gives a
            // zero-length result.
            objArray[i] = (PelnoTecObject) gson.fromJson(array.getString(i), classToCreate);
        }
        return objArray;
    }

    public static void fetchAllFromLocal(final Class classToGet, final PelnoTecQuery query,
            final FetchMultipleCompletionBlock completion) {
        // Reads local storage only, because ONLY_USE_CACHE never falls back to the network.
        fetchAllFromLocal(classToGet, query, completion, Networking.CacheType.ONLY_USE_CACHE);
    }

    /**
     * The cache mode only decides whether an empty or unreadable local result falls back to
     * fetchAll.
     */
    private static void fetchAllFromLocal(final Class classToGet, final PelnoTecQuery query,
            final FetchMultipleCompletionBlock completion, final Networking.CacheType cache) {
        if (completion == null)
            throw new IllegalArgumentException("FetchMultipleCompletionBlock cannot be null.");
        if (!PelnoTecObject.class.isAssignableFrom(classToGet))
            throw new IllegalArgumentException("Supplied class does not extend PelnoTecObject.");

        InternalStorageTask.StorageResponse internalResponse = new InternalStorageTask.StorageResponse() {
            @Override
            public void callback(JSONObject obj, PelnoTecStatus status) {
                if (status.getCode() == 1000 && obj != null) {
                    try {
                        // Local storage wraps results under "result", whereas network responses
                        // use "object". Objects read here keep mIsFromCloud false, so getId
                        // returns null for them.
                        JSONArray array = obj.getJSONArray("result");
                        PelnoTecObject[] objs = getArrayFromJSON(classToGet, array);
                        completion.callback(objs, status);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (cache == Networking.CacheType.TRY_CACHE_ELSE_NETWORK) {
                            fetchAll(classToGet, query, completion, cache);
                        } else {
                            completion.callback(null, PelnoTecStatus.ERROR_CACHE_LOAD);
                        }
                    }
                } else {
                    // No cache results.  Try remote if it makes sense...
                    if (cache == Networking.CacheType.TRY_CACHE_ELSE_NETWORK) {
                        fetchAll(classToGet, query, completion, cache);
                    } else {
                        // ...else give up.
                        completion.callback(null, PelnoTecStatus.ERROR_CACHE_LOAD);
                    }
                }
            }
        };

        // Results arrive through internalResponse rather than a return value.
        InternalStorageTask.queryObject(classToGet, query, internalResponse);
    }

    /**
     * Saves the object to the cloud.
     */
    public void create() {
        create(null);
    }

    /**
     * Saves the object to the cloud and calls the specified callback on completion.
     *
     * @param completion BasicCompletionBlock
     */
    public void create(final BasicCompletionBlock completion) {
        JSONObject params = new JSONObject();
        try {
            params.put("table", getTableName(getClass()));
            Gson gson = PelnoTec.getGson();
            String data = gson.toJson(this);
            JSONObject dataObj = new JSONObject(data);
            // The server assigns ids on create, so any provisional UUID stays on this object only
            // until the response replaces it.
            dataObj.remove("_id");   // Don't send the _id to the server on a create.
            params.put("data", dataObj);
        } catch (JSONException e) {
            // This shouldn't happen
            e.printStackTrace();
            if (completion != null)
                completion.callback(PelnoTecStatus.ERROR_OBJ);
        }

        final Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
            @Override
            public void callback(int httpResponseCode, String result) {
                if (httpResponseCode == 9001 || result == null || result.isEmpty()
                        || result.equals("null")) {
                    // No network. Give up. Caching calls should be done directly to $local methods.
                    if (completion != null)
                        completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                } else if (httpResponseCode == -1) {
                    if (completion != null)
                        completion.callback(PelnoTecStatus.ERROR_OBJ);
                } else {
                    try {
                        JSONObject obj = new JSONObject(result);
                        PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);

                        if (status.getCode() == 1000) {
                            JSONObject retObj = obj.getJSONObject("object");
                            // Keeps the previous id so the cached copy can be re-keyed from its
                            // provisional UUID to the server id.
                            String oldId = _id; // For cache objects
                            _id = retObj.getString("_id");

                            // Only objects that already had a local id have their cache entry
                            // renamed and are marked as cloud objects. An object created with the
                            // default empty _id keeps mIsFromCloud false.
                            if (!mIsFromCloud) {
                                // Update our local cache to match the _id of the remote copy
                                if (oldId != null && !oldId.isEmpty()) {
                                    InternalStorageTask.changeId(oldId, PelnoTecObject.this._id);
                                    mIsFromCloud = true;
                                }
                            }
                        }

                        if (completion != null)
                            completion.callback(status);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (completion != null)
                            completion.callback(PelnoTecStatus.ERROR_OBJ);
                    }
                }
            }
        };

        String url = "https://api.objectstore.example/objectmanager/api/object/create";
        Networking.makeAPICall(internalCallback, Networking.RequestType.PUT, url, params);
    }

    public void saveLocal(final BasicCompletionBlock completion) {
        // The public entry always passes saveEventually as false.
        saveLocal(completion, false);
    }

    /**
     * Saves the object to local storage.
     *
     * @param completion BasicCompletionBlock
     */
    private void saveLocal(final BasicCompletionBlock completion, final boolean saveEventually) {
        // Objects without an id get a random UUID, so they can be keyed in local storage before a
        // server id exists.
        if (_id == null || _id.isEmpty()) {
            _id = generateId();
        }

        // Wrapped in a list because saveObjects takes a batch.
        ArrayList<PelnoTecObject> objs = new ArrayList<PelnoTecObject>();
        objs.add(this);
        InternalStorageTask.StorageResponse internalResponse = new InternalStorageTask.StorageResponse() {
            @Override
            public void callback(JSONObject obj, PelnoTecStatus status) {
                if (completion != null)
                    completion.callback(status);
            }
        };
        InternalStorageTask.saveObjects(objs, internalResponse);
    }

    /**
     * Updates this object in the cloud.
     */
    public void update() {
        update(null);
    }

    /**
     * Updates this object in the cloud and calls the specified callback on completion.
     *
     * @param completion BasicCompletionBlock
     */
    public void update(final BasicCompletionBlock completion) {
        // update needs a server-side object. Objects holding only a provisional UUID are rejected
        // because mIsFromCloud is still false.
        if (_id == null || _id.isEmpty() || !mIsFromCloud) {
            if (completion != null)
                completion.callback(PelnoTecStatus.ERROR_OBJ_NOT_EXIST);
            return;
        }

        JSONObject params = new JSONObject();
        try {
            // The id travels as "objectId" and is stripped from data, so the payload cannot change
            // the stored key.
            params.put("objectId", _id);
            Gson gson = PelnoTec.getGson();
            String data = gson.toJson(this);
            JSONObject dataObj = new JSONObject(data);
            dataObj.remove("_id");   // Don't send the _id to the server on an update.
            params.put("data", dataObj);
            params.put("table", getTableName(getClass()));
        } catch (JSONException e) {
            // This shouldn't happen
            e.printStackTrace();
            if (completion != null)
                completion.callback(PelnoTecStatus.ERROR_OBJ);
        }

        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
            @Override
            public void callback(int httpResponseCode, String result) {
                // Unlike create and delete, a -1 code has no separate branch here and goes on to
                // parsing.
                if (httpResponseCode == 9001 || result == null || result.isEmpty()
                        || result.equals("null")) {
                    // No network. Give up. Caching calls should be done directly to $local methods.
                    if (completion != null)
                        completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                } else {
                    try {
                        JSONObject obj = new JSONObject(result);
                        PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);

                        if (completion != null)
                            completion.callback(status);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (completion != null)
                            completion.callback(PelnoTecStatus.ERROR_OBJ);
                    }
                }
            }
        };

        String url = "https://api.objectstore.example/objectmanager/api/object/update";
        Networking.makeAPICall(internalCallback, Networking.RequestType.PUT, url, params);
    }

    /**
     * Deletes this object from the cloud.
     */
    public void delete() {
        delete(null);
    }

    /**
     * Deletes this object from the cloud and calls the specified callback on completion.
     * The in-memory object will be valid but should not be used.
     * @param completion BasicCompletionBlock
     */
    public void delete(final BasicCompletionBlock completion) {
        // Same rule as update: only objects known to the server can be deleted remotely.
        if (_id == null || _id.isEmpty() || !mIsFromCloud) {
            if (completion != null)
                completion.callback(PelnoTecStatus.ERROR_OBJ_NOT_EXIST);
            return;
        }

        JSONObject params = new JSONObject();
        try {
            // delete sends the id as "id", whereas update uses "objectId".
            params.put("id", _id);
            params.put("table", getTableName(getClass()));
        } catch (JSONException e) {
            // This shouldn't happen
            e.printStackTrace();
            if (completion != null)
                completion.callback(PelnoTecStatus.ERROR_OBJ);
        }

        final Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
            @Override
            public void callback(int httpResponseCode, String result) {
                if (httpResponseCode == 9001 || result == null || result.isEmpty()
                        || result.equals("null")) {
                    // No network. Give up. Caching calls should be done directly to $local methods.
                    if (completion != null)
                        completion.callback(PelnoTecStatus.ERROR_NO_NETWORK);
                } else if (httpResponseCode == -1) {
                        if (completion != null)
                            completion.callback(PelnoTecStatus.ERROR_OBJ);
                } else {
                    try {
                        JSONObject obj = new JSONObject(result);
                        PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);

                        if (completion != null)
                            completion.callback(status);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (completion != null)
                            completion.callback(PelnoTecStatus.ERROR_OBJ);
                    }
                }
            }
        };

        String url = "https://api.objectstore.example/objectmanager/api/object/delete";
        Networking.makeAPICall(internalCallback, Networking.RequestType.POST, url, params);
    }

    public void deleteLocal(final BasicCompletionBlock completion) {
        // Uses the raw _id, so a provisional UUID works here even though getId would return null
        // for it.
        deleteLocal(getClass(), _id, completion);
    }

    /**
     * Bad arguments are thrown rather than reported. Completion must be non-null because the
     * callback calls it unconditionally.
     */
    public static void deleteLocal(Class classToDel, String id, final BasicCompletionBlock completion) {
        if (!PelnoTecObject.class.isAssignableFrom(classToDel))
            throw new IllegalArgumentException("Supplied class does not extend PelnoTecObject.");
        if (id == null || id.isEmpty())
            throw new IllegalArgumentException("No valid id was supplied.");

        InternalStorageTask.StorageResponse internalResponse = new InternalStorageTask.StorageResponse() {
            @Override
            public void callback(JSONObject obj, PelnoTecStatus status) {
                completion.callback(status);
            }
        };

        InternalStorageTask.deleteObject(classToDel, id, internalResponse);
    }

    /**
     * Downloads a single object with the specified id.
     *
     * @param classToGet class type you expect the object to be
     * @param id unique _id of the object you want to download.
     * @param completion FetchSingleCompletionBlock
     */
    public static void fetchObject(final Class classToGet, final String id,
                                   final FetchSingleCompletionBlock completion) {
        fetchObject(classToGet, id, completion, null);
    }

    /**
     * Downloads a single object with the specified id and caching constraint.
     *
     * @param classToGet class type you expect the object to be
     * @param id unique _id of the object you want to download.
     * @param completion FetchSingleCompletionBlock
     * @param cache CacheType caching constraint. Can set local and/or remote fetch priority.
     */
    public static void fetchObject(final Class classToGet, final String id,
            final FetchSingleCompletionBlock completion, final Networking.CacheType cache) {
        if (completion == null) {
            throw new IllegalArgumentException("Completion block cannot be null!");
        }
        // A missing id is reported through completion, unlike fetchFromLocal, which throws.
        if (id == null || id.isEmpty()) {
            completion.callback(null, PelnoTecStatus.ERROR_OBJ_NOT_EXIST);
            return;
        }

        // Same cache flow as fetchAll: FROM_CACHE_THEN_NETWORK may call completion twice.
        if (cache == Networking.CacheType.FROM_CACHE_THEN_NETWORK) {
            fetchFromLocal(classToGet, id, completion, cache);
        } else if (cache == Networking.CacheType.ONLY_USE_CACHE
                || cache == Networking.CacheType.TRY_CACHE_ELSE_NETWORK) {
            fetchFromLocal(classToGet, id, completion, cache);
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("id", id);
            params.put("table", getTableName(classToGet));
        } catch (JSONException e) {
            // This shouldn't happen
            e.printStackTrace();
            completion.callback(null, PelnoTecStatus.ERROR_OBJ);
        }

        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
            public void callback(int httpResponseCode, String result) {
                if (httpResponseCode == 9001 || result == null || result.isEmpty()
                        || result.equals("null")) {
                    if (cache == Networking.CacheType.TRY_NETWORK_ELSE_CACHE) {
                        // No network. Try the cache if it makes sense...
                        fetchFromLocal(classToGet, id, completion, cache);
                    } else  {
                        // ...else, give up.
                        completion.callback(null, PelnoTecStatus.ERROR_NO_NETWORK);
                    }
                } else if (httpResponseCode == -1) {
                    // With TRY_NETWORK_ELSE_CACHE a failed request also falls back to the cache.
                    // In fetchAll it does not.
                    if (cache == Networking.CacheType.TRY_NETWORK_ELSE_CACHE) {
                        // Request failed. Try the cache if it makes sense...
                        fetchFromLocal(classToGet, id, completion, cache);
                    } else  {
                        // ...else, give up.
                        completion.callback(null, PelnoTecStatus.ERROR_OBJ);
                    }
                } else {
                    try {
                        JSONObject obj = new JSONObject(result);
                        PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
                        if (status.getCode() == 1000) {
                            Gson gson = PelnoTec.getGson();
                            PelnoTecObject retObj = (PelnoTecObject) gson.fromJson(obj.getJSONObject("object").toString(),
                                    classToGet);
                            // Set after parsing because Gson never fills the transient flag.
                            retObj.mIsFromCloud = true;

                            if (cache != Networking.CacheType.NO_CACHING) {
                                // Save result locally
                                List<PelnoTecObject> list = new ArrayList<PelnoTecObject>();
                                list.add(retObj);
                                InternalStorageTask.saveObjects(list, new InternalStorageTask.StorageResponse() {
                                    @Override
                                    public void callback(JSONObject obj, PelnoTecStatus status) {
                                    }
                                });
                            }
                            completion.callback(retObj, status);
                        } else if (cache == Networking.CacheType.TRY_NETWORK_ELSE_CACHE) {
                            // Try the cache if it makes sense
                            fetchFromLocal(classToGet, id, completion, cache);
                        } else {
                            // ...else give up with an error
                            completion.callback(null, status);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (cache == Networking.CacheType.TRY_NETWORK_ELSE_CACHE) {
                            // Couldn't parse a response from the server.  Try the cache...
                            fetchFromLocal(classToGet, id, completion, cache);
                        } else {
                            // ...else give up with an error
                            completion.callback(null, PelnoTecStatus.ERROR_OBJ);
                        }
                    }
                }
            }
        };

        String url = "https://api.objectstore.example/objectmanager/api/object/get";

        if (cache != null) {
            Networking.makeAPICall(internalCallback, Networking.RequestType.POST, url, params, cache);
        } else {
            Networking.makeAPICall(internalCallback, Networking.RequestType.POST, url, params);
        }
    }

    /**
     * Downloads a single object from local cache.
     *
     * @param classToGet class type you expect the object to be
     * @param id unique _id of the object you want to download
     * @param completion FetchSingleCompletionBlock
     */
    public static void fetchFromLocal(final Class classToGet, final String id,
                                      final FetchSingleCompletionBlock completion) {
        fetchFromLocal(classToGet, id, completion, Networking.CacheType.ONLY_USE_CACHE);
    }

    private static void fetchFromLocal(final Class classToGet, final String id,
            final FetchSingleCompletionBlock completion, final Networking.CacheType cache) {
        // Throws on an empty id. fetchObject screens these out before calling here.
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("No valid id was supplied.");
        }

        InternalStorageTask.StorageResponse internalResponse = new InternalStorageTask.StorageResponse() {
            @Override
            public void callback(JSONObject obj, PelnoTecStatus status) {
                if (status.getCode() == 1000 && obj != null) {
                    try {
                        Gson gson = PelnoTec.getGson();
                        PelnoTecObject retObj = (PelnoTecObject) gson.fromJson(obj.getJSONObject("result").toString(),
                                classToGet);
                        completion.callback(retObj, status);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (cache == Networking.CacheType.TRY_CACHE_ELSE_NETWORK) {
                            fetchObject(classToGet, id, completion, cache);
                        } else {
                            completion.callback(null, PelnoTecStatus.ERROR_CACHE_LOAD);
                        }
                    }
                } else {
                    // No cache results.  Try remote if it makes sense...
                    if (cache == Networking.CacheType.TRY_CACHE_ELSE_NETWORK) {
                        fetchObject(classToGet, id, completion, cache);
                    } else {
                        // ...else give up.
                        completion.callback(null, PelnoTecStatus.ERROR_CACHE_LOAD);
                    }
                }
            }
        };

        InternalStorageTask.getObjectById(classToGet, id, internalResponse);
    }

    /**
     * Example: class Foo without the annotation maps to table "Foo"; annotated with value "items"
     * it maps to "items". isAnnotationPresent sees only annotations retained at runtime.
     */
    static String getTableName(final Class classToCreate) {
        String name = classToCreate.getSimpleName();
        if (classToCreate.isAnnotationPresent(PelnoTecTableName.class)) {
            Annotation annotation = classToCreate.getAnnotation(PelnoTecTableName.class);
            PelnoTecTableName annotationObj = (PelnoTecTableName) annotation;
            name = annotationObj.value();
        }

        return name;
    }

    private static String generateId() {
        // A random UUID string, used only as a provisional local key.
        return UUID.randomUUID().toString();
    }

    static void savePendingObjects() {
        InternalStorageTask.savePendingItems();
    }
}
