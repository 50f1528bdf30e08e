package com.pelnotec.android;

import java.util.ArrayList;

/**
 * Interface to represent the results of an API call returning table names
 */
public interface TableCompletionBlock {

    /**
     * Gives the result of an API call returning table names
     *
     * @param tables List of table names
     * @param status PelnoTecStatus that represents the result of the API call
     */
    public void callback(ArrayList<String> tables, PelnoTecStatus status);
}
