// Stand-in for the Google Fit server (com.google.android.gms.fitness), which these machines cannot reach.
package com.google.android.gms.fitness.data;

public class DataType {
    public static final DataType TYPE_DISTANCE_DELTA = new DataType("com.google.distance.delta");
    public static final DataType TYPE_LOCATION_SAMPLE = new DataType("com.google.location.sample");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
