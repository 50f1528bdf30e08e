package com.pelnotec.android;

// ====================================================================
// Exception to throw if an api key error occured
public class InvalidAppKeyException extends RuntimeException{

    /**
     * Unchecked; thrown by PelnoTec.getAppKey when no key is stored.
     */
    public InvalidAppKeyException(String desc){
        super(desc);
    }
}
