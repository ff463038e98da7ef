/*
 * Turns GPS fixes into running distance for whichever run screen is attached, a DistanceRun or an
 * IntervalRun, through one shared static instance. A screen gets the tracker from
 * getDistanceDefault or getIntervalDefault and then calls updateAccuracy, startTracking and
 * setCounting. From then on, onLocationChanged filters each fix, accumulates distance, reports it
 * back to the screen and stores every counted fix in the static locations list. Each 200 m of
 * counted distance records a pace, keyed by the locations index where that stretch began.
 * stopTracking can then sort those paces into five speed levels and publish them, with their
 * limits and a finished flag, as static state.
 */
package se.wellerel.workout.lite;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class GpsTracker implements LocationListener {
   private static final String TAG = "GpsTracker";
   /**
    * The single shared instance, created lazily by either factory and reused on every later call.
    */
   private static GpsTracker gpsTracker = null;
   private LocationManager lm;
   public DistanceRun distanceRun;
   public IntervalRun intervalRun;
   /**
    * The last fix that passed both the accuracy check and the movement check. A latitude of
    * exactly 0 means there is no previous position yet.
    */
   private Location lastLocation;
   private String myProvider;
   private boolean tracking;
   private boolean counting;
   /**
    * Distances since the last kilometre, mile and 200 m mark. Each one keeps its overshoot when
    * its mark is passed, so no distance is lost between marks.
    */
   private float currentKmStretch;
   private float currentMileStretch;
   private float totalDistance;
   private float colorRouteDistance;
   private final float mKmInterval = 1000.0f;
   private final float mMileInterval = 1609.344f;

   private final float mColorRouteInterval = 200.0f;
   /**
    * Copies of every fix received while counting, in order. The indexes into this list are the
    * keys used by colorRouteData and colorRouteChanges.
    */
   protected static ArrayList<Location> locations = new ArrayList<>();
   protected static LinkedHashMap<Integer, Integer> colorRouteChanges = new LinkedHashMap<>();
   protected static float limitOne;
   protected static float limitTwo;
   protected static float limitThree;
   protected static float limitFour;
   protected static boolean colorRouteFinished;
   protected static int firstRouteInterval;
   /**
    * The largest reported accuracy, in metres, that a fix may have and still be accepted. Only
    * updateAccuracy sets it.
    */
   private float mGpsAccuracy;
   private String mGpsAccuracyString;
   /**
    * True from setCounting(true) until the next accepted fix. That fix only restarts the screen's
    * speed timing and adds no distance.
    */
   private boolean mIgnoreFirstLocation;
   /**
    * One pace per 200 m stretch, keyed by the locations index where the stretch began, kept in
    * insertion order.
    */
   private final LinkedHashMap<Integer, Float> colorRouteData = new LinkedHashMap<>();
   private Integer mPaceStartLocation;
   private boolean mStartedColorRoute = false;
   /**
    * How many times each detected activity type was reported while counting.
    */
   private SparseIntArray mDetectedActivties = new SparseIntArray();

   protected GpsTracker() {
   }

   /**
    * Reuses or creates the shared instance, resets it through init and attaches the DistanceRun.
    * Any IntervalRun is cleared, so only one screen ever receives callbacks.
    */
   protected static GpsTracker getDistanceDefault(DistanceRun distanceRun, LocationManager lm, SharedPreferences p) {
      if (gpsTracker == null) {
         gpsTracker = new GpsTracker();
      }
      gpsTracker.init(p);
      gpsTracker.lm = lm;
      gpsTracker.distanceRun = distanceRun;
      gpsTracker.intervalRun = null;
      return gpsTracker;
   }

   /**
    * Does the same as getDistanceDefault, but attaches an IntervalRun and clears the DistanceRun.
    */
   protected static GpsTracker getIntervalDefault(IntervalRun intervalRun, LocationManager lm, SharedPreferences p) {
      if (gpsTracker == null) {
         gpsTracker = new GpsTracker();
      }
      gpsTracker.init(p);
      gpsTracker.lm = lm;
      gpsTracker.intervalRun = intervalRun;
      gpsTracker.distanceRun = null;
      return gpsTracker;
   }

   public static GpsTracker getDefaultTracker() {
      return gpsTracker;
   }

   /**
    * Detaches both screens so later callbacks reach neither one. Tracking and counters are left as
    * they are.
    */
   protected void clearTracker() {
      gpsTracker.distanceRun = null;
      gpsTracker.intervalRun = null;
   }

   private void init(SharedPreferences sharedPreferences) {
      myProvider = LocationManager.GPS_PROVIDER;
      tracking = false;
      counting = false;
      mIgnoreFirstLocation = false;
      // Start with a bad location to indicate it has no previous position
      lastLocation = new Location(LocationManager.GPS_PROVIDER);
      // The preference text is only stored here. updateAccuracy must run afterwards to turn it
      // into mGpsAccuracy.
      mGpsAccuracyString = sharedPreferences.getString("gps_accuracy", "20");

   }

   /**
    * Does nothing while already tracking, so a repeated call keeps the counters. Otherwise it
    * clears all per-run counters and lists before requesting updates.
    */
   protected void startTracking() {
      if (!tracking) {
         currentKmStretch = 0;
         currentMileStretch = 0;
         totalDistance = 0;
         colorRouteDistance = 0;
         locations.clear();
         mDetectedActivties.clear();
         colorRouteData.clear();
         mStartedColorRoute = false;
         mPaceStartLocation = 0;

         // Permission is checked against whichever screen is attached. If none is attached or the
         // permission is missing, the method returns with tracking still false, although the
         // counters above have already been cleared.
         BaseFitActivity baseFitActivity = (distanceRun != null) ? distanceRun : intervalRun;
         if (baseFitActivity == null) {
            return;
         }
         if (ActivityCompat.checkSelfPermission(baseFitActivity, Manifest.permission.ACCESS_FINE_LOCATION)
               != PackageManager.PERMISSION_GRANTED) {
            return;
         }
         // The current min time is 500 ms
         lm.requestLocationUpdates(myProvider, 500, 0, this);
         // Set only after updates have been requested. The 0 m minimum distance means every fix
         // arrives and all filtering happens in onLocationChanged.
         tracking = true;
      }
   }

   protected void stopTracking(boolean calculateColorRoute) {
      if (tracking) {
         lm.removeUpdates(this);
         tracking = false;
         counting = false;
      }

      // mStartedColorRoute makes the route calculation run at most once per startTracking, even if
      // stopTracking is called again.
      if (!mStartedColorRoute && calculateColorRoute) {
         mStartedColorRoute = true;
         // The static results are reset first, so colorRouteFinished reads false until the new
         // calculation ends.
         GpsTracker.colorRouteChanges.clear();
         GpsTracker.firstRouteInterval = -1;
         GpsTracker.colorRouteFinished = false;
         GpsTracker.limitOne = 0;
         GpsTracker.limitTwo = 0;
         GpsTracker.limitThree = 0;
         GpsTracker.limitFour = 0;
         // The calculation runs synchronously on the calling thread.
         new ColorRouteCounter().calculateColorRoute();
      }
   }

   protected void setCounting(boolean b) {
      counting = b;
      if (counting) {
         // Arms the first-fix handling in onLocationChanged. Setting counting to false leaves the
         // flag as it is.
         mIgnoreFirstLocation = true;
      }
   }

   public float getTotalDistance() {
      return totalDistance;
   }

   protected double getLastAltitude() {
      return lastLocation.getAltitude();
   }

   /**
    * For example, "15" gives 15 m. Null, empty or unparsable text such as "abc" gives the default
    * of 20 m.
    */
   protected void updateAccuracy() {
      if (mGpsAccuracyString == null || mGpsAccuracyString.equals("")) {
         mGpsAccuracy = 20;
      }
      else {
         try {
            mGpsAccuracy = Float.parseFloat(mGpsAccuracyString);
         }
         catch (Exception e) {
            // Set to default, bad value
            mGpsAccuracy = 20;
         }
      }
   }

   @Override
   public void onProviderEnabled(String provider) {
      // Status 1 is shown when the provider is enabled and status 0 when it is disabled. Each is
      // sent only to the attached screen, and only when it differs from that screen's current
      // mGpsStatus.
      if (distanceRun != null && distanceRun.mGpsStatus != 1) {
         distanceRun.displayGpsStatus(1);
      }
      else if (intervalRun != null && intervalRun.mGpsStatus != 1) {
         intervalRun.displayGpsStatus(1);
      }
   }

   @Override
   public void onProviderDisabled(String provider) {
      if (distanceRun != null && distanceRun.mGpsStatus != 0) {
         distanceRun.displayGpsStatus(0);
      }
      else if (intervalRun != null && intervalRun.mGpsStatus != 0) {
         intervalRun.displayGpsStatus(0);
      }
   }

   @Override
   public void onStatusChanged(String provider, int status, Bundle extras) {
   }

   @Override
   public void onLocationChanged(Location location) {
      // A fix whose reported accuracy exceeds the limit is dropped entirely, without updating
      // lastLocation, and the status falls back to 1. A fix with no accuracy value passes this
      // check.
      if ((location.hasAccuracy() && location.getAccuracy() > mGpsAccuracy)) {
         if (distanceRun != null && distanceRun.mGpsStatus != 1) {
            distanceRun.displayGpsStatus(1);
         }
         else if (intervalRun != null && intervalRun.mGpsStatus != 1) {
            intervalRun.displayGpsStatus(1);
         }
         return;
      }

      // init seeds lastLocation with latitude 0, so the first accepted fix is not measured and
      // only becomes the reference point. Any fix at latitude 0 is treated the same way.
      if (lastLocation.getLatitude() != 0.0d) {
         if(distanceRun != null && distanceRun.mGpsStatus != 2) {
            distanceRun.displayGpsStatus(2);
         }
         else if(intervalRun != null && intervalRun.mGpsStatus != 2) {
            intervalRun.displayGpsStatus(2);
         }

         float distance = lastLocation.distanceTo(location);

         // Skip moves within the accuracy of the previous location, unless we just started
         if (!mIgnoreFirstLocation) {
            // A rejected small move leaves lastLocation unchanged, so the next fix is measured
            // from the older point and slow drift still adds up. Example along a line, with
            // accuracy 8 m: a move of 5 m is skipped, then a further 4 m is 9 m from lastLocation
            // and is counted.
            if (distance < lastLocation.getAccuracy()) {
               return;
            }
         }

         if (counting) {
            // The first fix after counting starts is stored and becomes the reference point, but
            // its distance from the previous fix is not added.
            if (mIgnoreFirstLocation) {
               // Just started it. Set time here to "hopefully" fix the time issue the next locationChanged will show for slow devices
               if (distanceRun != null) {
                  distanceRun.setSpeedBaseTime();
               }
               else if (intervalRun != null) {
                  intervalRun.setSpeedBaseTime();
               }
               mIgnoreFirstLocation = false; // Now we have started
            }
            else {
               currentKmStretch += distance;
               currentMileStretch += distance;
               totalDistance += distance;
               colorRouteDistance += distance;

               if (distanceRun != null) {
                  distanceRun.reportUpdate(totalDistance);
               }
               else if (intervalRun != null) {
                  intervalRun.reportUpdate(distance, totalDistance);
               }

               // The test uses >, so exactly 1000 m waits for the next fix. 1012 m fires kmTime
               // and leaves 12 m. Only a DistanceRun gets the kilometre and mile callbacks.
               if (currentKmStretch > mKmInterval) {
                  if (distanceRun != null) {
                     distanceRun.kmTime();
                  }
                  currentKmStretch -= mKmInterval;
               }
               if (currentMileStretch > mMileInterval) {
                  if (distanceRun != null) {
                     distanceRun.mileTime();
                  }
                  currentMileStretch -= mMileInterval;
               }

               // The pace is requested for the whole accumulated distance, which can be somewhat
               // over 200 m. For example, 230 m stores one pace and leaves 30 m. A single fix
               // adding more than 400 m still produces only one entry.
               if (colorRouteDistance > mColorRouteInterval) {
                  float pace = 0;

                  if (distanceRun != null) {
                     pace = distanceRun.getCurrentPace(colorRouteDistance);
                  }
                  else if (intervalRun != null) {
                     pace = intervalRun.getCurrentPace(colorRouteDistance);
                  }

                  colorRouteData.put(mPaceStartLocation, pace);

                  colorRouteDistance -= mColorRouteInterval;
                  // The next stretch starts at the index the current fix will get, because that
                  // fix is appended just below.
                  mPaceStartLocation = locations.size();
               }
            }
         }
      }

      // Each fix that passes the filters while counting is stored, including the first one after
      // setCounting. A copy is taken because the incoming object can be reused, as it is in dummy.
      if (counting) {
         Location l = new Location(LocationManager.GPS_PROVIDER);
         l.set(location);
         locations.add(l);
      }
      // Copies the values into the existing object, so lastLocation never shares the caller's
      // instance.
      lastLocation.set(location);
   }

   public void addDetectedActivity(int type) {
      if (!counting) {
         return;
      }

      // SparseIntArray.get returns 0 for an unseen type, so the first report of a type stores 1.
      Integer value = mDetectedActivties.get(type);
      mDetectedActivties.put(type, ++value);
   }

   /**
    * The result defaults to RUNNING when nothing was counted. Because the comparison is strict, a
    * tie keeps the type that comes first in the array's ascending key order.
    */
   public String getMostUsedActivity() {
      int activityCounter = 0;
      int mostUsedActivity = DetectedActivity.RUNNING;
      for (int i = 0; i < mDetectedActivties.size(); ++i) {
         int activityType = mDetectedActivties.keyAt(i);
         int counter = mDetectedActivties.get(activityType);
         if (counter > activityCounter) {
            activityCounter = counter;
            mostUsedActivity = activityType;
         }
      }

      String activity;
      switch (mostUsedActivity) {
         case DetectedActivity.IN_VEHICLE: {
            activity = "in_vehicle";
            break;
         }
         case DetectedActivity.ON_BICYCLE: {
            activity = "biking";
            break;
         }
         case DetectedActivity.WALKING: {
            activity = "walking";
            break;
         }
         case DetectedActivity.STILL: {
            activity = "still";
            break;
         }
         default: {
            // No way to distinguish between jogging and running
            activity = "running.jogging";
         }
      }

      return activity;
   }

   /**
    * Sorts the stored paces into five levels, from 1 to 5, relative to the run's own slowest and
    * fastest stretches.
    */
   private class ColorRouteCounter {

      private void calculateColorRoute() {
         synchronized (colorRouteData) {
            // With no stored pace the method returns before setting colorRouteFinished, so that
            // flag stays false.
            if (colorRouteData.isEmpty()) {
               return;
            }

            calculateLimits(colorRouteData.values());

            int interval;
            for (Map.Entry<Integer, Float> entry : colorRouteData.entrySet()) {
               interval = getSpeedInterval(entry.getValue());
               // firstRouteInterval keeps the level of the first stretch in insertion order.
               if (firstRouteInterval == -1) {
                  firstRouteInterval = interval;
               }
               colorRouteChanges.put(entry.getKey(), interval);
            }
         }
         colorRouteFinished = true;
      }

      /**
       * Splits the range from min to max into five equal bands, each limit rounded to two
       * decimals. Example: min 4 and max 6.5 give a band width of 0.5 and limits of 4.5, 5, 5.5
       * and 6.
       */
      private void calculateLimits(Collection<Float> values) {
         float minValue = Collections.min(values);
         float maxValue = Collections.max(values);

         // Width of each of the five speed intervals
         float bandWidth = (maxValue - minValue)/5;

         limitOne = Math.round((minValue+(bandWidth*1))*100)/100f;
         limitTwo = Math.round((minValue+(bandWidth*2))*100)/100f;
         limitThree = Math.round((minValue+(bandWidth*3))*100)/100f;
         limitFour = Math.round((minValue+(bandWidth*4))*100)/100f;
      }

      /**
       * With the limits 4.5, 5, 5.5 and 6, a value of 5.2 is above 5 and at most 5.5, so it
       * returns 3. If all paces are equal, every limit equals that pace and each value returns 2.
       */
      private int getSpeedInterval(Float value) {
         if(value < limitOne) {
            return 1;
         }
         if(value >= limitOne && value <= limitTwo) {
            return 2;
         }
         if(value > limitTwo && value <= limitThree) {
            return 3;
         }
         if(value > limitThree && value <= limitFour) {
            return 4;
         }
         if(value > limitFour) {
            return 5;
         }
         return 1;
      }
   }

   /**
    * Starts a background thread that feeds a fixed list of coordinate pairs through
    * onLocationChanged, one pair every 1250 ms.
    */
   protected void dummy() {
      new Thread() {
         private double[] coords = new double[]{55.7156, 13.2453
               , 55.7169, 13.2443
               , 55.7181, 13.2433
               , 55.7186, 13.2424
               , 55.7190, 13.2411
               , 55.7192, 13.2398
               , 55.7193, 13.2386
               , 55.7193, 13.2373
               , 55.7191, 13.2362
               , 55.7188, 13.2354
               , 55.7185, 13.2348
               , 55.7178, 13.2340
               , 55.7173, 13.2335
               , 55.7169, 13.2328
               , 55.7166, 13.2323
               , 55.7164, 13.2317
               , 55.7162, 13.2310
               , 55.7161, 13.2304
               , 55.7160, 13.2299
               , 55.7159, 13.2292
               , 55.7157, 13.2294
               , 55.7159, 13.2309
               , 55.7162, 13.2322
               , 55.7165, 13.2334
               , 55.7168, 13.2343
               , 55.7170, 13.2352
               , 55.7173, 13.2361
               , 55.7174, 13.2372
               , 55.7175, 13.2380
               , 55.7174, 13.2388
               , 55.7173, 13.2395
               , 55.7171, 13.2401
               , 55.7169, 13.2407
               , 55.7166, 13.2411
               , 55.7164, 13.2415
               , 55.7161, 13.2418
               , 55.7158, 13.2421
               , 55.7155, 13.2422
               , 55.7153, 13.2421
               , 55.7151, 13.2420
               , 55.7149, 13.2422
               , 55.7151, 13.2433
               , 55.7154, 13.2444
               , 55.7156, 13.2454
         };

         public void run() {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            Calendar start = Calendar.getInstance();
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            // The timestamp is the current minute with seconds cleared, minus 500 ms. Every point
            // gets the same time.
            start.add(Calendar.MILLISECOND, -500);
            // Pairs are read as latitude then longitude. i steps by 2, so the altitude goes 20,
            // 22, 24 and so on.
            for (int i = 0; i < coords.length - 1; i += 2) {
               try {
                  l.setLatitude(coords[i]);
                  l.setLongitude(coords[i + 1]);
                  l.setAccuracy(5);
                  l.setAltitude(20 + i);
                  l.setTime(start.getTimeInMillis());

                  // onLocationChanged copies whatever it keeps, so reusing l for every point does
                  // not change fixes already stored.
                  onLocationChanged(l);

                  Thread.sleep(1250);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
            }
            Log.i(TAG, "GPS dummy thread done");
         }
      }.start();
   }
}
