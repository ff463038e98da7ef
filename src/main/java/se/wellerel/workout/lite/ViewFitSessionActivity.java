/*
 * Opens a saved workout from a Fit session intent: the session identifier is used as a numeric run
 * id, and a background thread reads the matching XML file from StartScreen.STORE_LOCATION. The
 * thread first resets GpsTracker's shared static route state. It then fills that state from the
 * run element's attributes while building a ResultsView intent, whose extras depend on whether the
 * file holds a distance_run or an interval_run. GPS points under the first locations element
 * replace GpsTracker.locations before the results screen starts. The activity finishes as soon as
 * the thread is started, so the thread reports problems only through toasts and the log.
 */
package se.wellerel.workout.lite;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.fitness.data.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ViewFitSessionActivity extends AppCompatActivity {

	public static final String TAG = "TimeRunner";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			// Nothing is loaded unless the intent carries a session that has an identifier.
			Session session = Session.extract(intent);
			if (session != null) {
				String id = session.getIdentifier();
				if (id != null) {
					// The identifier must be a decimal integer because it names the file; for
					// example, id "42" reads 42.xml.
					PrevParser prevParser = new PrevParser(
							Integer.valueOf(id));
					prevParser.start();
				}
			}
		}

		// Reached whether or not a thread was started; the thread keeps running and still uses
		// this activity as the context for toasts and startActivity.
		ViewFitSessionActivity.this.finish();
	}

	/**
	 * Worker thread that loads one saved run by id and, if parsing succeeds, launches ResultsView.
	 */
	class PrevParser extends Thread {

		private int runId;
		/**
		 * Checked after the run element is parsed and again before startActivity; while true, no
		 * results screen is launched.
		 */
		public boolean mStop;

		public PrevParser(int runId) {
			this.runId = runId;
			this.mStop = false;
		}

		@Override
		public void run() {
			Intent intent = null;
			FileInputStream is = null;
			// Resets the shared GpsTracker state before parsing, so a file that omits route data
			// does not inherit values from a previously viewed run. The default limits are 3.5,
			// 4.5, 5 and 6.
			GpsTracker.locations.clear();
			GpsTracker.colorRouteChanges.clear();
			GpsTracker.colorRouteFinished = false;
			GpsTracker.firstRouteInterval = -1;
			GpsTracker.limitOne = 3.5f;
			GpsTracker.limitTwo = 4.5f;
			GpsTracker.limitThree = 5f;
			GpsTracker.limitFour = 6f;
			try {
				// The mounted check comes first, then readability; each failure shows a toast via
				// runOnUiThread, because this is a worker thread, and returns before any file is
				// opened.
				if (!Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState())) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(ViewFitSessionActivity.this,
									"Storage not available! Cannot load result", Toast.LENGTH_LONG).show();
						}
					});

					return;
				} else if (!Environment.getExternalStorageDirectory().canRead()) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(ViewFitSessionActivity.this,
									"Cannot read from storage! Cannot load result",
									Toast.LENGTH_LONG).show();
						}
					});
					return;
				}

				is = new FileInputStream(new File(StartScreen.STORE_LOCATION,
						runId + ".xml"));
				DocumentBuilder builder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document dom = builder.parse(is);
				// If a file holds both elements, distance_run wins and the interval element is
				// ignored; if it holds neither, the thread returns silently with no toast.
				NodeList distanceRuns = dom.getElementsByTagName("distance_run");
				if (distanceRuns.getLength() > 0) {
					intent = parseDistanceRun(distanceRuns);
				} else {
					NodeList intervalRuns = dom.getElementsByTagName("interval_run");
					if (intervalRuns.getLength() > 0) {
						intent = parseIntervalRun(intervalRuns);
					} else {
						return;
					}
				}
				if (mStop) {
					return;
				}
				// parse gps locations if there are any
				ArrayList<Location> localLocations = new ArrayList<>();
				// Only element children of the first locations element are read, so whitespace
				// text nodes are skipped. Each child needs latitude, longitude and locTime
				// attributes; a missing one yields an empty string, the parse throws, and the
				// catch below prevents the results screen.
				NodeList gpsLocations = dom.getElementsByTagName("locations");
				if (gpsLocations.getLength() > 0) {
					Node firstItem = gpsLocations.item(0);
					if (firstItem.getNodeType() == Node.ELEMENT_NODE) {
						Element firstElement = (Element) firstItem;
						NodeList locationNodes = firstElement.getChildNodes();
						if (locationNodes.getLength() > 0) {
							for (int k = 0; k < locationNodes.getLength(); k++) {
								final Node locationNode = locationNodes.item(k);
								if (locationNode.getNodeType() == Node.ELEMENT_NODE) {
									Location location = new Location("gps");
									location.setLatitude(Double.parseDouble(((Element) locationNode).getAttribute("latitude")));
									location.setLongitude(Double.parseDouble(((Element) locationNode).getAttribute("longitude")));
									location.setTime(Long.parseLong(((Element) locationNode).getAttribute("locTime")));
									localLocations.add(location);
								}
							}
							// Replaced only when the locations element has child nodes; otherwise
							// the list cleared at the start stays in place.
							GpsTracker.locations = localLocations;
						}
					}
				}
				if (!mStop && intent != null) {
					startActivity(intent);
				}
			} catch (Exception e) {
				// Any failure, such as a missing file, malformed XML or a bad number in an
				// attribute, ends here; no results screen is started.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(ViewFitSessionActivity.this,
								"Error loading result file...",
								Toast.LENGTH_SHORT).show();
					}
				});
				Log.e(TAG, "Got exception, not sending to result activity");
				Log.e(TAG, e.getMessage(), e);
			} finally {
				// Closes the stream on every path once it is opened, including the early returns
				// and the exception path.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			}
		}

		/**
		 * Builds the results intent from the first element node in the list; the break makes later
		 * ones ignored. If there is no element node, the intent has no extras.
		 */
		private Intent parseIntervalRun(NodeList intervals) {
			Intent intent = new Intent(ViewFitSessionActivity.this,
					ResultsView.class);
			for (int k = 0; k < intervals.getLength(); k++) {
				final Node currentNode = intervals.item(k);
				if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
					Element currNode = (Element) currentNode;

					String totalTime = currNode.getAttribute("time");
					float totalDistance = Float.parseFloat(currNode.getAttribute("distance"));
					String pace = currNode.getAttribute("pace");
					String lowPace = currNode.getAttribute("lowPace");
					float highValue = Float.parseFloat(currNode.getAttribute("highValue"));
					float lowValue = Float.parseFloat(currNode.getAttribute("lowValue"));
					// Attribute and extra names are matched exactly as spelled, so each must stay
					// identical to the name used where the file is written or the extra is read.
					int repetitionsValue = Integer.parseInt(currNode.getAttribute("repititionsValue"));
					String intervalChoice = currNode.getAttribute("intervalChoice");
					String intervalLaps = currNode.getAttribute("intervalLaps");
					// The DOM parser has already decoded entities once; any literal &amp; left in
					// the value is turned into & so that Uri.getQueryParameter can separate the
					// parameters.
					String chartString = currNode.getAttribute("chartString")
							.replace("&amp;", "&");
					String paces = currNode.getAttribute("paces");
					String altitudes = currNode.getAttribute("altitudes");
					String firstRouteInterval = currNode.getAttribute("firstRouteInterval");
					String colorRouteData = currNode.getAttribute("colorRouteData");
					String colorRouteLimits = currNode.getAttribute("colorRouteLimits");

					// Splitting an empty attribute gives one empty string, so a missing
					// intervalLaps still produces a one-item list.
					String[] laps = intervalLaps.split(";");
					String[] routeChanges = colorRouteData.split(";");
					String[] limits = colorRouteLimits.split(";");
					ArrayList<String> lapsArrayList = new ArrayList<>();
					LinkedHashMap<Integer, Integer> routeChangesMap = new LinkedHashMap<>();
					for (String lap : laps) {
						lapsArrayList.add(lap);
					}
					// When the attribute is absent, the -1 set during the reset in run stays.
					if (!firstRouteInterval.equals("")) {
						GpsTracker.firstRouteInterval = Integer.parseInt(firstRouteInterval);
					}
					// Each item is "interval,route"; for example, "3,2;7,1" maps 3 to 2 and 7 to
					// 1, in file order. A number that fails to parse, including the single empty
					// item produced by an empty attribute, is logged and skipped.
					for (String routeChange : routeChanges) {
						String[] routeItem = routeChange.split(",");
						try {
							int interval = Integer.parseInt(routeItem[0]);
							int route = Integer.parseInt(routeItem[1]);
							routeChangesMap.put(interval, route);
						} catch (NumberFormatException nfe) {
							Log.w(TAG, nfe.getMessage(), nfe);
						}
					}
					GpsTracker.colorRouteChanges = routeChangesMap;
					// All four limits are replaced only when exactly four values are present;
					// otherwise the defaults from the reset stay.
					if (limits.length == 4) {
						GpsTracker.limitOne = Float.parseFloat(limits[0]);
						GpsTracker.limitTwo = Float.parseFloat(limits[1]);
						GpsTracker.limitThree = Float.parseFloat(limits[2]);
						GpsTracker.limitFour = Float.parseFloat(limits[3]);
					}
					GpsTracker.colorRouteFinished = true;

					ArrayList<Float> pacesList = new ArrayList<>();
					ArrayList<Double> altitudesList = new ArrayList<>();

					// The chart's chd parameter must hold exactly two series separated by "|". The
					// first two characters of the first series are dropped; for example,
					// "t:10,12|5.1,5.3" gives altitudes 10 and 12 and paces 5.1 and 5.3.
					if (!chartString.isEmpty()) {
						Uri parsedUri = Uri.parse(chartString);
						if (parsedUri != null) {
							String chd = parsedUri.getQueryParameter("chd");
							if (chd != null) {
								String[] chdVals = chd.split("\\|");
								if (chdVals.length == 2) {
									String[] altitudesValsRaw = chdVals[0].substring(2).split(",");
									for (String val : altitudesValsRaw) {
										altitudesList.add(Double.parseDouble(val));
									}
									String[] pacesValsRaw = chdVals[1].split(",");
									for (String val : pacesValsRaw) {
										pacesList.add(Float.parseFloat(val));
									}
								}
							}
						}
					}

					// Semicolon-separated values are appended after any chart values, so a file
					// with both sources yields the two lists concatenated.
					if (!paces.isEmpty()) {
						String[] pacesValsRaw = paces.split(";");
						for (String val : pacesValsRaw) {
							pacesList.add(Float.parseFloat(val));
						}
					}
					if (!altitudes.isEmpty()) {
						String[] altitudesValsRaw = altitudes.split(";");
						for (String val : altitudesValsRaw) {
							altitudesList.add(Double.parseDouble(val));
						}
					}


					intent.putExtra("runMode", "interval");
					intent.putExtra("totalTime", totalTime);
					intent.putExtra("totalDistance", totalDistance);
					intent.putExtra("pace", pace);
					intent.putExtra("lowPace", lowPace);
					intent.putStringArrayListExtra("intervalLaps", lapsArrayList);
					intent.putExtra("highValue", highValue);
					intent.putExtra("lowValue", lowValue);
					intent.putExtra("respititionsValue", repetitionsValue);
					intent.putExtra("intervalChoice", intervalChoice);
					// ArrayList is Serializable, so these lists go through the Serializable
					// overload of putExtra.
					intent.putExtra("paces", pacesList);
					intent.putExtra("altitudes", altitudesList);
					break;
				}
			}
			return intent;
		}

		/**
		 * Follows the same route, limit and chart handling as parseIntervalRun, but reads the run
		 * date. It builds separate kilometre and mile lap lists instead of the interval settings.
		 */
		private Intent parseDistanceRun(NodeList distanceRuns) {
			Intent intent = new Intent(ViewFitSessionActivity.this,
					ResultsView.class);
			for (int k = 0; k < distanceRuns.getLength(); k++) {
				final Node currentNode = distanceRuns.item(k);
				if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
					Element currNode = (Element) currentNode;

					String date = currNode.getAttribute("when");
					String totalTime = currNode.getAttribute("time");
					float totalDistance = Float.parseFloat(currNode
							.getAttribute("distance"));
					String pace = currNode.getAttribute("pace");
					String lowPace = currNode.getAttribute("lowPace");
					String laps = currNode.getAttribute("laps");
					String mileLaps = currNode.getAttribute("mileLaps");
					String chartString = currNode.getAttribute("chartString")
							.replace("&amp;", "&");
					String paces = currNode.getAttribute("paces");
					String altitudes = currNode.getAttribute("altitudes");
					String firstRouteInterval = currNode.getAttribute("firstRouteInterval");
					String colorRouteData = currNode.getAttribute("colorRouteData");
					String colorRouteLimits = currNode.getAttribute("colorRouteLimits");



					// Both lap attributes are semicolon-separated; an empty one becomes a list
					// holding one empty string.
					String[] kmLapsArray = laps.split(";");
					String[] mileLapsArray = mileLaps.split(";");
					String[] routeChanges = colorRouteData.split(";");
					String[] limits = colorRouteLimits.split(";");
					ArrayList<String> kmLapsArrayList = new ArrayList<>();
					ArrayList<String> mileLapsArrayList = new ArrayList<>();
					LinkedHashMap<Integer, Integer> routeChangesMap = new LinkedHashMap<>();
					for (String lap : kmLapsArray) {
						kmLapsArrayList.add(lap);
					}
					for (String lap : mileLapsArray) {
						mileLapsArrayList.add(lap);
					}
					if (!firstRouteInterval.equals("")) {
						GpsTracker.firstRouteInterval = Integer.parseInt(firstRouteInterval);
					}
					for (String routeChange : routeChanges) {
						String[] routeItem = routeChange.split(",");
						try {
							int interval = Integer.parseInt(routeItem[0]);
							int route = Integer.parseInt(routeItem[1]);
							routeChangesMap.put(interval, route);
						} catch (NumberFormatException nfe) {
							Log.w(TAG, nfe.getMessage(), nfe);
						}
					}
					GpsTracker.colorRouteChanges = routeChangesMap;
					if (limits.length == 4) {
						GpsTracker.limitOne = Float.parseFloat(limits[0]);
						GpsTracker.limitTwo = Float.parseFloat(limits[1]);
						GpsTracker.limitThree = Float.parseFloat(limits[2]);
						GpsTracker.limitFour = Float.parseFloat(limits[3]);
					}
					GpsTracker.colorRouteFinished = true;

					ArrayList<Float> pacesList = new ArrayList<>();
					ArrayList<Double> altitudesList = new ArrayList<>();

					if (!chartString.isEmpty()) {
						Uri parsedUri = Uri.parse(chartString);
						if (parsedUri != null) {
							String chd = parsedUri.getQueryParameter("chd");
							if (chd != null) {
								String[] chdVals = chd.split("\\|");
								if (chdVals.length == 2) {
									String[] altitudesValsRaw = chdVals[0].substring(2).split(",");
									for (String val : altitudesValsRaw) {
										altitudesList.add(Double.parseDouble(val));
									}
									String[] pacesValsRaw = chdVals[1].split(",");
									for (String val : pacesValsRaw) {
										pacesList.add(Float.parseFloat(val));
									}
								}
							}
						}
					}

					if (!paces.isEmpty()) {
						String[] pacesValsRaw = paces.split(";");
						for (String val : pacesValsRaw) {
							pacesList.add(Float.parseFloat(val));
						}
					}
					if (!altitudes.isEmpty()) {
						String[] altitudesValsRaw = altitudes.split(";");
						for (String val : altitudesValsRaw) {
							altitudesList.add(Double.parseDouble(val));
						}
					}

					intent.putExtra("runMode", "distance");
					intent.putExtra("when", date);
					intent.putExtra("totalTime", totalTime);
					intent.putExtra("totalDistance", totalDistance);
					intent.putExtra("pace", pace);
					intent.putExtra("lowPace", lowPace);
					intent.putStringArrayListExtra("kmLaps", kmLapsArrayList);
					intent.putStringArrayListExtra("mileLaps", mileLapsArrayList);
					intent.putExtra("paces", pacesList);
					intent.putExtra("altitudes", altitudesList);
					break;
				}
			}
			return intent;
		}
	}
}
