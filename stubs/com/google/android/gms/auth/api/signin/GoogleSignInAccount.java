// Stand-in for the Google sign-in service (com.google.android.gms.auth.api.signin), which needs Play services.
// The device's one account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    static final GoogleSignInAccount DEVICE = new GoogleSignInAccount();

    private GoogleSignInAccount() {
    }
}
