// Stand-in for the Google Fit server (com.google.android.gms.fitness), which these machines cannot reach.
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ConfigClient {
    private final GoogleSignInAccount account;

    ConfigClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /** Revokes the Fit permissions granted to the account. */
    public Task<Void> disableFit() {
        GoogleSignIn.revokeFitPermissions(account);
        return Tasks.forResult(null);
    }
}
