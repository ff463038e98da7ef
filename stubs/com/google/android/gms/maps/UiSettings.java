// Stand-in for the Google Maps renderer in Play services (com.google.android.gms.maps), which these machines lack.
// The plain map has no gestures: it only passes taps to the map click listener.
package com.google.android.gms.maps;

public class UiSettings {
    public void setAllGesturesEnabled(boolean enabled) {
    }
}
