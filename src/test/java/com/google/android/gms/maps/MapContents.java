/*
 * Gives tests a GoogleMap's markers and polyline options by reading its markers and polylines
 * fields from inside the map's package.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

/** Test access to what the map stand-in keeps. */
public final class MapContents {
    private MapContents() {
    }

    public static List<Marker> markers(GoogleMap map) {
        // The map's own list, not a copy, so later drawing shows in it.
        return map.markers;
    }

    public static List<PolylineOptions> lines(GoogleMap map) {
        return map.polylines;
    }
}
