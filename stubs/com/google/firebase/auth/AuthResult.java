/*
 * Stand-in for Firebase Auth (not served by any registry here): the result of a sign-in.
 */
package com.google.firebase.auth;

public final class AuthResult {

    AuthResult() { }
}
