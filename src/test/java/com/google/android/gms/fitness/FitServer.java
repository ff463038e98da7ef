package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import java.util.ArrayList;
import java.util.List;

/** Test access to the Fit stand-in's store. */
public final class FitServer {
    private FitServer() {
    }

    public static List<SessionInsertRequest> inserted() {
        synchronized (SessionsClient.STORE) {
            return new ArrayList<>(SessionsClient.STORE);
        }
    }

    /** A new device: nothing stored, nothing granted. */
    public static void reset() {
        synchronized (SessionsClient.STORE) {
            SessionsClient.STORE.clear();
        }
        GoogleSignIn.revokeFitPermissions(null);
    }
}
