/*
 * A single-method callback that receives one result string.
 */
package com.pelnotec.android;

public interface PelnoTecVideoCallback {
	
	public void callback(String result);

}
