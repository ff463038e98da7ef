// Stand-in for the Google Maps renderer in Play services (com.google.android.gms.maps), which these machines lack.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
