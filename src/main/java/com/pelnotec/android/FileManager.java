package com.pelnotec.android;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FileManager class controls all access to file uploading.
 * <p>
 * This is an easy way to access PelnoTec's file API without using the PelnoTec Object framework.
 * <p>
 * All the methods support callbacks if you need to do more on a success or failure of the call.
 */

/**
 * The {@link FileManager} enables developers to upload and download files with ease.
 *
 * <p>The {@link FileManager} class makes it easy to move files between
 * a mobile device and the online PelnoTec server.</p>
 *
 */
public class FileManager {
    
    private static final String TAG = FileManager.class.getName();
    
    
    
    /**
     * Downloads a file.
     *
     *
     * Downloads a file from the given URL and saves it in a given file. 
     * @param url URL to download from.
     * @param fileName Local file to save to.
     * @param context Current Application context.
     * @param progress Progress callback.
     * @param completion Completion callback.
     * @return Will return the AsyncTask that is executing in the background.
     */
    public static NetworkDownloadTask downloadFile(String url, String fileName, Context context, Progress progress, DownloadCompletionBlock completion) {
        NetworkDownloadTask download = new NetworkDownloadTask(url, fileName, context, progress, completion);
        // The task is started here and returned, so the caller keeps a handle on the running
        // download.
        // The cast passes a null varargs array. The task reads all its inputs from its
        // constructor.
        download.execute((String[]) null);
        return download;
    }
    
    /**
     * Uploads a file to the PelnoTec server.
     *
     * @param file        file to upload
     * @param progress    upload progress object
     * @param completion  upload completion block
     * @param description description of the file to upload
     *
     * Uploads a file to PelnoTec.
     * <p>
     * <b>If a user is not logged in, this call will fail. The user ID is required.</b>
     * @param file The file to upload. 
     * @param progress Progress callback.
     * @param completion Completion callback.
     * @param description Brief description of the file you are uploading.
     */
    public static void uploadFile(File file, Progress progress, UploadCompletionBlock completion, String description) {
        // These checks throw on the caller's thread, before any background work starts.
        if (PelnoTec.mContext == null) {
            throw new IllegalStateException("You need to call PelnoTec.setApplicationKeys() with a valid context before calling this!");
        }
        
        // Both progress and completion are required. A missing one throws on the calling thread
        // before any task is created.
        if (progress == null) {
            throw new IllegalArgumentException("progress is null.");
        }
        if (completion == null) {
            throw new IllegalArgumentException("completion is null.");
        }
        
        // A logged-out user gets the completion at once on the calling thread, with a null first
        // argument and status code 0. No upload starts.
        // Check if a user is logged in
        if (!SSOManager.isUserLoggedIn()) {
            // A missing login is reported through completion with status code 0 rather than an
            // exception. The progress callback is never called.
            completion.callback(null, new PelnoTecStatus(0, "User Not logged in!"));
            return;
        }
        
        // Create the URL to upload to
        String url = Constants.FILE_MANAGER_BASE + Constants.FILE_UPLOAD;
        NetworkUploadTask upload = new NetworkUploadTask(url, file, description, PelnoTec.mContext, progress, completion);
        
        // Upload the file
        // Uploads go to the serial executor, so they run one at a time in submission order. They
        // use the context stored by PelnoTec.setApplicationKeys.
        // Run on the serial executor so that many uploads can be done.
        upload.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (String[]) null);
    }
    
    /**
     * Unlike uploadFile, this needs no login check and accepts a null completion. On success, the
     * result is the "storageCount" field as a string.
     */
    public static void getAppFileStorage(final FetchStringCompletionBlock completion) {
	    Networking.NetworkCallback internalCallback = new Networking.NetworkCallback() {
	        
	        @Override
	        public void callback(int httpResponseCode, String result) {
	            
	        	// This test runs before the -1 test. A -1 with an empty or "null" body is
	        	// therefore reported as no network, not as an error object.
	        	if (httpResponseCode == Networking.RESULT_NO_NETWORK || result == null || result.isEmpty() || result.equals("null")) { // Failure
	                
	                // There is no network connection
	                if (completion != null) {
	                    completion.callback(null, PelnoTecStatus.ERROR_NO_NETWORK);
	                }
	                return;
	            }
	            if (httpResponseCode == -1) {
                    // Error Object
                    if (completion != null)
                        completion.callback(null, PelnoTecStatus.ERROR_OBJ);
                    return;
                }
                
                try {
                    JSONObject obj = new JSONObject(result);
                    PelnoTecStatus status = PelnoTecStatus.parseResponse(obj);
                    // getString throws if "storageCount" is absent, which turns any parsed status
                    // into ERROR_OBJ. When the key is present, the server's own status is passed
                    // on unchanged.
                    String message = obj.getString("storageCount");                    
                    
                    if (completion != null)
                        completion.callback(message, status);
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (completion != null) {
                        completion.callback(null, PelnoTecStatus.ERROR_OBJ);
                    }
                }
	        }
	    };
	    
	    // Create the URL to connect
	    String url = Constants.FILE_MANAGER_BASE + Constants.FILE_GET_FILESTORAGE;
	    
	    // Open connection
	    Networking.makeAPICall(internalCallback, Networking.RequestType.GET, url, null);
	}
}
