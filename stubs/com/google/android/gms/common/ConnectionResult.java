package com.google.android.gms.common;

/**
 * Stand-in for Play services' ConnectionResult (not served by any registry here): the one result
 * code that the app reads.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
