/*
 * Stand-in for Google Sign-In (play-services-auth, whose sign-in needs Google Play services): gives the
 * sign-in intent, an explicit intent for GoogleSignInActivity.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent(context, GoogleSignInActivity.class);
    }
}
