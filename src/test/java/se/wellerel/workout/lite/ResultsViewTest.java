/*
 * Checks how ResultsView shows a finished run from its intent: text fields, kilometre and mile
 * conversion, the altitude and pace chart, the laps dialog, and the route map. route fills the
 * static GpsTracker.locations; loadedMap waits until the map fragment holds markers or a toast has
 * been shown; MapContents reads back the markers and polylines the view added. Each test sets
 * GpsTracker state before start, so it is in place when the view builds its map.
 */
package se.wellerel.workout.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapContents;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResultsViewTest extends DeviceCase {
    /** A route north along one meridian, one location per given number of metres. */
    static void route(int points, double metres) {
        // The list is static, so clearing it stops locations from an earlier route from staying in
        // it.
        GpsTracker.locations.clear();
        for (int i = 0; i < points; i++) {
            Location location = new Location("gps");
            // About 111250 m per degree of latitude: 100 m adds 100 / 111250 ≈ 0.000899 degrees.
            location.setLatitude(55.7 + i * metres / 111250.0);
            location.setLongitude(13.2);
            GpsTracker.locations.add(location);
        }
    }

    static GoogleMap loadedMap(FragmentActivity activity) {
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        // A one-element array lets the callback lambda hand the map back out.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        // A route without locations shows a toast and adds no markers, so either condition ends
        // the wait.
        await("the route on the map", () -> map[0] != null
                && (!MapContents.markers(map[0]).isEmpty() || ShadowToast.getLatestToast() != null));
        return map[0];
    }

    static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : MapContents.markers(map)) {
            titles.add(marker.options.getTitle());
        }
        return titles;
    }

    /**
     * A baseline distance-run intent; tests change or remove single extras from it.
     */
    static Intent distanceRun() {
        Intent intent = new Intent();
        intent.putExtra("runMode", "distance");
        intent.putExtra("totalTime", "00:12:10");
        intent.putExtra("totalDistance", 2405f);
        intent.putExtra("pace", "05:04");
        intent.putStringArrayListExtra("kmLaps", new ArrayList<>(Arrays.asList("01: 00:05:00", "02: 00:05:10", "03: 00:02:00")));
        intent.putStringArrayListExtra("mileLaps", new ArrayList<>(Arrays.asList("01: 00:08:10", "02: 00:04:00")));
        intent.putExtra("paces", new ArrayList<>(Arrays.asList(5.0f, 5.5f)));
        intent.putExtra("altitudes", new ArrayList<>(Arrays.asList(10.0, 12.0)));
        return intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void distanceResultWithChartLapsAndMap() {
        // 25 points 100 m apart span 2400 m, enough for a 1 km and a 2 km marker.
        route(25, 100);
        // One colour change at location 10 splits the route into the two polylines checked below.
        GpsTracker.colorRouteChanges.put(10, 4);
        GpsTracker.colorRouteFinished = true;
        GpsTracker.firstRouteInterval = 2;
        ResultsView view = start(ResultsView.class, distanceRun());

        assertEquals("00:12:10", text(view, R.id.result_time));
        assertEquals("2.40", text(view, R.id.result_distance));
        // The unit preference is not set here, so kilometres are shown.
        assertEquals("kilometer", text(view, R.id.result_distance_unit));
        assertEquals("05:04", text(view, R.id.result_min_per_km));
        // A distance run hides the low-pace row.
        assertEquals(View.GONE, view.findViewById(R.id.result_low_pace_relative).getVisibility());
        LineData chart = ((LineChart) view.findViewById(R.id.chart)).getData();
        assertEquals("Altitude (m)", chart.getDataSets().get(0).getLabel());
        // Data set 0 holds altitudes and data set 1 paces; entry 1 is the second pace, 5.5.
        assertEquals(5.5f, chart.getDataSets().get(1).getEntryForIndex(1).getY(), 0f);

        view.findViewById(R.id.laps_button).performClick();
        Dialog laps = ShadowDialog.getLatestDialog();
        ListView list = laps.findViewById(android.R.id.list);
        // One row per entry of kmLaps.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("02: 00:05:10", list.getAdapter().getItem(1));
        laps.dismiss();

        GoogleMap map = loadedMap(view);
        assertEquals(Arrays.asList("Start", "1 km", "2 km", "End"), titles(map));
        List<PolylineOptions> lines = MapContents.lines(map);
        assertEquals(2, lines.size());
        assertEquals(0xFFFF6600, lines.get(0).getColor());
        assertEquals(0xFFFFCC00, lines.get(1).getColor());

        View mapView = ((SupportMapFragment) view.getSupportFragmentManager().findFragmentById(R.id.map_fragment)).getView();
        long now = SystemClock.uptimeMillis();
        // A down followed by an up at the same point counts as a tap, which opens the full map.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 50, 0));
        assertEquals(DistanceMap.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());

        // The home item finishes the activity.
        view.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(view.isFinishing());
    }

    @Test
    public void milesConvertDistancePaceAndChart_noDataWithoutSamples() {
        prefs().edit().putString("distance_quantity", "miles").apply();
        Intent intent = distanceRun();
        intent.putExtra("pace", "02:29");
        ResultsView view = start(ResultsView.class, intent);
        // 2405 m / 1609.344 ≈ 1.494 miles, shown as 1.49.
        assertEquals("1.49", text(view, R.id.result_distance));
        assertEquals("miles", text(view, R.id.result_distance_unit));
        // 02:29 per km is 149 s; 149 × 1.609344 ≈ 239.8 s, shown as 03:59 per mile.
        assertEquals("03:59", text(view, R.id.result_min_per_km));
        assertEquals("min / mile", text(view, R.id.result_min_per_km_unit));
        LineData chart = ((LineChart) view.findViewById(R.id.chart)).getData();
        assertEquals("Pace (min/mile)", chart.getDataSets().get(1).getLabel());
        // Pace samples are stored per km and multiplied by 1.609344 for miles.
        assertEquals(5.0f * 1.609344f, chart.getDataSets().get(1).getEntryForIndex(0).getY(), 1e-4f);
        // The 10.0 m altitude becomes 10 / 0.3048 ≈ 32.81 feet.
        assertEquals(32.81f, chart.getDataSets().get(0).getEntryForIndex(0).getY(), 0.01f);
        view.findViewById(R.id.laps_button).performClick();
        // In miles the dialog lists the two mileLaps instead of the three kmLaps.
        assertEquals(2, ((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list)).getAdapter().getCount());

        intent.removeExtra("paces");
        // Without pace samples the chart gets no data and shows its no-data text.
        ResultsView bare = start(ResultsView.class, intent);
        LineChart empty = bare.findViewById(R.id.chart);
        assertEquals(null, empty.getData());
        assertEquals("No data", empty.getNoDataText());
        GoogleMap map = loadedMap(bare);
        // No route was given in this test, so the map shows the toast and no markers.
        assertEquals("No locations found...", ShadowToast.getTextOfLatestToast());
        assertTrue(MapContents.markers(map).isEmpty());
    }

    @Test
    public void intervalResultInMiles() {
        prefs().edit().putString("distance_quantity", "miles").apply();
        Intent intent = new Intent();
        intent.putExtra("runMode", "interval");
        intent.putExtra("intervalChoice", "time");
        intent.putExtra("totalDistance", 3005f);
        intent.putExtra("pace", "04:00");
        intent.putExtra("lowPace", "06:00");
        intent.putExtra("lowValue", 2.5f);
        intent.putExtra("highValue", 1.0f);
        intent.putExtra("respititionsValue", 3);
        intent.putStringArrayListExtra("intervalLaps", new ArrayList<>(Arrays.asList("01: 1,25 (L)", "02: 0.50 (H)")));
        ResultsView view = start(ResultsView.class, intent);
        // The intent has no totalTime, and the field shows 00:00:00.
        assertEquals("00:00:00", text(view, R.id.result_time));
        assertEquals(View.GONE, view.findViewById(R.id.result_min_per_km_relative).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.result_repetitions_relative).getVisibility());
        // The overall pace 04:00 per km is 240 s; 240 × 1.609344 ≈ 386.2 s gives 06:26 per mile.
        assertEquals("06:26", text(view, R.id.result_high_pace));
        // 06:00 per km is 360 s; 360 × 1.609344 ≈ 579.4 s gives 09:39 per mile.
        assertEquals("09:39", text(view, R.id.result_low_pace));
        // With the time choice, the low value 2.5 is shown as minutes and seconds, 02:30.
        assertEquals("02:30", text(view, R.id.result_low_interval_value));
        assertEquals("time", text(view, R.id.result_high_interval_unit));
        assertEquals("3", text(view, R.id.result_repetitions_value));

        view.findViewById(R.id.laps_button).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // Lap distances are converted too, comma decimals included: 1.25 / 1.609344 ≈ 0.78 and
        // 0.50 / 1.609344 ≈ 0.31.
        assertEquals("01: 0.78 (L)", list.getAdapter().getItem(0));
        assertEquals("02: 0.31 (H)", list.getAdapter().getItem(1));

        intent.putExtra("intervalChoice", "distance");
        ResultsView distance = start(ResultsView.class, intent);
        // With the distance choice, the same 2.5 km becomes 2.5 / 1.609344 ≈ 1.55 miles.
        assertEquals("1.55", text(distance, R.id.result_low_interval_value));
        assertEquals("miles", text(distance, R.id.result_low_interval_unit));
    }

    @Test
    public void markersCarryTheRemainderToTheNextOne() {
        // 13 points 300 m apart span 3600 m, so three kilometre markers fit.
        route(13, 300);
        ResultsView view = start(ResultsView.class, distanceRun());
        GoogleMap map = loadedMap(view);
        List<Marker> markers = MapContents.markers(map);
        assertEquals(Arrays.asList("Start", "1 km", "2 km", "3 km", "End"), titles(map));
        // Location 4 is the first at or past 1000 m (1200 m); the 200 m overshoot counts toward
        // the next marker, which lands on location 7 at 2100 m rather than 1000 m further on at
        // location 8, and then location 10 at 3000 m.
        assertEquals(GpsTracker.locations.get(4).getLatitude(), markers.get(1).options.getPosition().latitude, 1e-9);
        assertEquals(GpsTracker.locations.get(7).getLatitude(), markers.get(2).options.getPosition().latitude, 1e-9);
        assertEquals(GpsTracker.locations.get(10).getLatitude(), markers.get(3).options.getPosition().latitude, 1e-9);
    }

    @Test
    public void colourChangesSplitTheRouteIntoJoinedSegments() {
        // Five points with colour changes at locations 1 and 3 give three segments.
        route(5, 100);
        GpsTracker.colorRouteChanges.put(1, 3);
        GpsTracker.colorRouteChanges.put(3, 5);
        GpsTracker.colorRouteFinished = true;
        GpsTracker.firstRouteInterval = 2;
        GoogleMap map = loadedMap(start(ResultsView.class, distanceRun()));
        List<PolylineOptions> lines = MapContents.lines(map);
        assertEquals(3, lines.size());
        assertEquals(0xFFFF6600, lines.get(0).getColor());
        // Each segment ends on the change point where the next one begins, so the pieces hold 2, 3
        // and 2 points: 0–1, 1–3 and 3–4.
        assertEquals(2, lines.get(0).getPoints().size());
        assertEquals(0xFFFF9900, lines.get(1).getColor());
        assertEquals(3, lines.get(1).getPoints().size());
        assertEquals(0xFFFFFF00, lines.get(2).getColor());
        assertEquals(2, lines.get(2).getPoints().size());
    }
}
