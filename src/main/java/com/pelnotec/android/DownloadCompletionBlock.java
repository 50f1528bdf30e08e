package com.pelnotec.android;

/**
 * Completion block for file downloads
 */
public interface DownloadCompletionBlock {

	/**
	 * Callback method
	 * 
	 * @param status
	 */
	void callback(PelnoTecStatus status);
}
