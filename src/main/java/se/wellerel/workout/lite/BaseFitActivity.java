/*
 * Connects an activity to Google Fit and uploads one recorded workout as a Fit session. A subclass
 * first calls setData with the route and summary values, then connectToFit. connectToFit only goes
 * ahead when the user has turned sync on in shared preferences, and then either asks for write
 * permission or reports onConnected. sendToFit then runs a background task that turns the stored
 * strings into start and end times, builds a session holding a distance data set and the location
 * samples, and inserts it. The subclass hears back through the four abstract callbacks.
 */
package se.wellerel.workout.lite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessActivities;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Device;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * A base class for handling connection to Google api
 */
public abstract class BaseFitActivity extends AppCompatActivity  {

    /**
     * Request code passed to GoogleSignIn.requestPermissions, so onActivityResult can tell the
     * permission screen's answer apart from other results.
     */
    private static final int REQUEST_OAUTH = 1;
    /**
     * Workout values stored by setData and read by the background task; all must be set, and
     * mDistance must be non-zero, for an upload to happen.
     */
    private ArrayList<Location> mLocationsList;
    private String mId;
    private String mWhen;
    private String mTime;
    private String mSessionName;
    private float mDistance;
    /**
     * Set by connectToFit; the upload task does nothing while it is null, and disableFit clears it
     * again.
     */
    private GoogleSignInAccount mAccount = null;
    /**
     * Built by connectToFit and reused by disableFit to look up the same account.
     */
    private FitnessOptions mFitnessOptions;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public abstract void onResolutionFailed();

    public abstract void onConnected();

    public abstract void onFitDataSent();

    public abstract void onPermissionNeeded();

    /**
     * Handles the answer from the permission screen opened by connectToFit: on success
     * connectToFit runs again to recheck permissions, otherwise the subclass is told through
     * onResolutionFailed.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == REQUEST_OAUTH) {
            if(resultCode == RESULT_OK) {
                connectToFit();
            } else {
                onResolutionFailed();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sync is opt-in: the flag is read from private preferences and defaults to false, so a
     * missing key means no Fit calls at all.
     */
    public boolean shouldSync() {
        SharedPreferences preferences = getSharedPreferences("TimeRunnerPrefs", MODE_PRIVATE);
        return preferences.getBoolean("google_fit_sync_v2", false);
    }

    /**
     * Stores incoming data that we later will use to sync with Google Fit when connected
     */
    public void setData(ArrayList<Location> locationsList,
                          String id,
                          String name,
                          String when,
                          String time,
                          float distance) {
        // Nothing is checked here; the upload task validates these values later and silently skips
        // the upload if any is missing.
        this.mLocationsList = locationsList;
        this.mId = id;
        this.mSessionName = name;
        this.mWhen = when;
        this.mTime = time;
        this.mDistance = distance;
    }

