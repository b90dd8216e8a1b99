/*
 * Stand-in for Google Sign-In (play-services-auth, whose sign-in needs Google Play services): the
 * sign-in screen. It signs in the first Google account on the device (AccountManager, type
 * com.google), remembers it as the last account signed in and returns it with RESULT_OK; with no
 * such account it returns RESULT_CANCELED. It shows nothing.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class GoogleSignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType(GoogleSignInAccount.ACCOUNT_TYPE);
        if (accounts.length == 0) {
            setResult(RESULT_CANCELED);
        } else {
            String name = accounts[0].name;
            getSharedPreferences(GoogleSignIn.PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString(GoogleSignIn.KEY_ACCOUNT_NAME, name).apply();
            setResult(RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
        }
        finish();
    }
}
