/*
 * Stand-in for Firebase Auth (not served by any registry here): a Google sign-in ID token
 * handed to FirebaseAuth.
 */
package com.google.firebase.auth;

public class AuthCredential {

    /** The Google sign-in stand-in's ID tokens are this prefix followed by the account's email. */
    private static final String ID_TOKEN_PREFIX = "idtoken-";

    private final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }

    /** The email the ID token was issued for, or null when it is not such a token. */
    String getEmail() {
        return idToken != null && idToken.startsWith(ID_TOKEN_PREFIX) && idToken.length() > ID_TOKEN_PREFIX.length()
                ? idToken.substring(ID_TOKEN_PREFIX.length()) : null;
    }
}
