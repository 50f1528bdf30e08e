/*
 * Holds a coordinate array and a type label, which the only constructor sets to "Point".
 */
package com.pelnotec.android;

public class PelnoTecGeoPoint {
    
    private static final transient String TYPE_POINT = "Point";
    
    private double[] coordinates = null;
    private String type = null;
    
    public PelnoTecGeoPoint(double[] coords) {
        // Stores the caller's array itself, so later edits to it show in getCoordinates.
        coordinates = coords;
        type = TYPE_POINT;
    }
    
    public String getPointType() {
        return type;
    }
    
    public double[] getCoordinates() {
        return coordinates;
    }
}
