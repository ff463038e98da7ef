// Stand-in for the Google Maps renderer in Play services (com.google.android.gms.maps), which these machines lack.
package com.google.android.gms.maps;

public class UiSettings {
    boolean gesturesEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }
}
