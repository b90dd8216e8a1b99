/*
 * Stand-in for play-services-auth (whose token service needs Google Play services): named by
 * GoogleAccountCredential's error handling (so it must exist to load); the stand-in never throws it.
 */
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    public GooglePlayServicesAvailabilityException(String message) {
        super(message);
    }
}
