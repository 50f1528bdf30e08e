package com.pelnotec.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the status of a server or internal request. It contains a status code similar to HTTP status codes, and a
 * human readabe message.
 *
 */
public class PelnoTecStatus {

    /**
     * Represents the most generic of successful responses
     */
	public static final int STATUS_OKAY = 1000;

    /**
     * Represents a generic download error
     */
    public static final int STATUS_DOWNLOAD_ERROR = 1; //When there is an error trying to download from the server

    /**
     * Server-side code. The SDK-side codes below use 0, 10, 30 and the 9000 range so the two
     * groups do not overlap.
     */
    public static final int STATUS_APP_ID_DOESNT_EXIST = 1404; //when app id does not exist
    
    /*
     * PelnoTec Error Codes
     */
    public static final int STATUS_INVALID_APP_OBJECT = 1012; // Error when the server returned data is improper
    public static final int STATUS_ERROR_WRITING_OBJECT = 1020; // Bad parameters sent to server
    public static final int STATUS_OBJECT_DOESNT_EXIST = 1024; // Object doesn't exist on server
    public static final int STATUS_MALFORMED_QUERY = 1030; // Query sent to server is malformed
    public static final int STATUS_NO_QUERY_PASSED = 1031; // No query was passed to server
    
    public static final int STATUS_FILE_SIZE_EXCEEDED = 2014; //Exceeded file size
    public static final int STATUS_NO_FILES_UPLOADED = 4005; //no files uploaded
    
    /*
     * SDK Error Codes
     */
    public static final int STATUS_ERROR = 0; // Unknown internal error
    public static final int STATUS_NULL_PARAM = 10; // Unexpected null parameters
    public static final int STATUS_INVALID_CLASS = 30; // Class doesn't extend RCObject
    /**
     * These 9000-range codes are produced inside the SDK for network and internal-storage
     * outcomes, never by the server.
     */
    public static final int STATUS_NO_NETWORK = 9001;
    public static final int STATUS_INTERNAL_STORAGE_ERROR = 9002;
    public static final int STATUS_NO_CACHED_OBJECTS = 9003;
    
    private static final String MESSAGE_UNKNOWN_ERROR = "Unknown internal error.";
    private static final String MESSAGE_NULL_PARAM = "Unexpected null parameters.";
    private static final String MESSAGE_OBJ_NULL = "This object doesn't exist on PelnoTec.";
	private static final String MESSAGE_NO_USER_SESSION = "No user session found.";
    private static final String MESSAGE_INVALID_CLASS = "The supplied class doesn't extend RCObject.";

    private static final String MESSAGE_NO_NETWORK = "There's no network connection available.";
    private static final String MESSAGE_CACHE_FAIL = "Error retreiving from internal storage.";
    private static final String MESSAGE_CACHE_FAIL_SAVE = "Error saving to internal storage.";
    private static final String MESSAGE_CACHE_FAIL_DELETE = "Error deleting from internal storage.";
    private static final String MESSAGE_CACHE_SUCCESS = "Successfully retreived from internal storage.";
    private static final String MESSAGE_CACHE_SUCCESS_SAVE = "Successfully saved to internal storage.";
    private static final String MESSAGE_CACHE_SUCCESS_DELETE = "Successfully deleted from internal storage.";
    
    
    private int status;
    private String message;

    /**
     * Constructs a status that's composed of a code and a message
     *
     * @param status Status code
     * @param message Explanatory message
     */
    public PelnoTecStatus(int status, String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * Returns the status code associated with the status message instance.
     *
     * @return The status code associated with the status
     */
    public int getCode() {
        return status;
    }

    /**
     * Returns a readable message about the status of code
     *
     * @return The explanatory message associated with the status
     */
    public String getMessage() {
        return message;
    }

    /**
     * Returns a human readable string containing the code and message
     *
     * @return The code and message of the given status
     */
    @Override
    public String toString() {
        // Gives text like "com.pelnotec.android.PelnoTecStatus(Status: 1000, Message: ...)".
        return PelnoTecStatus.class.getCanonicalName() + "(Status: " + status + ", Message: " + message + ")";
    }

    /**
     * Used to parse a status message from the server response
     * @param obj the response object to parse the status message from
     * 
     * @return The status message that originated 
     * 								from the response of the server
     */
    public static PelnoTecStatus parseResponse(JSONObject obj) throws JSONException {

    	JSONObject response = null;
    	// "response" takes precedence over "responseObject". If neither key exists, the object
    	// itself must hold code and message.
    	if(obj.has("response")) {
    		response = obj.getJSONObject("response");
    	} else if(obj.has("responseObject")) {
    		response = obj.getJSONObject("responseObject");
    	} else {
    		response = obj;
    	}

        if (response != null) {
            // A missing or non-numeric "code", or a missing "message", throws JSONException to the
            // caller. Null is not returned in that case.
            return new PelnoTecStatus(response.getInt("code"), response.getString("message"));
        }
        return null;
    }

    // FINAL MESSAGES USED INTERNALLY BY SDK
    final static PelnoTecStatus ERROR_OBJ = new PelnoTecStatus(STATUS_ERROR, MESSAGE_UNKNOWN_ERROR);
    /**
     * There are no setters, so each of these shared instances can be handed to any number of
     * callers.
     */
    final static PelnoTecStatus ERROR_NULL = new PelnoTecStatus(STATUS_NULL_PARAM, MESSAGE_NULL_PARAM);
    /**
     * This shares code 0 with ERROR_OBJ, so only the message tells the two apart.
     */
    final static PelnoTecStatus ERROR_NO_USER = new PelnoTecStatus(STATUS_ERROR, MESSAGE_NO_USER_SESSION);
    final static PelnoTecStatus ERROR_INVALID_CLASS = new PelnoTecStatus(STATUS_INVALID_CLASS, MESSAGE_INVALID_CLASS);
    final static PelnoTecStatus ERROR_OBJ_NOT_EXIST = new PelnoTecStatus(STATUS_OBJECT_DOESNT_EXIST, MESSAGE_OBJ_NULL);
    final static PelnoTecStatus ERROR_NO_NETWORK = new PelnoTecStatus(STATUS_NO_NETWORK, MESSAGE_NO_NETWORK);
    final static PelnoTecStatus ERROR_CACHE_LOAD = new PelnoTecStatus(STATUS_INTERNAL_STORAGE_ERROR, MESSAGE_CACHE_FAIL);
    final static PelnoTecStatus ERROR_CACHE_SAVE = new PelnoTecStatus(STATUS_INTERNAL_STORAGE_ERROR, MESSAGE_CACHE_FAIL_SAVE);
    final static PelnoTecStatus ERROR_CACHE_DELETE = new PelnoTecStatus(STATUS_INTERNAL_STORAGE_ERROR, MESSAGE_CACHE_FAIL_DELETE);
    /**
     * Success outcomes reuse STATUS_OKAY, so callers test the same code for server and storage
     * success.
     */
    final static PelnoTecStatus SUCCESS_CACHE_LOAD = new PelnoTecStatus(STATUS_OKAY, MESSAGE_CACHE_SUCCESS);
    final static PelnoTecStatus SUCCESS_CACHE_SAVE = new PelnoTecStatus(STATUS_OKAY, MESSAGE_CACHE_SUCCESS_SAVE);
    final static PelnoTecStatus SUCCESS_CACHE_DELETE = new PelnoTecStatus(STATUS_OKAY, MESSAGE_CACHE_SUCCESS_DELETE);

}
