package com.pelnotec.android;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for managing the internally stored data.
 * <p>
 * It also stores any pending saves made while the user is offline
 * and sends them later.
 */

/**
 * Each instance runs one local-storage operation on a background thread and reports back in
 * onPostExecute. An AsyncTask can only be executed once, so every static helper builds a new
 * instance.
 */
class InternalStorageTask extends AsyncTask<Void, Void, JSONObject> {
    
    /**
     * Selects which branch doInBackground runs. Each constructor sets it, and it also decides the
     * status that onPostExecute reports.
     */
    enum StorageAccessType {
        GET,
        SAVE,
        QUERY,
        DELETE,
        SAVE_PENDING,
        CHANGE_ID,
        ADD_PENDING
    }
    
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
        void callback(JSONObject result, PelnoTecStatus status);
    }
    
    /**
     * mId is used by GET and DELETE. mOldId, mNewId and mTableName are set only for CHANGE_ID.
     */
    String mTableName;
    String mId;
    String mOldId;
    String mNewId;
    PelnoTecQuery mQuery;
    Class mClass;
    List<PelnoTecObject> mObjectsToSave;
    StorageResponse mResponse;
    StorageAccessType mAccessType;
    /**
     * This flag starts true and is only ever ANDed with "index >= 0". One failed insert therefore
     * fails the whole task, and doInBackground returns null.
     */
    boolean mSuccess = true;
    
    /**
     * Used for saving items that have been saved locally but are pending
     * synchronization with the server
     *
     * This task has no response callback, so onPostExecute returns right after logging.
     */
    private InternalStorageTask() { mAccessType = StorageAccessType.SAVE_PENDING; } // Used for Save Later Policy
    
    /**
     * Used for changing the object ID
     *
     * There is no response callback, so success or failure of the rename is only logged.
     */
    private InternalStorageTask(String tableName, String oldId, String newId) {
        mOldId = oldId;
        mNewId = newId;
        mTableName = tableName;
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
    private InternalStorageTask(Class classGet, String id, StorageResponse response, StorageAccessType type) {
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
    private InternalStorageTask(List<PelnoTecObject> objs, StorageResponse response, StorageAccessType type) {
        mAccessType = type;
        mObjectsToSave = objs;
        mResponse = response;
    }
    
    /**
     * Used for querying the table
     * @param classCreate
     * @param query
     * @param response
     */
    private InternalStorageTask(Class classCreate, PelnoTecQuery query, StorageResponse response) {
        mClass = classCreate;
        mQuery = query;
        mResponse = response;
        mAccessType = StorageAccessType.QUERY;
    }
    
    @Override
    protected JSONObject doInBackground(Void... params) {        
        Gson gson = PelnoTec.getGson();
        try {
            // Only GET and QUERY fill this, under "result". Every other type returns an empty
            // object on success.
            JSONObject obj = new JSONObject();
            // Each branch opens the shared data source itself. obj stays empty for SAVE and
            // DELETE, while GET and QUERY put their rows under "result".
            switch(mAccessType) {
            case ADD_PENDING:
                Log.d("InternalStorageTask", "In ADD_PENDING");
                // Insert objects
                PelnoTecDataSource.getInstance().open();
                
                // Each object is written to its own table and then queued in the pending list
                // under object.getId(). Later, SAVE_PENDING looks the row up by that id.
                for (PelnoTecObject object : mObjectsToSave) {
                    long index = PelnoTecDataSource.getInstance().insert(PelnoTecObject.getTableName(object.getClass()), new JSONObject(gson.toJson(object)));
                    Log.d("InternalStorageTask", "Inserted at object table index: " + index);
                    mSuccess = index >= 0 && mSuccess;
                    // Add to pending items
                    index = PelnoTecDataSource.getInstance().insertPending(object.getId(), PelnoTecObject.getTableName(object.getClass()));
                    Log.d("InternalStorageTask", "Inserted at pending table index: " + index);
                    mSuccess = index >= 0 && mSuccess;
                }
                PelnoTecDataSource.getInstance().close();
                
                break;
            case CHANGE_ID:
                Log.d("InternalStorageTask", "In CHANGE_ID");
                PelnoTecDataSource.getInstance().open();
                // The row must be read before the delete, because the delete removes the only
                // stored copy.
                JSONObject oldObj = PelnoTecDataSource.getInstance().queryById(mTableName, mOldId);
                PelnoTecDataSource.getInstance().delete(mTableName, mOldId);
                
                oldObj.put(Constants.STRING_OBJECT_ID, mNewId);
                
                // Insert back now
                long index = PelnoTecDataSource.getInstance().insert(mTableName, oldObj);
                Log.d("InternalStorageTask", "Inserted at index: " + index);
                mSuccess = index >= 0 && mSuccess;
                // The object is in the cloud now, so it no longer waits in the pending list
                PelnoTecDataSource.getInstance().deletePending(mOldId);
                PelnoTecDataSource.getInstance().close();
                
                break;
                
            case SAVE_PENDING:
                Log.d("InternalStorageTask", "In SAVE_PENDING");
                PelnoTecDataSource.getInstance().open();
                // An item stays in the pending list until its upload succeeds: changeId then
                // re-keys its row and takes it off the list, so a failed upload is sent again on
                // the next run.
                final ArrayList<PelnoTecDataSource.SaveLaterInfo> saveItems = PelnoTecDataSource.getInstance().getPendingItems();
                
                Log.d("InternalStorageTask", "Num Save Later info items: " + saveItems.size());
                // TODO respect batch save API
                // TODO consider smaller API chunks
                // for each item, get the json object
                for (final PelnoTecDataSource.SaveLaterInfo sli : saveItems) {
                    JSONObject saveJson = new JSONObject();
                    try {
                        saveJson.put("table", sli.tableName);
                        JSONObject result = PelnoTecDataSource.getInstance().queryById(sli.tableName, sli.id);
                        // Deleted locally since it was queued: there is nothing left to send
                        if (result == null) {
                            PelnoTecDataSource.getInstance().deletePending(sli.id);
                            continue;
                        }
                        // Take out id
                        result.remove(Constants.STRING_OBJECT_ID);
                        // The local id is dropped so the server assigns its own. A successful
                        // response hands that id to changeId.
                        saveJson.put("data", result);
                        
                        // create the callback
                        Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
    
                            @Override
                            public void callback(int httpResponseCode,
                                    String result) {
                                
                                // Only HTTP 200 with status code 1000 counts as a created
                                // object. Any other response leaves the local id unchanged,
                                // and parse errors are only logged.
                                // Only a 200 carrying status code 1000 renames the local row.
                                // Otherwise the row keeps its temporary id.
                                if (httpResponseCode == Networking.RESULT_OK) {
                                    try {
                                        JSONObject obj = new JSONObject(result);
                                        // Parse the pelnoTecStatus response
                                        PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
                                        // Check if we need to change the id
                                        if (status.getCode() == PelnoTecStatus.STATUS_OKAY) {
                                            // get the new ID back
                                            JSONObject retObj = obj.getJSONObject("object");
                                            String newId = retObj.getString(Constants.STRING_OBJECT_ID);
                                            
                                            // Change the ID of the object on disk
                                            InternalStorageTask.changeId(sli.tableName, sli.id, newId);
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
                // The network callbacks may run after this close. changeId starts its own task and
                // does not rely on this open connection.
                PelnoTecDataSource.getInstance().close();
                
                break;
            case SAVE:
                Log.d("InternalStorageTask", "In SAVE");
                PelnoTecDataSource.getInstance().open();
                // Save objects
                for (PelnoTecObject object : mObjectsToSave) {
                    JSONObject jsonedObj = new JSONObject(gson.toJson(object));
                    Log.d("InternalStorageTask", "Saving json-ed object: " + jsonedObj);
                    index = PelnoTecDataSource.getInstance().insert(PelnoTecObject.getTableName(object.getClass()), jsonedObj);
                    Log.d("InternalStorageTask", "Inserted at index: " + index);
                    mSuccess = index >= 0 && mSuccess;
                }
                PelnoTecDataSource.getInstance().close();
                break;
                
            case DELETE:
                Log.d("InternalStorageTask", "In DELETE");
                PelnoTecDataSource.getInstance().open();
                PelnoTecDataSource.getInstance().delete(PelnoTecObject.getTableName(mClass), mId);
                PelnoTecDataSource.getInstance().close();
                break;
                
            case GET:
                Log.d("InternalStorageTask", "In GET");
                PelnoTecDataSource.getInstance().open();            
                JSONObject result = PelnoTecDataSource.getInstance().queryById(PelnoTecObject.getTableName(mClass), mId);
                // GET yields {"result": row} and QUERY yields {"result": [rows]}.
                obj.put("result", result);
                PelnoTecDataSource.getInstance().close();
                
                break;
            case QUERY:
                Log.d("InternalStorageTask", "In QUERY");
                PelnoTecDataSource.getInstance().open();
                JSONArray results = PelnoTecDataSource.getInstance().query(PelnoTecObject.getTableName(mClass), mQuery);
                obj.put("result", results);
                PelnoTecDataSource.getInstance().close();
                break;
            }
            
            // Returning null makes onPostExecute report the error status for this access type.
            if (mSuccess) {
                return obj;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            if (PelnoTec.mContext != null) {
                PelnoTecDataSource.getInstance().close();
            }
            return null;
        }
    }
    
    @Override
    protected void onPostExecute(JSONObject obj) {
        Log.d("InternalStorageTask", "onPostExecute result: " + obj);
        
        if (!mSuccess) {
            Log.d("InternalStorageTask", "Saving failed...");
        }
        if (mResponse == null) { return; }
        // SAVE (with ADD_PENDING, a save too) and DELETE get their own error status. Every other
        // type, GET and QUERY included, gets ERROR_CACHE_LOAD.
        if (obj == null) {
            // Only the saves and DELETE have their own statuses. GET and QUERY get the cache-load
            // status, both on failure and on success.
            switch (mAccessType) {
            case SAVE:
            case ADD_PENDING:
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
        switch (mAccessType) {
        case SAVE:
        case ADD_PENDING:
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
    
    /**
     * Saves the provided objects to internally
     * @param objects list of objects to save
     * @param response async callback
     *
     * Null arguments throw synchronously on the caller's thread. An empty list is accepted and
     * still reports SUCCESS_CACHE_SAVE.
     * With addToPending, the objects are also queued for upload by savePendingItems. Without it,
     * they are stored locally only. A null list or response throws.
     */
    public static void saveObjects(List<PelnoTecObject> objects, StorageResponse response, boolean addToPending) {
        if (objects == null || response == null) { throw new IllegalArgumentException("Parameters cannot be null!"); }
        if (addToPending) {
            Log.d("InternalStorageTask", "Adding to pending");
            new InternalStorageTask(objects, response, StorageAccessType.ADD_PENDING).execute((Void[]) null);
        } else {
            Log.d("InternalStorageTask", "Not Adding to pending");
            new InternalStorageTask(objects, response, StorageAccessType.SAVE).execute((Void[]) null);
        }
        
    }
    
    /**
     * Get object with the specified id from internal storage
     * @param classToGet
     * @param id
     * @param response
     *
     * The id must be non-empty, or the call throws before any task starts.
     */
    public static void getObjectById(Class classToGet, String id, StorageResponse response) {
        if (classToGet == null || id == null || id.isEmpty() || response == null) { throw new IllegalArgumentException("Parameters cannot be null!"); }
        new InternalStorageTask(classToGet, id, response, StorageAccessType.GET).execute((Void[])null);
    }
    
    /**
     * Delete an object from internal storage
     * @param classToGet
     * @param id
     * @param response
     */
    public static void deleteObject(Class classToGet, String id, StorageResponse response) {
        if (classToGet == null || id == null || id.isEmpty() || response == null) { throw new IllegalArgumentException("Parameters cannot be null!"); }
        new InternalStorageTask(classToGet, id, response, StorageAccessType.DELETE).execute((Void[])null);
    }
    
    /**
     * Queries object data from the interna storage
     * @param classToGet
     * @param query
     * @param response
     *
     * The query may be null; it is passed unchecked to PelnoTecDataSource.query.
     */
    public static void queryObject(Class classToGet, PelnoTecQuery query, StorageResponse response) {
        if (classToGet == null || response == null) { throw new IllegalArgumentException("Parameters cannot be null!"); }
        new InternalStorageTask(classToGet, query, response).execute((Void[])null);
    }
    
    /**
     * The arguments are not checked, and no callback is invoked.
     */
    public static void changeId(String tableName, String oldId, String newId) {
        new InternalStorageTask(tableName, oldId, newId).execute((Void[])null);
    }
    
    /**
     * Saves any objects that are pending to the server; checks if updated ID was
     * received and changes it
     *
     * The outcome is visible only through the changeId calls that successful uploads trigger.
     */
    public static void savePendingItems() {
        // run 1 thread to prevent conflicts
        new InternalStorageTask().execute((Void[])null);
    }
    
}
