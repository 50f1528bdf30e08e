/*
 * Receives a fetched string and its status; getAppFileStorage passes null with an error status
 * when the request or parsing fails.
 */
package com.pelnotec.android;

public interface FetchStringCompletionBlock {
    void callback(String result, PelnoTecStatus status);
}
