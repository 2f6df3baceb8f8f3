package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' client handle; GameHelper hands it to the Games calls.
 */
public class GoogleApiClient {
}
