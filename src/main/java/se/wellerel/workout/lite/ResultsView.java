/*
 * Shows the summary of a finished run: it reads totals, paces, altitudes and lap lists from the
 * launching intent, converts them to miles and feet when the stored "distance_quantity" preference
 * is "miles", and fills the chart, the text rows and a laps dialog. The route map is built off the
 * UI thread by DataTask from a snapshot of GpsTracker's recorded locations. DataTask waits on a
 * one-count latch that onMapLoaded releases, so onPostExecute only draws markers and colored
 * polylines once mMap is set and loaded. onCreate must create the latch and set mDistanceInterval
 * before it starts the task, and onDestroy cancels the task.
 */
package se.wellerel.workout.lite;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CountDownLatch;

public class ResultsView extends AppCompatActivity implements GoogleMap.OnMapLoadedCallback {

    /**
     * Either "km" (the default) or "miles"; every unit choice and label on this screen compares
     * against the value "miles".
     */
    String mDistanceQuantity;
    
    /**
     * Meters between numbered route markers; DataTask reads it in the background, so it is
     * assigned before the task starts.
     */
    private float mDistanceInterval;
    private String mRunMode;
    private Intent mIntent;
    private Context mContext;
    private ArrayAdapter<String> mAdapter;
    private GoogleMap mMap;
    /**
     * Count of one, released by onMapLoaded; DataTask blocks on it so map drawing never happens
     * before the map is ready.
     */
    private CountDownLatch mLatch;
    /**
     * Kept so onDestroy can cancel it while it is still waiting on the latch.
     */
    private DataTask mTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.results_screen);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
       
        mContext = this;
        mIntent = getIntent();
        SharedPreferences settings = getSharedPreferences("TimeRunnerPrefs", 0);
        mDistanceQuantity = settings.getString("distance_quantity", "km");
        mRunMode = mIntent.getStringExtra("runMode");

        // Created before the map is requested so onMapLoaded can never count down a latch that
        // does not exist yet.
        mLatch = new CountDownLatch(1);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        // mMap is only set here, asynchronously; DataTask reaches onPostExecute only after
        // onMapLoaded, which this callback registers, so mMap is non-null by then.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                mMap = map;
                mMap.setOnMapLoadedCallback(ResultsView.this);
                mMap.setPadding(20, 60, 20, 0);

                // Listen to marker click-events so that we can override the defaults
                // and not show the info windows and not move the map etc.
                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Marker clicked so consume event to avoid popup and map movement.
                        return true;
                    }
                });

                // A tap anywhere on the small map opens the separate DistanceMap screen rather
                // than panning this one.
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(final LatLng point) {
                        Intent mapOverview = new Intent(ResultsView.this, DistanceMap.class);
                        startActivity(mapOverview);
                    }
                });

                // Disable user interaction on the map.
                mMap.getUiSettings().setAllGesturesEnabled(false);
            }
        });

        LineChart mChart = findViewById(R.id.chart);
       
        mChart.getDescription().setEnabled(false);
        mChart.setTouchEnabled(false);
        mChart.setNoDataText("No data");
        mChart.setNoDataTextColor(Color.RED);

        // The info paint draws the "No data" text, enlarged here to 20 dp.
        Paint p = mChart.getPaint(Chart.PAINT_INFO);
        if (p != null) {
            p.setTextSize(Utils.convertDpToPixel(20f));
        }

        mChart.getLegend().setTextSize(16);
        mChart.getXAxis().setDrawLabels(false);
        mChart.getXAxis().setDrawGridLines(false);

        // The left axis carries altitude and the right axis pace, so each axis text uses the same
        // color as its line.
        mChart.getAxisLeft().setTextColor(Color.parseColor("#0033FF"));		
        mChart.getAxisLeft().setDrawGridLines(false);
        mChart.getAxisLeft().setTextSize(14f);
		
        mChart.getAxisRight().setTextColor(Color.parseColor("#006600"));
        mChart.getAxisRight().setDrawGridLines(false);
        mChart.getAxisRight().setTextSize(14f);
        
        // Unchecked casts: the extras must be an ArrayList of Float and an ArrayList of Double; if
        // either is missing the chart keeps its "No data" text.
        ArrayList<Float> paces = (ArrayList<Float>) mIntent.getSerializableExtra("paces");
        ArrayList<Double> altitudes = (ArrayList<Double>) mIntent.getSerializableExtra("altitudes");

        if (paces != null && altitudes != null) {
            String paceLabel;
            String altitudeLabel;
            if (mDistanceQuantity.equals("miles")) {
                // Convert from km and meters to miles and feet.
                ArrayList<Float> convertedPaces = new ArrayList<Float>();
                for (Float pace: paces) {
                    // Multiplies minutes per km by SettingsActivity.MILES_TO_KM to get minutes per
                    // mile, the same factor formatPace applies.
                    convertedPaces.add(pace * SettingsActivity.MILES_TO_KM);
                }
                ArrayList<Double> convertedAltitudes = new ArrayList<Double>();
                for (Double altitude: altitudes) {
                    convertedAltitudes.add(altitude * SettingsActivity.M_TO_FEET);
                }
                paces = convertedPaces;
                altitudes = convertedAltitudes;
                
                paceLabel = "Pace (min/mile)";
                altitudeLabel = "Altitude (feet)";
            } else {
                paceLabel = "Pace (min/km)";
                altitudeLabel = "Altitude (m)";
            }

            List<Entry> paceValues = new ArrayList<Entry>();
            // The x value is the sample index, so pace and altitude line up by position rather
            // than by time or distance.
            for (int i = 0; i < paces.size(); i++) {
                float value = paces.get(i);
                paceValues.add(new Entry(i, value));
            }

            List<Entry> altitudeValues = new ArrayList<Entry>();
            for (int i = 0; i < altitudes.size(); i++) {
                double value = altitudes.get(i);
                altitudeValues.add(new Entry(i, (float) value));
            }

            // Create a dataset with the pace, drawn as a line on the right axis.
            LineDataSet set1 = new LineDataSet(paceValues, paceLabel);
            set1.setAxisDependency(YAxis.AxisDependency.RIGHT);
            set1.setColor(Color.parseColor("#006600"));
            set1.setDrawValues(false);
            set1.setDrawCircles(false);
            set1.setLineWidth(3.0f);
            
            // Create a dataset with the altitude which will be colored as the background of the graph.
            LineDataSet set2 = new LineDataSet(altitudeValues, altitudeLabel);
            set2.setAxisDependency(YAxis.AxisDependency.LEFT);
            set2.setColor(Color.parseColor("#0033FF"));
            set2.setFillColor(Color.parseColor("#6699FF"));
            set2.setDrawFilled(true);
            set2.setDrawValues(false);
            set2.setDrawCircles(false);
            set2.setFillAlpha(255);
            set2.setLineWidth(3.0f);
            
            // Data is attached only when at least one series has points; with both empty the chart
            // shows the red "No data" text instead.
            if (!altitudeValues.isEmpty() || !paceValues.isEmpty()) {
                // Create a data object with the data sets
                List<ILineDataSet> dataSets = new ArrayList<>();
                dataSets.add(set2); // add the data sets to display the altitude first
                dataSets.add(set1); // and then the pace on top
                LineData data = new LineData(dataSets);
                mChart.setData(data);
            }
            mChart.invalidate();
        }

        String totalTime = mIntent.getStringExtra("totalTime");
        // A literal "null" string is treated the same as a missing value.
        if (totalTime == null || totalTime.equals("") || totalTime.equals("null")) {
            totalTime = "00:00:00";
        }
        ((TextView) findViewById(R.id.result_time)).setText(totalTime);
        
        float totalDistance = mIntent.getFloatExtra("totalDistance", 0);
        // Takes 5 meters off before converting to km and clamps at zero, e.g. 1234 m gives 1.229
        // km and any run under 5 m shows 0.
        Float flooredDistance = totalDistance - 5;
        Float shownDistance = flooredDistance / 1000f;
        if (shownDistance < 0) {
            shownDistance = 0f;
        }

        TextView distanceTV = findViewById(R.id.result_distance_unit);
        if (mDistanceQuantity.equals("miles")) {
            distanceTV.setText("miles");
            // The km value is converted after the offset and clamp, so miles use the same
            // rounded-down distance.
            shownDistance *= SettingsActivity.KM_TO_MILES;
        } else {
            distanceTV.setText("kilometer");
        }
        
        NumberFormat formatToTwo = ConvertUtils.getTwoFractionFormatter();
        String formattedDistance = formatToTwo.format(shownDistance);
        ((TextView) findViewById(R.id.result_distance)).setText(formattedDistance);

        // mRunMode comes from the intent and must be non-null; any value other than "interval"
        // gets the distance-run layout.
        if (mRunMode.equals("interval")) {
            ab.setTitle("Interval Run");

            // Hide irrelevant rows.
            findViewById(R.id.result_min_per_km_relative).setVisibility(View.GONE);
            findViewById(R.id.result_low_pace_relative).setVisibility(View.VISIBLE);
            findViewById(R.id.result_high_pace_relative).setVisibility(View.VISIBLE);
            findViewById(R.id.result_low_interval_relative).setVisibility(View.VISIBLE);
            findViewById(R.id.result_high_interval_relative).setVisibility(View.VISIBLE);
            findViewById(R.id.result_repetitions_relative).setVisibility(View.VISIBLE);

            // Set interval values from intent.
            String lowPace = mIntent.getStringExtra("lowPace");
            // In interval mode the "pace" extra is the high pace and "lowPace" the low one; both
            // go through formatPace for the unit and missing-value handling.
            String highPace = mIntent.getStringExtra("pace");
            highPace = formatPace(highPace);
            lowPace = formatPace(lowPace);

            ((TextView) findViewById(R.id.result_high_pace)).setText(highPace);
            ((TextView) findViewById(R.id.result_low_pace)).setText(lowPace);
            if (mDistanceQuantity.equals("miles")) {
                ((TextView) findViewById(R.id.result_low_pace_unit)).setText("min / mile");
                ((TextView) findViewById(R.id.result_high_pace_unit)).setText("min / mile");
            } else {
                ((TextView) findViewById(R.id.result_low_pace_unit)).setText("min / km");
                ((TextView) findViewById(R.id.result_high_pace_unit)).setText("min / km");
            }

            float lowValueFloat = mIntent.getFloatExtra("lowValue", 0);
            float highValueFloat = mIntent.getFloatExtra("highValue", 0);
            int repetitions = mIntent.getIntExtra("respititionsValue", 0);
            String intervalChoice = mIntent.getStringExtra("intervalChoice");

            String lowValueString = "";
            String highValueString = "";
            // intervalChoice must be non-null; a value other than "time" or "distance" leaves both
            // interval values empty.
            if (intervalChoice.equals("time")) {

                ((TextView) findViewById(R.id.result_low_interval_unit)).setText("time");
                ((TextView) findViewById(R.id.result_high_interval_unit)).setText("time");

                int lowMinutes = (int) lowValueFloat;
                NumberFormat formatToInt = ConvertUtils.getTwoIntFormatter();
                // The float holds minutes with a fractional part, e.g. 2.5 becomes 2 minutes and
                // (0.5 × 60) = 30 seconds, shown as minutes ":" seconds; seconds are truncated,
                // not rounded.
                lowValueString = formatToInt.format(lowMinutes) + ":" + formatToInt.format((int) ((lowValueFloat - lowMinutes) * 60));

                int highMinutes = (int) highValueFloat;
                highValueString = formatToInt.format(highMinutes) + ":" + formatToInt.format((int) ((highValueFloat - highMinutes) * 60));

            } else if (intervalChoice.equals("distance")) {
                if (mDistanceQuantity.equals("miles")) {
                    ((TextView) findViewById(R.id.result_low_interval_unit)).setText("miles");
                    ((TextView) findViewById(R.id.result_high_interval_unit)).setText("miles");
                    // Interval distances arrive in km and are converted only for display.
                    lowValueFloat *= SettingsActivity.KM_TO_MILES;
                    highValueFloat *= SettingsActivity.KM_TO_MILES;
                } else {
                    ((TextView) findViewById(R.id.result_low_interval_unit)).setText("kilometer");
                    ((TextView) findViewById(R.id.result_high_interval_unit)).setText("kilometer");
                }

                NumberFormat nf = ConvertUtils.getTwoFractionFormatter();
                lowValueString = nf.format(lowValueFloat);
                highValueString = nf.format(highValueFloat);
            }

            ((TextView) findViewById(R.id.result_low_interval_value)).setText(lowValueString);
            ((TextView) findViewById(R.id.result_high_interval_value)).setText(highValueString);
            ((TextView) findViewById(R.id.result_repetitions_value)).setText(Integer.toString(repetitions));
        } else {
            ab.setTitle("Distance Run");
            
            // Hide irrelevant rows.
            findViewById(R.id.result_min_per_km_relative).setVisibility(View.VISIBLE);
            findViewById(R.id.result_low_pace_relative).setVisibility(View.GONE);
            findViewById(R.id.result_high_pace_relative).setVisibility(View.GONE);
            findViewById(R.id.result_low_interval_relative).setVisibility(View.GONE);
            findViewById(R.id.result_high_interval_relative).setVisibility(View.GONE);
            findViewById(R.id.result_repetitions_relative).setVisibility(View.GONE);
            
            String paceStr = mIntent.getStringExtra("pace");
            paceStr = formatPace(paceStr);
            ((TextView) findViewById(R.id.result_min_per_km)).setText(paceStr);
            TextView paceTextView = findViewById(R.id.result_min_per_km_unit);
            if (mDistanceQuantity.equals("miles")) {
                paceTextView.setText("min / mile");
            } else {
                paceTextView.setText("min / km");
            }
        }

        // Chooses the lap list by run mode and unit: distance runs use "mileLaps" or "kmLaps";
        // interval runs use "intervalLaps", shown as times for distance intervals and as distances
        // for time intervals.
        findViewById(R.id.laps_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                Dialog viewLaps = new Dialog(mContext);
                viewLaps.setContentView(R.layout.laps_screen);

                ArrayList<String> lapValues = null;

                if (mRunMode.equals("distance")) {
                    if (mDistanceQuantity.equals("miles")) {
                        viewLaps.setTitle("Mile splits");
                        lapValues = mIntent.getStringArrayListExtra("mileLaps");
                    } else {
                        viewLaps.setTitle("Kilometer splits");
                        lapValues = mIntent.getStringArrayListExtra("kmLaps");
                    }
                } else if (mRunMode.equals("interval")) {
                    String intervalChoice = mIntent.getStringExtra("intervalChoice");
                    lapValues = mIntent.getStringArrayListExtra("intervalLaps");

                    if (intervalChoice.equals("distance")) {
                        viewLaps.setTitle("Interval splits (time)");
                    } else if (intervalChoice.equals("time")) {
                        if (mDistanceQuantity.equals("miles")) {
                            viewLaps.setTitle("Interval splits (miles)");
                            // Only the distance-valued laps of time intervals are rewritten for
                            // miles; distance-interval laps hold times and are shown as they are.
                            lapValues = convertDistance(lapValues);
                        } else {
                            viewLaps.setTitle("Interval splits (km)");
                        }
                    }
                }

                // With no list in the intent the dialog still opens, just with an empty list.
                if (lapValues != null) {
                    mAdapter = new ArrayAdapter<String>(mContext, R.layout.lap_list, lapValues);

                    ListView lv = viewLaps.findViewById(android.R.id.list);
                    lv.setAdapter(mAdapter);
                }

                viewLaps.show();
            }
        });

        if (mDistanceQuantity.equals("miles")) {
            // One mile is 1609.344 meters, so mile markers fall every mile of accumulated GPS
            // distance.
            mDistanceInterval = 1609.344f;
        } else {
            mDistanceInterval = 1000.0f;
        }

        mTask = new DataTask();
        // Started last so mIntent, mDistanceQuantity, mDistanceInterval and mLatch are all set
        // before the background thread reads them.
        mTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A task still waiting for the map would hold the shared AsyncTask executor for good.
        mTask.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Returns "--:--" for a missing value, the string as given for km, and for miles parses "M:S"
     * as seconds, scales by MILES_TO_KM and reformats.
     */
    private String formatPace(String paceStr) {
        if (paceStr == null || paceStr.equals("") || paceStr.equals("null")) {
            paceStr = "--:--";
        } else {
            if (mDistanceQuantity.equals("miles")) {
                // Convert min/km to min/mile
                String paceMinutes[] = paceStr.split(":");
                // Both parts are parsed as floats and truncated to int, so "5.0:30.9" gives 5
                // minutes and 30 seconds.
                int paceMinutesMin = (int) Float.parseFloat(paceMinutes[0]);
                int paceMinutesSec = (int) Float.parseFloat(paceMinutes[1]);
                // E.g. "5:30" gives 330 seconds; the scaled seconds are split into whole minutes
                // and the truncated rest, so 531.4 s becomes 8 and 51.
                float paceSeconds = (paceMinutesMin * 60) + paceMinutesSec;

                float milePace = paceSeconds * SettingsActivity.MILES_TO_KM;

                int minutes = ((int) milePace) / 60;
                float seconds = milePace - (minutes * 60);

                NumberFormat formatToInt = ConvertUtils.getTwoIntFormatter();
                paceStr = formatToInt.format(minutes) + ":" + formatToInt.format((int) seconds);
            }
        }
        
        return paceStr;
    }

    /**
     * Rebuilds each interval lap as a two-digit lap number, the distance in miles and an L or H
     * tag; the input entries must contain ":" and later " (" or substring throws.
     */
    private ArrayList<String> convertDistance(ArrayList<String> intervalLaps) {
        NumberFormat nf = ConvertUtils.getTwoFractionFormatter();
        int count = 1;
        ListIterator<String> iterator = intervalLaps.listIterator();
        ArrayList<String> convertedIntervalLaps = new ArrayList<String>();
        
        while (iterator.hasNext()) {
            String element = iterator.next();
            // Commas become dots so a locale-formatted km value like "1,25" parses as 1.25.
            element = element.replace(",", ".");
            // Keeps the text between the first ":" and the character before "(", e.g. "03: 1.25
            // (L)" yields " 1.25", which parseFloat accepts despite the surrounding spaces.
            element = element.substring(element.indexOf(":") + 1, element.indexOf("(") - 1);
            String convertedElement = nf.format(Float.parseFloat(element) * SettingsActivity.KM_TO_MILES);
            // The original label is discarded: odd positions are tagged (L) and even ones (H), and
            // numbers below 10 get a leading zero, e.g. the second lap becomes "02: x (H)".
            String convertedLap = (count < 10 ? "0" : "") + count + ((count % 2 == 0) ? ": " + convertedElement + " (H)" : ": " + convertedElement + " (L)");
            convertedIntervalLaps.add(convertedLap);
            count++;
        }
        return convertedIntervalLaps;
    }

    @Override
    public void onMapLoaded() {
        // Releases DataTask, which may already be blocked waiting for this.
        mLatch.countDown();
    }
    
    /**
     * Builds markers, colored route segments and bounds in the background, then waits for the map
     * and adds them on the UI thread.
     */
    private class DataTask extends AsyncTask<Void, Void, Void> {

        private ArrayList<MarkerOptions> mMarkers;
        private ArrayList<PolylineOptions> mLines;
        private LatLngBounds mBounds;
        
        public DataTask() {
            mMarkers = new ArrayList<MarkerOptions>();
            mLines = new ArrayList<PolylineOptions>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            boolean isFirstMarker = true;
            float distance = 0;
            Location prevLocation = new Location("gps");
            String markerTitle;
            int markerCount = 0;
            LatLng latLng;
            MarkerOptions marker;
            int count = 0;
            LatLngBounds.Builder builder = LatLngBounds.builder();
            
            // A clone of the shared list, so recording code changing GpsTracker.locations does not
            // disturb this loop.
            ArrayList<Location> locations = (ArrayList<Location>) GpsTracker.locations.clone();

            // Maps a location index to a route index at which the line color changes; it stays
            // empty unless GpsTracker.colorRouteFinished is set.
            LinkedHashMap<Integer, Integer> colorChanges = new LinkedHashMap<>();
            if (GpsTracker.colorRouteFinished) {
                colorChanges = (LinkedHashMap<Integer, Integer>) GpsTracker.colorRouteChanges.clone();
            }

            PolylineOptions polyLine = getPolyLine(GpsTracker.firstRouteInterval);

            for (Location r : locations) {
                latLng = new LatLng(r.getLatitude(), r.getLongitude());

                builder.include(latLng);

                if (isFirstMarker) {
                    marker = new MarkerOptions().position(latLng).title("Start").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                    mMarkers.add(marker);
                    isFirstMarker = false;
                } else {
                    // Distance accumulates between consecutive points and the interval is
                    // subtracted when a marker is placed, so overshoot carries over: at a 1000 m
                    // interval, reaching 1003 m places marker 1 and restarts from 3 m.
                    distance += prevLocation.distanceTo(r);

                    // At most one marker is placed per location, even if a single jump covers more
                    // than one interval.
                    if (distance >= mDistanceInterval) {
                        markerCount++;
                        markerTitle = markerCount + " " + mDistanceQuantity;
                        marker = new MarkerOptions().position(latLng).title(markerTitle).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
                        mMarkers.add(marker);
                        distance = distance - mDistanceInterval;
                    }
                }

                polyLine.add(latLng);

                if (colorChanges.containsKey(count)) {
                    // The finished segment is stored and the new one starts at the same point, so
                    // consecutive colored segments join without a gap.
                    mLines.add(polyLine);
                    Integer routeIndex = colorChanges.get(count);
                    polyLine = getPolyLine(routeIndex);
                    polyLine.add(latLng);
                }

                prevLocation.set(r);
                count++;
            }

            // The End marker, last segment and bounds exist only when there was at least one
            // location, which makes mLines and mMarkers non-empty exactly when mBounds is set.
            if (locations.size() > 0) {
                mMarkers.add(new MarkerOptions().position(new LatLng(prevLocation.getLatitude(), prevLocation.getLongitude())).title("End").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                mLines.add(polyLine);

                mBounds = builder.build();
            }

            try {
                // Block the map update until the map has been fully loaded.
                mLatch.await();
            } catch (InterruptedException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The non-empty check also guarantees mBounds is non-null, since all three are filled
            // together.
            if (!mLines.isEmpty() && !mMarkers.isEmpty()) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mBounds, convertDpToPixel(ResultsView.this, 25)));

                for (MarkerOptions marker : mMarkers) {
                    mMap.addMarker(marker);
                }

                for (PolylineOptions polyLine : mLines) {
                    mMap.addPolyline(polyLine);
                }
            } else {
                // With no route the map is zoomed out to the whole world and the user is told no
                // locations were recorded.
                mMap.moveCamera(CameraUpdateFactory.zoomTo(1.0f));
                Toast.makeText(ResultsView.this, "No locations found...", Toast.LENGTH_LONG).show();
            }
        }
        
        private int convertDpToPixel(Context ctx, int dp) {
          float density = ctx.getResources().getDisplayMetrics().density;
          // Rounds to the nearest pixel, e.g. 25 dp at density 2.0 gives 50.5, truncated to 50.
          return (int) (dp * density + 0.5f);
        }

        /**
         * Route indexes 1 to 5 each get their own color and any other value gets the last color;
         * routeIndex must not be null, because comparing it with an int unboxes it.
         */
        private PolylineOptions getPolyLine(Integer routeIndex) {
            if (routeIndex == 1) {
                return new PolylineOptions().width(4).color(0xFFCC0000);
            } else if (routeIndex == 2) {
                return new PolylineOptions().width(4).color(0xFFFF6600);
            } else if (routeIndex == 3) {
                return new PolylineOptions().width(4).color(0xFFFF9900);
            } else if (routeIndex == 4) {
                return new PolylineOptions().width(4).color(0xFFFFCC00);
            } else if (routeIndex == 5) {
                return new PolylineOptions().width(4).color(0xFFFFFF00);
            } else {
                return new PolylineOptions().width(4).color(0xFF99CC33);
            }
        }
    }

}
