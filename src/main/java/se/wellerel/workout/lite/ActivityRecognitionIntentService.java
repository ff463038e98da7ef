package se.wellerel.workout.lite;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;

/**
 * A service that receives periodic activity recognition data.
 */
public class ActivityRecognitionIntentService extends IntentService {

    /**
     * Sets an identifier for this class' background thread.
     */
    public ActivityRecognitionIntentService() {
        super("ActivityRecognitionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int mostProbableActivity;

        // Without a tracker the recognition result is dropped, not queued, so activities detected
        // before tracking starts are lost.
        GpsTracker gpsTrackerInstance = GpsTracker.getDefaultTracker();
        if (gpsTrackerInstance == null) {
            return;
        }

        if (ActivityRecognitionResult.hasResult(intent)) {
            // Get the list of the probable activities associated with the current state of the
            // device. Each activity is associated with a confidence level, which is an int between
            // 0 and 100.

            ActivityRecognitionResult result =
                    ActivityRecognitionResult.extractResult(intent);

            DetectedActivity detectedActivity = result.getMostProbableActivity();
            mostProbableActivity = detectedActivity.getType();

            Log.d("TimeRunner", "activity is " + mostProbableActivity);

            // ON_FOOT is narrowed to WALKING or RUNNING using whichever of the two comes first in
            // the probable-activity list. If neither is listed, ON_FOOT is kept.
            if (mostProbableActivity == DetectedActivity.ON_FOOT) {
                // Check if we are walking or running to make a better guess.

                List<DetectedActivity> detectedActivities = result.getProbableActivities();
                loop:
                for (DetectedActivity activity : detectedActivities) {
                    switch (activity.getType()) {
                        case DetectedActivity.WALKING:
                            mostProbableActivity = DetectedActivity.WALKING;
                            break loop;
                        case DetectedActivity.RUNNING:
                            mostProbableActivity = DetectedActivity.RUNNING;
                            break loop;
                    }
                }
            }


            // Reached only when the intent carries a recognition result; other intents add
            // nothing.
            gpsTrackerInstance.addDetectedActivity(mostProbableActivity);
        }
    }
}
