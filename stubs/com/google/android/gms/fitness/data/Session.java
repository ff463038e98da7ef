// Stand-in for the Google Fit server (com.google.android.gms.fitness), which these machines cannot reach.
// The Fit app opens the viewer with the session in the extra EXTRA_SESSION.
package com.google.android.gms.fitness.data;

import android.content.Intent;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class Session implements Serializable {
    public static final String EXTRA_SESSION = "vnd.google.fitness.session";

    private final String name;
    private final String identifier;
    private final String activity;
    private final long startMillis;
    private final long endMillis;

    private Session(Builder b) {
        name = b.name;
        identifier = b.identifier;
        activity = b.activity;
        startMillis = b.startMillis;
        endMillis = b.endMillis;
    }

    /**
     * Reads a serializable extra, whereas Fit's Session is parcelable; a missing extra gives null,
     * one of another type throws.
     */
    public static Session extract(Intent intent) {
        return (Session) intent.getSerializableExtra(EXTRA_SESSION);
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getActivity() {
        return activity;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public static class Builder {
        private String name;
        private String identifier;
        private String activity;
        private long startMillis;
        private long endMillis;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setActivity(String activity) {
            this.activity = activity;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit unit) {
            startMillis = unit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit unit) {
            endMillis = unit.toMillis(time);
            return this;
        }

        /**
         * Builds unchecked; Fit requires a positive start time and a later end time.
         */
        public Session build() {
            return new Session(this);
        }
    }
}
