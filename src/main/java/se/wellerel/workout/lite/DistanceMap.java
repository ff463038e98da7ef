/*
 * Shows the recorded GPS route on a Google Map with a legend of pace ranges. The route has a start
 * marker, an end marker, a numbered marker after every kilometre or mile, and polyline pieces
 * coloured by speed level. onCreate requests the map asynchronously and starts DataTask, which
 * builds markers and lines off the UI thread from copies of GpsTracker's data. The task then waits
 * on mLatch until onMapLoaded releases it, so onPostExecute draws only on a loaded map. onDestroy
 * detaches the map callback and cancels the task.
 */
package se.wellerel.workout.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;

public class DistanceMap extends AppCompatActivity implements View.OnClickListener,
		GoogleMap.OnMapLoadedCallback {

	/**
	 * Menu.NONE is 0, so this id is 666; onOptionsItemSelected matches it to switch the map type.
	 */
	private static final int TOGGLE_MAP_ID = Menu.NONE + 666;

	private GoogleMap mMap;
	private String mDistanceQuantity;
	/**
	 * Route distance in metres between numbered markers: 1609.344 for miles, otherwise 1000.
	 */
	private float mDistanceInterval;

	private Button mCollapsedButton;
	private RelativeLayout mKmExpandedView;
	private RelativeLayout mMileExpandedView;

	/**
	 * Count of one, released by onMapLoaded; it lets DataTask finish only after mMap is set and
	 * the map has loaded.
	 */
	private CountDownLatch mLatch;
	private AsyncTask<Void, Void, Void> mTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);

		actionbar.setTitle("Map");

		// Created before the map request and DataTask start, so both onMapLoaded and the task see
		// the same latch.
		mLatch = new CountDownLatch(1);

		SupportMapFragment mapFragment = (SupportMapFragment)
				getSupportFragmentManager().findFragmentById(R.id.map_fragment);
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				mMap = googleMap;
				mMap.setOnMapLoadedCallback(DistanceMap.this);
				// Padding in pixels: 20 left, 60 top, 20 right, 0 bottom.
				mMap.setPadding(20, 60, 20, 0);
				mMap.getUiSettings().setAllGesturesEnabled(true);
			}
		});

		mCollapsedButton = findViewById(R.id.map_help_collapsed);
		mCollapsedButton.setOnClickListener(this);

		mKmExpandedView = findViewById(R.id.map_help_expanded_km);
		mKmExpandedView.setOnClickListener(this);

		mMileExpandedView = findViewById(R.id.map_help_expanded_miles);
		mMileExpandedView.setOnClickListener(this);

		SharedPreferences prefs = getSharedPreferences("TimeRunnerPrefs", Context.MODE_PRIVATE);
		// Defaults to "km"; any stored value other than "miles" is treated as kilometres here and
		// in onClick.
		mDistanceQuantity = prefs.getString("distance_quantity", "km");

		if (mDistanceQuantity.equals("miles")) {

			// Each limit is scaled by MILES_TO_KM for mile pace, then treated as minutes and
			// multiplied by 60000 for millisToMinutes; for example, a limit of 5 becomes 300000
			// ms.
			float limitOneMiles = GpsTracker.limitOne * SettingsActivity.MILES_TO_KM;
			float limitTwoMiles = GpsTracker.limitTwo * SettingsActivity.MILES_TO_KM;
			float limitThreeMiles = GpsTracker.limitThree * SettingsActivity.MILES_TO_KM;
			float limitFourMiles = GpsTracker.limitFour * SettingsActivity.MILES_TO_KM;

			TextView firstLimit = findViewById(R.id.map_first_speed_text_mile);
			// The five legend rows are: below the first limit, three ranges between neighbouring
			// limits, and above the fourth limit.
			firstLimit.setText("< " + TimeRunnerUtils.millisToMinutes((long) (limitOneMiles * 60000), false));

			TextView secondLimit = findViewById(R.id.map_second_speed_text_mile);
			secondLimit.setText(TimeRunnerUtils.millisToMinutes((long) (limitOneMiles * 60000), false) + " - "
					+ TimeRunnerUtils.millisToMinutes((long) (limitTwoMiles * 60000), false));

			TextView thirdLimit = findViewById(R.id.map_third_speed_text_mile);
			thirdLimit.setText(TimeRunnerUtils.millisToMinutes((long) (limitTwoMiles * 60000), false) + " - "
					+ TimeRunnerUtils.millisToMinutes(((long) (limitThreeMiles * 60000)), false));

			TextView fourthLimit = findViewById(R.id.map_fourth_speed_text_mile);
			fourthLimit.setText(TimeRunnerUtils.millisToMinutes((long) (limitThreeMiles * 60000), false) + " - "
					+ TimeRunnerUtils.millisToMinutes((long) (limitFourMiles * 60000), false));

			TextView fifthLimit = findViewById(R.id.map_fifth_speed_text_mile);
			fifthLimit.setText("> " + TimeRunnerUtils.millisToMinutes((long) (limitFourMiles * 60000), false));

		} else {
			TextView firstLimit = findViewById(R.id.map_first_speed_text);
			firstLimit.setText("< " + TimeRunnerUtils.millisToMinutes((long) (GpsTracker.limitOne * 60000), false));

			TextView secondLimit = findViewById(R.id.map_second_speed_text);
			secondLimit.setText(TimeRunnerUtils.millisToMinutes((long) (GpsTracker.limitOne * 60000), false) + " - "
					+ TimeRunnerUtils.millisToMinutes((long) (GpsTracker.limitTwo * 60000), false));

			TextView thirdLimit = findViewById(R.id.map_third_speed_text);
			thirdLimit.setText(TimeRunnerUtils.millisToMinutes((long) (GpsTracker.limitTwo * 60000), false) + " - "
					+ TimeRunnerUtils.millisToMinutes(((long) (GpsTracker.limitThree * 60000)), false));

			TextView fourthLimit = findViewById(R.id.map_fourth_speed_text);
			fourthLimit.setText(TimeRunnerUtils.millisToMinutes((long) (GpsTracker.limitThree * 60000), false) + " - "
					+ TimeRunnerUtils.millisToMinutes((long) (GpsTracker.limitFour * 60000), false));

			TextView fifthLimit = findViewById(R.id.map_fifth_speed_text);
			fifthLimit.setText("> " + TimeRunnerUtils.millisToMinutes((long) (GpsTracker.limitFour * 60000), false));
		}

		if (mDistanceQuantity.equals("miles")) {
			mDistanceInterval = 1609.344f;
		} else {
			mDistanceInterval = 1000;
		}

		// The task is kept so that onDestroy can cancel it.
		mTask = new DataTask().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMap != null) {
			// mMap stays null if the map never became ready, hence the check.
			mMap.setOnMapLoadedCallback(null);
		}
		// A task still waiting for the map would hold the shared AsyncTask executor for good.
		mTask.cancel(true);
	}

	/**
	 * The collapsed help button opens the legend for the unit in use. Tapping either expanded
	 * legend hides both legends and shows the button again.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.map_help_collapsed) {
			mCollapsedButton.setVisibility(Button.INVISIBLE);
			if (mDistanceQuantity.equals("miles")) {
				mKmExpandedView.setVisibility(RelativeLayout.INVISIBLE);
				mMileExpandedView.setVisibility(RelativeLayout.VISIBLE);
			} else {
				mMileExpandedView.setVisibility(RelativeLayout.INVISIBLE);
				mKmExpandedView.setVisibility(RelativeLayout.VISIBLE);
			}

		} else if (v.getId() == R.id.map_help_expanded_km) {
			mKmExpandedView.setVisibility(RelativeLayout.INVISIBLE);
			mMileExpandedView.setVisibility(RelativeLayout.INVISIBLE);
			mCollapsedButton.setVisibility(Button.VISIBLE);

		} else if (v.getId() == R.id.map_help_expanded_miles) {
			mKmExpandedView.setVisibility(RelativeLayout.INVISIBLE);
			mMileExpandedView.setVisibility(RelativeLayout.INVISIBLE);
			mCollapsedButton.setVisibility(Button.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, TOGGLE_MAP_ID, Menu.NONE, "Toggle satellite map")
				.setIcon(R.drawable.ic_menu_mapmode);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case TOGGLE_MAP_ID:
			// mMap is null until onMapReady runs, so a tap before then does nothing but is still
			// reported as handled.
			if (mMap != null) {
				if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
					mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				} else {
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
			}
			return true;

		case android.R.id.home:
			finish();
			return true;

		}
		// Returning false leaves unknown items to other handlers.
		return false;
	}

	/**
	 * Called by the map once it has finished loading; this lets the waiting DataTask go on to
	 * onPostExecute.
	 */
	public void onMapLoaded() {
		mLatch.countDown();
	}

	/**
	 * Builds all map overlays in the background, then adds them to mMap on the UI thread. It also
	 * computes the bounds that the camera zooms to.
	 */
	private class DataTask extends AsyncTask<Void, Void, Void> {

		private ArrayList<MarkerOptions> mMarkers;
		private ArrayList<PolylineOptions> mLines;
		private LatLngBounds mBounds;

		public DataTask() {
			mMarkers = new ArrayList<MarkerOptions>();
			mLines = new ArrayList<PolylineOptions>();
		}

		protected Void doInBackground(Void... params) {
			LatLngBounds.Builder builder = LatLngBounds.builder();
			@SuppressWarnings("unchecked")
			ArrayList<Location> locationsClone = (ArrayList<Location>) GpsTracker.locations.clone();
			// A reusable holder filled through set() at the end of each pass; after the loop it
			// holds the last point, which is used for the End marker.
			Location prevLocation = new Location("gps");
			float currentInterval = 0;
			int intervalCount = 0;

			boolean first = true;
			int locationsIndex = 0;
			LinkedHashMap<Integer, Integer> colorChanges = new LinkedHashMap<Integer, Integer>();
			// Colour changes are used only when GpsTracker reports them finished; otherwise the
			// empty map leaves the whole route as one line in the first colour.
			if (GpsTracker.colorRouteFinished) {
				colorChanges = (LinkedHashMap<Integer, Integer>) GpsTracker.colorRouteChanges.clone();
			}

			PolylineOptions currentLine = getPolyLine(GpsTracker.firstRouteInterval);

			for (Location location : locationsClone) {
				LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
				builder.include(point);

				if (first) {
					mMarkers.add(new MarkerOptions().position(point).title("Start").icon(BitmapDescriptorFactory
							.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
					first = false;
				} else {
					// Distance carries over between markers. With 1000 m, a total of 980 m plus a
					// 50 m step gives 1030, so the "1 km" marker goes here and 30 m carries on
					// toward 2000. Each point adds at most one marker, even when a single step is
					// longer than the interval.
					currentInterval += prevLocation.distanceTo(location);
					if (currentInterval >= mDistanceInterval) {
						intervalCount++;
						mMarkers.add(new MarkerOptions().position(point).title(intervalCount + " " + mDistanceQuantity).icon(
								BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
						currentInterval -= mDistanceInterval;
					}
				}
				currentLine.add(point);
				// At a change index the current line ends on this point and the new line starts on
				// the same point, so the coloured pieces join without a gap.
				if (colorChanges.containsKey(locationsIndex)) {
					mLines.add(currentLine);
					currentLine = getPolyLine(colorChanges.get(locationsIndex));
					currentLine.add(point);
				}
				prevLocation.set(location);
				locationsIndex++;
			}

			// With no locations, no markers, lines or bounds are made, and onPostExecute takes its
			// empty branch; mBounds is used only when lines exist.
			if (locationsClone.size() > 0) {
				mMarkers.add(new MarkerOptions().position(new LatLng(
						prevLocation.getLatitude(), prevLocation.getLongitude())).title("End")
						.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
				mLines.add(currentLine);
				mBounds = builder.build();
			}
			// Waits until the map has loaded, after the data is built, so the work overlaps with
			// map loading.
			try {
				// Interrupted when the activity is destroyed; the task is then cancelled and
				// onPostExecute does not run.
				mLatch.await();
			} catch (InterruptedException e) {
				// Nothing to do really
			}

			return null;
		}

		protected void onPostExecute(Void result) {
			// Both lists are non-empty exactly when at least one location was read.
			if (!mLines.isEmpty() && !mMarkers.isEmpty()) {
				// The 25 dp margin keeps the route's edge points away from the screen border.
				mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mBounds, convertDpToPixel(DistanceMap.this, 25)));
				for (MarkerOptions marker : mMarkers) {
					mMap.addMarker(marker);
				}

				for (PolylineOptions line : mLines) {
					mMap.addPolyline(line);
				}

			} else {
				// Zoom level 1 shows the whole world when there is no route to frame.
				mMap.moveCamera(CameraUpdateFactory.zoomTo(1.0f));
				Toast.makeText(DistanceMap.this, "No locations found...",
						Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Adding 0.5 before truncating rounds to the nearest pixel; 25 dp at density 2.625 gives
		 * 65.625 + 0.5 = 66.125, which becomes 66.
		 */
		private int convertDpToPixel(Context context, int dp) {
			float px = dp * (context.getResources().getDisplayMetrics().density);
			px += 0.50f;
			return (int) px;
		}

		/**
		 * Levels 1 to 5 each map to their own ARGB colour, and any other level maps to a sixth
		 * colour; every line is 4 pixels wide.
		 */
		private PolylineOptions getPolyLine(Integer level) {
			if (level.intValue() == 1) {
				return new PolylineOptions().width(4).color(0xFFCC0000);
			} else if (level.intValue() == 2) {
				return new PolylineOptions().width(4).color(0xFFFF6600);
			} else if (level.intValue() == 3) {
				return new PolylineOptions().width(4).color(0xFFFF9900);
			} else if (level.intValue() == 4) {
				return new PolylineOptions().width(4).color(0xFFFFCC00);
			} else if (level.intValue() == 5) {
				return new PolylineOptions().width(4).color(0xFFFFFF00);
			} else {
				return new PolylineOptions().width(4).color(0xFF99CC33);
			}
		}
	}
}
