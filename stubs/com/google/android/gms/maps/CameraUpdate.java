// Stand-in for the Google Maps renderer in Play services (com.google.android.gms.maps), which these machines lack.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {
    final LatLngBounds bounds;
    final int padding;

    /** Without bounds the plain map shows the whole world, at any zoom. */
    CameraUpdate(LatLngBounds bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
    }
}
