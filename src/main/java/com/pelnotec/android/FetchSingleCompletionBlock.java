package com.pelnotec.android;

/**
 * Used for fetching a single object
 */
public interface FetchSingleCompletionBlock {

	/**
	 * Called when the fetch request completes
	 * @param resultObject - the object retrieved from server
	 * @param pelnoTecStatus - status of the fetch request
	 */
	void callback(PelnoTecObject resultObject, PelnoTecStatus pelnoTecStatus);
}
