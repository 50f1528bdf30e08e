package com.pelnotec.android;

/**
 * Used for fetching multiple objects
 */
public interface FetchMultipleCompletionBlock {

	/**
	 * Called when the fetch request completes
	 * @param objects - list of returned objects
	 * @param pelnoTecStatus - status of the fetch operation
	 */
	void callback(PelnoTecObject[] objects, PelnoTecStatus pelnoTecStatus);
}
