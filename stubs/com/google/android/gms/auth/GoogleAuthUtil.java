/*
 * Stand-in for play-services-auth (whose token service needs Google Play services): gives
 * GoogleAccountCredential (google-api-client-android) a plain OAuth token, "token-" followed by
 * the account name, for a Google account that is on the device.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() { }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) return "token-" + accountName;
        }
        throw new GoogleAuthException("No Google account " + accountName + " on this device.");
    }

    /** The tokens are not stored, so there is nothing to clear. */
    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException { }
}