    /**
     * Must run before sendToFit, since it sets mAccount. When permissions are missing,
     * onPermissionNeeded is called before the request screen opens, and the answer comes back
     * through onActivityResult.
     */
    public void connectToFit() {
        if (!shouldSync()) {
            return;
        }

        mFitnessOptions =
                FitnessOptions.builder()
                        .accessActivitySessions(FitnessOptions.ACCESS_WRITE)
                        .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE)
                        .addDataType(DataType.TYPE_LOCATION_SAMPLE, FitnessOptions.ACCESS_WRITE)
                        .build();
        mAccount = GoogleSignIn.getAccountForExtension(this, mFitnessOptions);
        if (!GoogleSignIn.hasPermissions(mAccount, mFitnessOptions)) {
            onPermissionNeeded();
            GoogleSignIn.requestPermissions(
                    this, REQUEST_OAUTH, mAccount, mFitnessOptions);
        } else {
            onConnected();
        }
    }

    /**
     * Runs the upload off the main thread; the call returns at once and the outcome is signalled
     * only through onFitDataSent.
     */
    public void sendToFit() {
        new SendToFitTask().execute();
    }

    /**
     * Turns Fit off for the account found with the options from the last connectToFit and forgets
     * that account, so later sendToFit calls upload nothing until connectToFit runs again.
     */
    public void disableFit() {

        Fitness.getConfigClient(this, GoogleSignIn.getAccountForExtension(this, mFitnessOptions))
                .disableFit();
        mAccount = null;
    }

    private class SendToFitTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            // Each guard below returns early without uploading, yet onPostExecute still calls
            // onFitDataSent afterwards.
            if (!shouldSync()) {
                return null;
            }

            if (mAccount == null) {
                return null;
            }

            if (mWhen == null || mTime == null || mLocationsList == null) {
                return null;
            }

            if (mId == null || mSessionName == null || mDistance == 0) {
                return null;
            }

            // Use the first location as a probe to avoid sessions with zero values
            Location probe = mLocationsList.get(0);

            // A first fix with zero accuracy or zero altitude is taken as a sign of unusable data,
            // and the whole upload is skipped.
            if (probe.getAccuracy() == 0 || probe.getAltitude() == 0) {
                return null;
            }

            // The total session start and end times in milliseconds.
            long endTime;
            long startTime;

            // mWhen is read as the workout's end, to the minute, and mTime as its duration; both
            // use US patterns so parsing does not depend on the device locale.
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.US);

                Calendar endTimeCal = Calendar.getInstance();
                Date endTimeDate = formatter.parse(mWhen);

                if (endTimeDate != null) {
                    endTimeCal.setTime(endTimeDate);
                } else {
                    // Parsing error
                    return null;
                }

                endTime = endTimeCal.getTimeInMillis();

                Date timeDate = timeFormatter.parse(mTime);

                if (timeDate != null) {
                    Calendar timeCal = Calendar.getInstance();
                    timeCal.setTime(timeDate);

                    // The duration is subtracted field by field from the end time, e.g. an end of
                    // 18:00 and a time of 00:42:30 give a start of 17:17:30.
                    endTimeCal.add(Calendar.HOUR, - timeCal.get(Calendar.HOUR_OF_DAY));
                    endTimeCal.add(Calendar.MINUTE, - timeCal.get(Calendar.MINUTE));
                    endTimeCal.add(Calendar.SECOND, - timeCal.get(Calendar.SECOND));
                    startTime = endTimeCal.getTimeInMillis();
                } else {
                    // Parsing error
                    return null;
                }
            } catch (ParseException ex) {
                // Don't sync if we got any parsing problems.
                return null;
            }

            // Falls back to running when no tracker exists; otherwise the activity the tracker
            // recorded most often is used.
            String activityType = FitnessActivities.RUNNING_JOGGING;
            GpsTracker gpsTrackerInstance = GpsTracker.getDefaultTracker();
            if (gpsTrackerInstance != null) {
                activityType = gpsTrackerInstance.getMostUsedActivity();
            }

            // The same session object is reused for every batch inserted below, so all batches
            // carry the name and identifier from setData.
            Session session = new Session.Builder()
                    .setName(mSessionName)
                    .setIdentifier(mId)
                    .setActivity(activityType)
                    .setStartTime(startTime, TimeUnit.MILLISECONDS)
                    .setEndTime(endTime, TimeUnit.MILLISECONDS)
                    .build();

            SessionInsertRequest.Builder sessionInsertRequestBuilder = new SessionInsertRequest.Builder().setSession(session);

            // Build a data source for the distance data
            DataSource distanceSource = new DataSource.Builder()
                    .setAppPackageName(getPackageName())
                    .setDevice(Device.getLocalDevice(BaseFitActivity.this))
                    .setDataType(DataType.TYPE_DISTANCE_DELTA)
                    .setStreamName("timerunner-distance-delta")
                    .setType(DataSource.TYPE_RAW)
                    .build();

            // Data point for distance delta
            DataPoint distancePoint = DataPoint.builder(distanceSource)
                    .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                    .setFloatValues(mDistance).build();

            // The whole distance goes in as one delta spanning the session, and only the first
            // request sent carries it.
            sessionInsertRequestBuilder.addDataSet(DataSet.builder(distanceSource).add(distancePoint).build());

            // Get all the location samples and add them to the session
            DataSource locationSource = new DataSource.Builder()
                    .setAppPackageName(getPackageName())
                    .setDevice(Device.getLocalDevice(BaseFitActivity.this))
                    .setDataType(DataType.TYPE_LOCATION_SAMPLE)
                    .setStreamName("timerunner-location-sample")
                    .setType(DataSource.TYPE_RAW)
                    .build();

            DataSet.Builder dataSetBuilder = DataSet.builder(locationSource);

            // Points are sent in batches. Because count starts at 1, the first batch goes out
            // after 990 points; after the reset to 0, each later batch goes out after 991.
            int count = 1;
            for (Location location : mLocationsList) {
                // Only fixes whose timestamps fall between the computed start and end are
                // uploaded; points outside that interval are dropped.
                if (location.getTime() >= startTime && location.getTime() <= endTime) {
                    DataPoint dataPoint = DataPoint.builder(locationSource)
                            .setTimestamp(location.getTime(), TimeUnit.MILLISECONDS)
                            .setFloatValues((float) location.getLatitude(),
                                    (float) location.getLongitude(),
                                    location.getAccuracy(),
                                    (float) location.getAltitude())
                            .build();

                    dataSetBuilder.add(dataPoint);
                    count++;

                    // Insert the collected data points in chunks
                    if (count > 990) {
                        DataSet dataSet = dataSetBuilder.build();
                        if (!dataSet.isEmpty()) {
                            sessionInsertRequestBuilder.addDataSet(dataSet);
                        }
                        // Each full batch is inserted without waiting for its result, and a fresh
                        // builder with the same session takes the points that follow.
                        SessionInsertRequest request = sessionInsertRequestBuilder.build();
                        Fitness.getSessionsClient(BaseFitActivity.this, mAccount)
                                .insertSession(request);

                        // Start a new Session
                        sessionInsertRequestBuilder = new SessionInsertRequest.Builder().setSession(session);
                        dataSetBuilder = DataSet.builder(locationSource);
                        count = 0;
                    }
                }
            }

            // Holds what is left after the last full batch, or every point when fewer than a batch
            // came in.
            DataSet locationsDataSet = dataSetBuilder.build();

            if (!locationsDataSet.isEmpty()) {
                sessionInsertRequestBuilder.addDataSet(locationsDataSet);
            }

            SessionInsertRequest sessionInsertRequest = sessionInsertRequestBuilder.build();

            // The final insert is skipped only when the request carries no data sets at all.
            if (!sessionInsertRequest.getDataSets().isEmpty()) {
                // Insert the session into Fit
                Task<Void> response =
                        Fitness.getSessionsClient(BaseFitActivity.this, mAccount).insertSession(sessionInsertRequest);

                // This runs off the main thread, so the outcome can be waited for.
                try {
                    // Blocking is acceptable because doInBackground runs on the worker thread; a
                    // failure is only logged.
                    Tasks.await(response);
                } catch (ExecutionException | InterruptedException e) {
                    Log.w("TimeRunner", "There was a problem inserting the session", e);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            // Runs on the main thread after the task finishes, so subclasses can update the UI
            // here.
            onFitDataSent();
        }
    }
}
