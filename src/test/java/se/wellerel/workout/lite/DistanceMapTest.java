/*
 * Starts the route map screen over a route built with ResultsViewTest's helpers and checks its
 * markers, polyline, pace legend and menu. Pace limits are written into GpsTracker's static fields
 * before the screen starts; DeviceCase's setup leaves them untouched, so values set by one test
 * can carry into the next.
 */
package se.wellerel.workout.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapContents;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

public class DistanceMapTest extends DeviceCase {

    private static String text(DistanceMap map, int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    @Test
    public void routeLegendAndSatelliteToggle() {
        // The titles expect a marker at each whole km between Start and End, and the route drawn
        // as a single polyline.
        ResultsViewTest.route(25, 100);
        // Limits are minutes per km: 4.5 shows as 04:30 in the first band and 6.25 as 06:15 in the
        // fifth.
        GpsTracker.limitOne = 4.5f;
        GpsTracker.limitTwo = 5f;
        GpsTracker.limitThree = 5.5f;
        GpsTracker.limitFour = 6.25f;
        DistanceMap screen = start(DistanceMap.class, null);
        GoogleMap map = ResultsViewTest.loadedMap(screen);
        assertEquals(Arrays.asList("Start", "1 km", "2 km", "End"), ResultsViewTest.titles(map));
        assertEquals(1, MapContents.lines(map).size());

        View legendButton = screen.findViewById(R.id.map_help_collapsed);
        View km = screen.findViewById(R.id.map_help_expanded_km);
        // Tapping the collapsed legend swaps it for the km legend, and tapping that swaps back.
        legendButton.performClick();
        assertEquals(View.VISIBLE, km.getVisibility());
        assertEquals(View.INVISIBLE, legendButton.getVisibility());
        assertEquals("< 04:30", text(screen, R.id.map_first_speed_text));
        // The third band lies between the second and third limits, 5.0 and 5.5 min/km.
        assertEquals("05:00 - 05:30", text(screen, R.id.map_third_speed_text));
        assertEquals("> 06:15", text(screen, R.id.map_fifth_speed_text));
        km.performClick();
        assertEquals(View.INVISIBLE, km.getVisibility());
        assertEquals(View.VISIBLE, legendButton.getVisibility());

        // Each selection of the same item flips between satellite and normal map types.
        screen.onOptionsItemSelected(new RoboMenuItem(666));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        screen.onOptionsItemSelected(new RoboMenuItem(666));
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void milesLegendAndMarkers() {
        prefs().edit().putString("distance_quantity", "miles").apply();
        ResultsViewTest.route(25, 100);
        GpsTracker.limitOne = 5f;
        DistanceMap screen = start(DistanceMap.class, null);
        screen.findViewById(R.id.map_help_collapsed).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.map_help_expanded_miles).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.map_help_expanded_km).getVisibility());
        // 5 min/km times 1.609344 is 8.05 min per mile; the 2.8 seconds past 8 minutes show as 02.
        assertEquals("< 08:02", text(screen, R.id.map_first_speed_text_mile));
        GoogleMap map = ResultsViewTest.loadedMap(screen);
        // The route holds two whole km but only one whole mile, so one mile marker lies between
        // Start and End.
        assertEquals(Arrays.asList("Start", "1 miles", "End"), ResultsViewTest.titles(map));
    }

    @Test
    public void leavingBeforeTheMapLoadsLetsTheNextMapDrawItsRoute() {
        ResultsViewTest.route(25, 100);
        // Both screens are created and destroyed before any map loads; the map screen started next
        // must still get every marker.
        Robolectric.buildActivity(ResultsView.class, ResultsViewTest.distanceRun()).create().destroy();
        Robolectric.buildActivity(DistanceMap.class).create().destroy();
        GoogleMap map = ResultsViewTest.loadedMap(start(DistanceMap.class, null));
        assertEquals(Arrays.asList("Start", "1 km", "2 km", "End"), ResultsViewTest.titles(map));
    }
}
