package com.pelnotec.android;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance runs one local-storage operation on a background thread and reports back in
 * onPostExecute. An AsyncTask can only be executed once, so every static helper builds a new
 * instance.
 */
class InternalStorageTask extends
        AsyncTask<Void, Void, JSONObject> {

    /**
     * A null result marks failure. The status is then the ERROR_CACHE_* value chosen from
     * mAccessType.
     */
    interface StorageResponse {

        /**
         * Callback for internal storage operations
         *
         * @param result result of the operation; will be null if the operation
         *               failed
         */
        public void callback(JSONObject result, PelnoTecStatus pelnoTecStatus);
    }

    /**
     * The caller-facing helpers create only GET, SAVE, QUERY and DELETE tasks. SAVE_PENDING and
     * CHANGE_ID come from the private constructors.
     */
    enum StorageAccessType {
        GET, SAVE, QUERY, DELETE, SAVE_PENDING, CHANGE_ID
    }

    List<PelnoTecObject> mObjectsToSave;

    StorageAccessType mAccessType;

    StorageResponse mResponse;

    Class mClass;

    /**
     * mId is used by GET and DELETE. mOldId, mNewId and mTableName are set only for CHANGE_ID.
     */
    String mId;
    String mOldId;
    String mNewId;
    String mTableName;

    PelnoTecQuery mQuery;

    /**
     * Used for saving items that have been saved locally but are pending
     * synchronization with the server
     */
    private InternalStorageTask() {
        mAccessType = StorageAccessType.SAVE_PENDING;
    }

    /**
     * Used for changing the object ID
     */
    private InternalStorageTask(String tableName, String oldId, String newId){
        this.mOldId = oldId;
        this.mNewId = newId;
        this.mTableName = tableName;
        mAccessType = StorageAccessType.CHANGE_ID;
    }

    /**
     * Used for deleting and fetching single items
     *
     * @param classGet
     * @param id
     * @param response
     * @param type
     */
    private InternalStorageTask(final Class classGet, final String id,
                                final StorageResponse response, final StorageAccessType type) {
        mId = id;
        mClass = classGet;
        mResponse = response;
        mAccessType = type;
    }

    /**
     * Used for saving data to local table
     *
     * @param objs
     * @param response
     */
    private InternalStorageTask(final List<PelnoTecObject> objs,
                                final StorageResponse response) {
        mAccessType = StorageAccessType.SAVE;
        mObjectsToSave = objs;
        mResponse = response;
    }

    /**
     * Used for querying the table
     * @param classCreate
     * @param query
     * @param response
     */
    private InternalStorageTask(final Class classCreate, final PelnoTecQuery query,
                                final StorageResponse response) {
        mClass = classCreate;
        mQuery = query;
        mResponse = response;
        mAccessType = StorageAccessType.QUERY;
    }

    @Override
    protected JSONObject doInBackground(final Void... params) {
        Gson gson = PelnoTec.getGson();

        try {
            JSONObject obj = new JSONObject();

            // Each branch opens the shared data source itself. obj stays empty for SAVE and
            // DELETE, while GET and QUERY put their rows under "result".
            switch (mAccessType) {
                case CHANGE_ID:
                    PelnoTecDataSource.getInstance().open();
                    // The row must be read before the delete, because the delete removes the only
                    // stored copy.
                    JSONObject oldObj =  PelnoTecDataSource.getInstance().queryById(mTableName, mOldId);
                    PelnoTecDataSource.getInstance().delete(mTableName, mOldId);
                    oldObj.put(Constants.OBJ_COLUMN_ID, mNewId);
                    PelnoTecDataSource.getInstance().insert(mTableName, oldObj);
                    break;
                case SAVE_PENDING:
                    PelnoTecDataSource.getInstance().open();
                    ArrayList<PelnoTecDataSource.SaveLaterInfo> saveItems = PelnoTecDataSource.getInstance().getPendingItems();
                    // The pending list is cleared right after it is read and before any request is
                    // sent. An item whose upload then fails is not queued again.
                    PelnoTecDataSource.getInstance().clearPendingItems();
                    // TODO respect batch save API
                    // TODO consider smaller API chunks
                    for(final PelnoTecDataSource.SaveLaterInfo sli : saveItems) {
                        JSONObject saveJson = new JSONObject();
                        try {
                            saveJson.put("table", sli.tableName);
                            JSONObject result = PelnoTecDataSource.getInstance().queryById(PelnoTecObject.getTableName(mClass), mId);
                            // The local _id is dropped so the server assigns its own. A successful
                            // response hands that id to changeId.
                            result.remove("_id");
                            saveJson.put("data", result);

                            // create the callback
                            Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
                                @Override
                                public void callback(int httpResponseCode, String result) {
                                    // Only HTTP 200 with status code 1000 counts as a created
                                    // object. Any other response leaves the local id unchanged,
                                    // and parse errors are only logged.
                                    if(httpResponseCode == 200) {
                                        try {
                                            JSONObject obj = new JSONObject(result);
                                            // Parse the pelnoTecStatus response
                                            PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);

                                            if(status.getCode() == 1000){
                                                JSONObject retObj = obj.getJSONObject("object");
                                                // Check if we need to change the _id
                                                String newId = retObj.getString(Constants.OBJ_COLUMN_ID);
                                                changeId(sli.id, newId);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            };

                            // Save this background
                            String url = Constants.OBJECT_MANAGER_BASE + Constants.OBJECT_CREATE;
                            // Each pending item is sent as its own PUT to object/create with the
                            // body {"table": ..., "data": ...}. Its callback runs whenever the
                            // response arrives, independent of the close() below.
                            Networking.makeAPICall(internalCallback, Networking.RequestType.PUT, url, saveJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    PelnoTecDataSource.getInstance().close();
                    break;
                case SAVE:
                    PelnoTecDataSource.getInstance().open();
                    // Save objects
                    for (PelnoTecObject object : mObjectsToSave) {
                        PelnoTecDataSource.getInstance().insert(
                                PelnoTecObject.getTableName(object.getClass()),
                                new JSONObject(gson.toJson(object)));
                    }
                    PelnoTecDataSource.getInstance().close();
                    break;

                case DELETE:
                    PelnoTecDataSource.getInstance().open();

                    PelnoTecDataSource.getInstance().delete(PelnoTecObject.getTableName(mClass), mId);

                    PelnoTecDataSource.getInstance().close();
                    break;

                case GET:
                    PelnoTecDataSource.getInstance().open();
                    JSONObject result = PelnoTecDataSource
                            .getInstance()
                            .queryById(PelnoTecObject.getTableName(mClass), mId);

                    // GET yields {"result": row} and QUERY yields {"result": [rows]}.
                    obj.put("result", result);
                    PelnoTecDataSource.getInstance().close();
                    break;

                case QUERY:
                    PelnoTecDataSource.getInstance().open();
                    JSONArray results = PelnoTecDataSource
                            .getInstance()
                            .query(PelnoTecObject.getTableName(mClass), mQuery);
                    obj.put("result", results);
                    PelnoTecDataSource.getInstance().close();
                    break;
            }

            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(final JSONObject obj) {
        // SAVE and DELETE get their own error status. Every other type, GET and QUERY included,
        // gets ERROR_CACHE_LOAD.
        if (obj == null) {

            switch(mAccessType){
                case SAVE:
                    mResponse.callback(obj, PelnoTecStatus.ERROR_CACHE_SAVE);
                    break;
                case DELETE:
                    mResponse.callback(obj, PelnoTecStatus.ERROR_CACHE_DELETE);
                    break;
                default:
                    mResponse.callback(obj, PelnoTecStatus.ERROR_CACHE_LOAD);
                    break;
            }
            return;
        }

        switch(mAccessType){
            case SAVE:
                mResponse.callback(obj, PelnoTecStatus.SUCCESS_CACHE_SAVE);
                break;
            case DELETE:
                mResponse.callback(obj, PelnoTecStatus.SUCCESS_CACHE_DELETE);
                break;
            default:
                mResponse.callback(obj, PelnoTecStatus.SUCCESS_CACHE_LOAD);
                break;
        }
    }

    public static void changeId(String oldId, String newId){

    }

    /**
     * Saves the provided objects to internally
     * @param objects list of objects to save
     * @param response async callback
     */
    public static void saveObjects(final List<PelnoTecObject> objects,
                                   final StorageResponse response) {

        // Null arguments throw synchronously on the caller's thread. An empty list is accepted and
        // still reports SUCCESS_CACHE_SAVE.
        if (objects == null || response == null) {
            throw new IllegalArgumentException("Parameters cannot be null!");
        }

        InternalStorageTask task = new InternalStorageTask(objects, response);
        task.execute((Void) null);
    }

    /**
     * Get object with the specified id from internal storage
     * @param classToGet
     * @param id
     * @param response
     */
    public static void getObjectById(Class classToGet, String id,
                                     StorageResponse response) {
        // An empty id is rejected just like a null one.
        if (classToGet == null || id == null || id.isEmpty()
                || response == null) {
            throw new IllegalArgumentException("Parameters cannot be null!");
        }

        InternalStorageTask task = new InternalStorageTask(classToGet, id,
                response, StorageAccessType.GET);
        task.execute((Void) null);
    }

    /**
     * Delete an object from internal storage
     * @param classToGet
     * @param id
     * @param response
     */
    public static void deleteObject(Class classToGet, String id,
                                    StorageResponse response) {
        if (classToGet == null || id == null || id.isEmpty()
                || response == null) {
            throw new IllegalArgumentException("Parameters cannot be null!");
        }

        InternalStorageTask task = new InternalStorageTask(classToGet, id,
                response, StorageAccessType.DELETE);
        task.execute((Void) null);
    }

    /**
     * Queries object data from the interna storage
     * @param classToGet
     * @param query
     * @param response
     */
    public static void queryObject(Class classToGet, PelnoTecQuery query,
                                   StorageResponse response) {
        if (classToGet == null || query == null || response == null) {
            throw new IllegalArgumentException("Parameters cannot be null!");
        }

        InternalStorageTask task = new InternalStorageTask(classToGet, query,
                response);
        task.execute((Void) null);
    }

    /**
     * Saves any objects that are pending to the server; checks if updated ID was
     * received and changes it
     */
    public static void savePendingItems(){
        // run 1 thread to prevent conflicts
        InternalStorageTask task = new InternalStorageTask();
        task.execute((Void) null);
    }
}
