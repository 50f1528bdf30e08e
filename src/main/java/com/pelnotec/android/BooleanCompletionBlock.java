package com.pelnotec.android;

/**
 * Boolean completion block
 */
public interface BooleanCompletionBlock {
	
    /**
     * Called when the request completes
     * @param success - true if the operation was successful, false otherwise
     * @param pelnoTecStatus - status of the async request
     */
	void callback(boolean success, PelnoTecStatus pelnoTecStatus);
}
