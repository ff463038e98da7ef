// Stand-in for the Google Maps renderer in Play services (com.google.android.gms.maps), which these machines lack.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    /** The marker's hue in degrees; the stand-in draws markers as dots of this hue. */
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
