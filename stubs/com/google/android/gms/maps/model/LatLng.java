// Stand-in for the Google Maps renderer in Play services (com.google.android.gms.maps), which these machines lack.
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
