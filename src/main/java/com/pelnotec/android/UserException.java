/*
 * Checked exception that carries only a message string, passed unchanged to Exception.
 */
package com.pelnotec.android;

public class UserException extends Exception {
    public UserException(String msg){
        super(msg);
    }
}
