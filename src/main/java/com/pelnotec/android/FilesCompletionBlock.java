package com.pelnotec.android;

/**
 * Used for fetching a new user file
 * 
 * @deprecated This class is deprecated
 */
@Deprecated
public interface FilesCompletionBlock {
	/**
	 * Receives file names as strings together with the request status.
	 * Carries an array of file names together with the status of the call.
	 */
	void callback(String[] files, PelnoTecStatus pelnoTecStatus);
}
