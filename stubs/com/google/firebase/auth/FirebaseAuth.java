/*
 * Stand-in for Firebase Auth (not served by any registry here): no user until
 * signInWithCredential is given a credential made from a Google sign-in ID token; then that
 * account's user, kept in this stand-in's own preferences of the running app, as Firebase keeps
 * its session.
 */
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final String KEY_EMAIL = "email";
    private static FirebaseAuth instance;

    private final Context application;
    private final SharedPreferences preferences;

    private FirebaseAuth(Context application) {
        this.application = application;
        preferences = application.getSharedPreferences("firebase_auth_stand_in", Context.MODE_PRIVATE);
    }

    /** One instance per running app (the framework's current Application). */
    public static synchronized FirebaseAuth getInstance() {
        Context application;
        try {
            application = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running application", e);
        }
        if (instance == null || instance.application != application) {
            instance = new FirebaseAuth(application);
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        String email = preferences.getString(KEY_EMAIL, null);
        return email == null ? null : new FirebaseUser(email);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String email = credential.getEmail();
        if (email == null) {
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is malformed."));
        }
        preferences.edit().putString(KEY_EMAIL, email).apply();
        return Tasks.forResult(new AuthResult());
    }
}
