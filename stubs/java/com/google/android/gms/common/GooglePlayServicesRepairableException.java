package com.google.android.gms.common;

/** Stand-in for Play services' exception. */
public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
