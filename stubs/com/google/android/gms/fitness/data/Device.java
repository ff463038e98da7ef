// Stand-in for the Google Fit server (com.google.android.gms.fitness), which these machines cannot reach.
package com.google.android.gms.fitness.data;

import android.content.Context;
import android.os.Build;

public class Device {
    private final String model;

    private Device(String model) {
        this.model = model;
    }

    public static Device getLocalDevice(Context context) {
        return new Device(Build.MANUFACTURER + " " + Build.MODEL);
    }
}
