/*
 * Writes a finished run as an XML document to the given stream. The root element (distance_run or
 * interval_run) holds the run summary as attributes, followed by a locations element with one
 * child per recorded Location. Text is built in a buffer and written out whenever it passes 10000
 * characters, so a long track is never held as one string. Each method returns the timestamp it
 * placed in the when attribute. Write failures are logged and rethrown.
 */
package se.wellerel.workout.lite;

import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ListIterator;

public class TimeRunnerResults {

    private static final String TAG = "TimeRunnerResults";

    /**
     * Placed at the start of each document, ahead of the root element.
     */
    private static final String xmlInitial = "<?xml version=\"1.0\" encoding='UTF-8'?>\n";

    /**
     * Writes a distance run. The laps, paces, altitude and route values are inserted verbatim as
     * attribute text. colorRouteLimits must hold at least four entries.
     */
    public static String writeDistanceResult(String timeFormated, Float distanceAsFloat,
                                           String averagePaceRunning, StringBuffer laps,
                                           StringBuffer mileLaps, FileOutputStream fos, ArrayList<Location> locations,
                                           SharedPreferences preferences, StringBuilder paces, StringBuilder altitudes,
                                           String firstRouteInterval, StringBuffer colorRouteData, Float[] colorRouteLimits) throws IOException {
    	
    	
        Calendar cal = Calendar.getInstance();
        // An ISO date, then the hour in 24-hour form and the minute, giving the form yyyy-MM-dd
        // HH:mm.
        String when = String.format("%tF %tH:%tM", cal, cal, cal);

        StringBuffer saveBuffer = new StringBuffer();
        saveBuffer.append(xmlInitial);
        // The four color limits are joined with ';' into a single attribute value.
        saveBuffer.append
            (
                    "<distance_run when=\""
                            + when
                            + "\" time=\""
                            + timeFormated
                            + "\" distance=\""
                            + distanceAsFloat
                            + "\" pace=\""
                            + averagePaceRunning
                            + "\" laps=\""
                            + laps
                            + "\" mileLaps=\""
                            + mileLaps
                            + "\" paces=\""
                            + paces.toString()
                            + "\" altitudes=\""
                            + altitudes.toString()
                            + "\" firstRouteInterval=\""
                            + firstRouteInterval
                            + "\" colorRouteData=\""
                            + colorRouteData
                            + "\" colorRouteLimits=\""
                            + colorRouteLimits[0]+";"+colorRouteLimits[1]+";"+colorRouteLimits[2]+";"+colorRouteLimits[3]
                            + "\" >\n");
        saveBuffer.append("<locations>\n");

        try {
            Location location;
            ListIterator<Location> it = locations.listIterator();
            while (it.hasNext()) {
                location = it.next();
                saveBuffer
                    .append("<location latitude=\"" + location.getLatitude()
                            + "\" longitude=\"" + location.getLongitude()
                            + "\" locTime=\"" + location.getTime()
                            + "\" altitude=\"" + location.getAltitude()
                            + "\" />\n");

                // The length is checked only after a whole location element is added, so chunks
                // always break between elements.
                if (saveBuffer.length() > 10000) {
                    // getBytes uses the platform default charset, which on Android is UTF-8 and so
                    // matches the declaration.
                    fos.write(saveBuffer.toString().getBytes());
                    saveBuffer = new StringBuffer();
                }
            }

            // The remaining buffer and both closing tags go out in one write. With no locations,
            // this single write holds the whole document.
            fos.write(saveBuffer.append("</locations>\n").append(
                    "</distance_run>\n").toString().getBytes());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            // The caller reports the result as lost and does not sync it.
            throw e;
        }
    	
    	// The caller receives the same when string that is stored in the file.
    	return when;
    }
    
    /**
     * Writes an interval run in the same layout as writeDistanceResult. Its root has the interval
     * settings instead of mile laps, and lowPace carries averagePaceRunningPlainString. Readers
     * must match attribute names exactly as written here.
     */
    public static String writeIntervalResult(String timeFormatted, Float distanceAsFloat, String averagePaceRunning,
    		String averagePaceRunningPlainString, StringBuffer laps, String intervalChoice, float lowValue,
    		float highValue, int repetitionsValue, FileOutputStream fos, ArrayList<Location> locationList,
    		SharedPreferences prefs, StringBuilder paces, StringBuilder altitudes, String firstRouteInterval,
    		StringBuffer colorRouteData, Float[] colorRouteLimits) throws IOException {
    	
        Calendar cal = Calendar.getInstance();
        // Same yyyy-MM-dd HH:mm form as the distance result.
        String when = String.format("%tF %tH:%tM", cal, cal, cal);

        StringBuffer saveBuffer = new StringBuffer();
        saveBuffer.append(xmlInitial);

        saveBuffer.append
            ("<interval_run" +
                   " when=\"" + when +
                   "\" time=\"" + timeFormatted +
                   "\" distance=\"" + distanceAsFloat.toString() +
                   "\" pace=\"" + averagePaceRunning +
                   "\" lowPace=\"" + averagePaceRunningPlainString +
                   "\" intervalLaps=\"" + laps +
                   "\" intervalChoice=\"" + intervalChoice +
                   "\" lowValue=\"" + lowValue +
                   "\" highValue=\"" + highValue +
                   "\" repititionsValue=\"" + repetitionsValue +
                   "\" paces=\"" + paces.toString() +
                   "\" altitudes=\"" + altitudes.toString() +
                   "\" firstRouteInterval=\"" + firstRouteInterval +
                   "\" colorRouteData=\"" + colorRouteData +
                   "\" colorRouteLimits=\"" + colorRouteLimits[0]+";"+colorRouteLimits[1]+";"+colorRouteLimits[2]+";"+colorRouteLimits[3] +
                   "\" >\n");
        saveBuffer.append("<locations>\n");

        try {
            Location location;
            ListIterator<Location> it = locationList.listIterator();
            while (it.hasNext()) {
                location = it.next();
                saveBuffer
                    .append("<location latitude=\"" + location.getLatitude()
                            + "\" longitude=\"" + location.getLongitude()
                            + "\" locTime=\"" + location.getTime()
                            + "\" altitude=\"" + location.getAltitude()
                            + "\" />\n");

                // Flushes the buffer past 10000 characters, between location elements, as in the
                // distance writer.
                if (saveBuffer.length() > 10000) {
                    fos.write(saveBuffer.toString().getBytes());
                    saveBuffer = new StringBuffer();
                }
            }

            // Closes locations and then interval_run in the final write.
            fos.write(saveBuffer.append("</locations>\n").append(
                    "</interval_run>\n").toString().getBytes());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            // The caller reports the result as lost and does not sync it.
            throw e;
        }
    	// Returned so the caller can refer to this result by its timestamp.
    	return when;
    }
    
}
