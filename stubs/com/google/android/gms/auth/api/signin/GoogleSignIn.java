// Stand-in for the Google sign-in service (com.google.android.gms.auth.api.signin), which needs Play services.
// Permissions count as granted once they were requested for those options, until Fit is disabled;
// the request starts the consent screen for result, which the user (or the harness) answers.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.fitness.FitnessOptions;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignIn {
    public static final String ACTION_CONSENT = "com.google.android.gms.auth.CONSENT";
    private static final Set<String> granted = new HashSet<>();

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getAccountForExtension(Context context, FitnessOptions options) {
        return GoogleSignInAccount.DEVICE;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, FitnessOptions options) {
        synchronized (granted) {
            return account != null && granted.containsAll(options.scopes);
        }
    }

    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, FitnessOptions options) {
        synchronized (granted) {
            granted.addAll(options.scopes);
        }
        activity.startActivityForResult(new Intent(ACTION_CONSENT), requestCode);
    }

    /** Called by the Fit config client when Fit is disabled for the account. */
    public static void revokeFitPermissions(GoogleSignInAccount account) {
        synchronized (granted) {
            granted.clear();
        }
    }
}
