/*
 * Stand-in for Google Sign-In (play-services-auth, whose sign-in needs Google Play services): a signed-in
 * Google account, named by its email. Its ID token is "idtoken-" followed by the email, which the
 * Firebase Auth stand-in reads back.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {

    static final String ACCOUNT_TYPE = "com.google";

    private final String name;

    GoogleSignInAccount(String name) {
        this.name = name;
    }

    public String getEmail() {
        return name;
    }

    public String getIdToken() {
        return "idtoken-" + name;
    }

    public Account getAccount() {
        return new Account(name, ACCOUNT_TYPE);
    }
}
