// Stand-in for the Google Fit server (com.google.android.gms.fitness), which these machines cannot reach.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class SessionsClient {
    /** The server's store of inserted sessions, with their data sets. */
    static final List<SessionInsertRequest> STORE = new ArrayList<>();

    SessionsClient() {
    }

    public Task<Void> insertSession(SessionInsertRequest request) {
        synchronized (STORE) {
            STORE.add(request);
        }
        return Tasks.forResult(null);
    }
}
