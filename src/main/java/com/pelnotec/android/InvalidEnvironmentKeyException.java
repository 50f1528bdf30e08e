package com.pelnotec.android;

// ====================================================================
// Exception to throw if an environment key error occured
public class InvalidEnvironmentKeyException extends RuntimeException {

    /**
     * Unchecked; thrown by PelnoTec.getAppEnvKey when no key is stored.
     */
    public InvalidEnvironmentKeyException(String desc){
        super(desc);
    }
}
