package com.pelnotec.android;

/**
 * Basic completeion block
 */
public interface BasicCompletionBlock {
	
	 /**
      * Called when the request completes
      * @param status - status of the async request
      */
	void callback(PelnoTecStatus status);
}
