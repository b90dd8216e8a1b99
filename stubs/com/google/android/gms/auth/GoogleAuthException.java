/*
 * Stand-in for play-services-auth (whose token service needs Google Play services): why no token
 * was given.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
