package com.pelnotec.android;

/**
 * Receives a count together with the status of the request.
 */
public interface FetchCountCompletionBlock {
	
	/**
	 * Called when the fetch count request completes
	 * @param count - count for the operation
	 * @param pelnoTecStatus - status of the fetch count request
	 */
	void callback(int count, PelnoTecStatus pelnoTecStatus);
}
