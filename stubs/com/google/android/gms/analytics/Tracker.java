package com.google.android.gms.analytics;

/**
 * Stand-in for Play services' analytics Tracker (not served by any registry here). Nothing is sent.
 */
public class Tracker {
}
