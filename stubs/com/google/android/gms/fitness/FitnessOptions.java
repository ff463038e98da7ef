// Stand-in for the Google Fit server (com.google.android.gms.fitness), which these machines cannot reach.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataType;

import java.util.Set;
import java.util.TreeSet;

public class FitnessOptions {
    public static final int ACCESS_WRITE = 1;

    /** The Fit scopes these options ask for, such as "sessions.write". */
    public final Set<String> scopes;

    private FitnessOptions(Set<String> scopes) {
        this.scopes = scopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final Set<String> scopes = new TreeSet<>();

        public Builder accessActivitySessions(int access) {
            scopes.add("sessions" + (access == ACCESS_WRITE ? ".write" : ".read"));
            return this;
        }

        public Builder addDataType(DataType type, int access) {
            scopes.add(type.getName() + (access == ACCESS_WRITE ? ".write" : ".read"));
            return this;
        }

        public FitnessOptions build() {
            return new FitnessOptions(scopes);
        }
    }
}
