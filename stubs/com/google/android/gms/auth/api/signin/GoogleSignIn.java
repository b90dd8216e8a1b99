/*
 * Stand-in for Google Sign-In (play-services-auth, whose sign-in needs Google Play services): signs in
 * the device's Google account. The sign-in intent opens GoogleSignInActivity, whose result holds
 * that account; the last account signed in is kept in this stand-in's own preferences.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    static final String PREFERENCES = "google_sign_in_stand_in";
    static final String KEY_ACCOUNT_NAME = "account_name";

    private GoogleSignIn() { }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }

    /** Fails with an ApiException (CANCELED) when the result holds no account. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "No account was signed in.")));
        }
        return Tasks.forResult(new GoogleSignInAccount(name));
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_ACCOUNT_NAME, null);
        return name == null ? null : new GoogleSignInAccount(name);
    }
}
