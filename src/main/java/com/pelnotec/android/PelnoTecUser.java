package com.pelnotec.android;

import java.util.HashMap;
import java.util.Map;

/**
 * The class representing a user in the app
 *
 */
public class PelnoTecUser {
	private static final transient String TAG = PelnoTecUser.class.getSimpleName();
	
	// server returned user properties.
	private String objectId;
	private int isVerified;
	private boolean deleted;
	private String email;
	private String username;
	private long createdDate;
	private long updatedDate;
	
	/**
	 * Static, so every PelnoTecUser shares one profile map. Gson skips transient and static fields
	 * by default.
	 */
	static transient Map<String, String> profile = new HashMap<String, String>();
	
	/**
	 * 
	 * @return the object ID set for the specific user
	 */
	public String getObjectID(){
		return objectId;
	}

	void setObjectID(String id){
		this.objectId = id;
	}
	
	/**
	 * 
	 * @return the email address that the user associates with their account
	 */
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Returns the username field. setUserId writes the same field.
	 */
	public String getUserId() {
		return username;
	}

	public void setUserId(String userId) {
		this.username = userId;
	}
}
