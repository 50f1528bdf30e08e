package com.pelnotec.android;

/**
 * Carries an array of file names together with the status of the call.
 */
public interface FilesCompletionBlock {
    void callback(String[] files, PelnoTecStatus status);
}
