package com.google.android.gms.common;

/** Stand-in for Play services' exception. */
public class GooglePlayServicesNotAvailableException extends Exception {
    /**
     * Unlike Play services, the code is kept only in the message, with no errorCode field.
     */
    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
    }
}
