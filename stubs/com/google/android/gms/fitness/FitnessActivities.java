// Stand-in for the Google Fit server (com.google.android.gms.fitness), which these machines cannot reach.
package com.google.android.gms.fitness;

public class FitnessActivities {
    public static final String RUNNING_JOGGING = "running.jogging";

    private FitnessActivities() {
    }
}
