package com.pelnotec.android;

/**
 * Callback type for progress of file uploads and downloads.
 */
public interface Progress {
	/**
	 * This is a callback for when a file is being uploaded / downloaded.
	 * @param percentDone The percent of the file that has been uploaded / downloaded.
	 */
	public abstract void callback(int percentDone);
}
