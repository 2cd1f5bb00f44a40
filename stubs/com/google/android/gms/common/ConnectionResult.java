/*
 * Plain stand-in for Google Play services' ConnectionResult (Google's push service can't be had here).
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
