// Stand-in for the Google Fit server (com.google.android.gms.fitness), which these machines cannot reach.
package com.google.android.gms.fitness.data;

import android.content.Context;

public class Device {
    private Device() {
    }

    public static Device getLocalDevice(Context context) {
        return new Device();
    }
}
