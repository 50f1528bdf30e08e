/*
 * Stand-in for Google Play services' GooglePlayServicesUtil, which no package registry serves:
 * this stand-in is the Play services on the device, so it always reports them available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
