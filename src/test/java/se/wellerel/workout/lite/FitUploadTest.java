package se.wellerel.workout.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.fitness.FitServer;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FitUploadTest extends DeviceCase {
    private DistanceRun run;

    /** A short distance run, stopped after the given number of fixes 100 m apart, 30 s each. */
    private void runAndStop(int fixes, double step) {
        run = start(DistanceRun.class, null);
        run.findViewById(R.id.distance_warmup_start_button).performClick();
        idle();
        stopAfter(fixes, step);
    }

    private void stopAfter(int fixes, double step) {
        for (int i = 0; i < fixes; i++) {
            advance(30);
            fix(55.7 + i * step, 13.2, 5);
        }
        // finishWorkOut ends the run right after the last fix, whatever distance it reached.
        run.finishWorkOut();
    }

    private ShadowActivity.IntentForResult consentAsked() {
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        // Other activities may be started for result first; each poll drains one, and the consent
        // one is kept in a one-slot array because a lambda may only capture effectively final
        // locals.
        await("the consent screen", () -> {
            ShadowActivity.IntentForResult next = shadowOf(run).getNextStartedActivityForResult();
            if (next != null && GoogleSignIn.ACTION_CONSENT.equals(next.intent.getAction())) {
                asked[0] = next;
            }
            return asked[0] != null;
        });
        return asked[0];
    }

    @Test
    public void finishedRunIsUploadedAsAFitSession() throws Exception {
        prefs().edit().putBoolean("google_fit_sync_v2", true).apply();
        // Six fixes 30 s apart: the session spans 180 s, and four of the five gaps count, about
        // 400 m in the distance set's first point.
        runAndStop(6, DistanceRunTest.STEP);
        shadowOf(run).receiveResult(consentAsked().intent, Activity.RESULT_OK, null);
        await("the upload", () -> run.isFinishing());

        List<SessionInsertRequest> inserted = FitServer.inserted();
        assertEquals(1, inserted.size());
        Session session = inserted.get(0).getSession();
        assertEquals("Distance Run", session.getName());
        assertEquals("0", session.getIdentifier());
        assertEquals("running.jogging", session.getActivity());
        long start = session.getStartTime(TimeUnit.MILLISECONDS);
        long end = session.getEndTime(TimeUnit.MILLISECONDS);
        assertEquals(180_000, end - start);
        DataSet distance = inserted.get(0).getDataSets().get(0);
        assertEquals(DataType.TYPE_DISTANCE_DELTA, distance.getDataType());
        DataPoint total = distance.getDataPoints().get(0);
        assertEquals(400f, total.getValues()[0], 5f);
        assertEquals(start, total.getStartTime(TimeUnit.MILLISECONDS));
        // Data sets after the distance one must keep every point inside the session.
        for (DataSet set : inserted.get(0).getDataSets().subList(1, inserted.get(0).getDataSets().size())) {
            for (DataPoint point : set.getDataPoints()) {
                long time = point.getStartTime(TimeUnit.MILLISECONDS);
                assertTrue(time >= start && time <= end);
            }
        }
    }

    /** Play services' way: a fill-in intent holding the result, sent through the app's registered PendingIntent. */
    private void recognised(int most, int... others) throws Exception {
        DetectedActivity[] activities = new DetectedActivity[others.length + 1];
        // The first activity gets confidence 80 and the others 40, 39, 38 and so on, so the array
        // runs from most to least likely.
        activities[0] = new DetectedActivity(most, 80);
        for (int i = 0; i < others.length; i++) {
            activities[i + 1] = new DetectedActivity(others[i], 40 - i);
        }
        // The result travels as safe-parcel bytes under the extra key Play services use for
        // activity results.
        Intent fillIn = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                SafeParcelableSerializer.serializeToBytes(new ActivityRecognitionResult(Arrays.asList(activities), 1000L, 1000L)));
        Field registered = DistanceRun.class.getDeclaredField("mActivityRecognitionPendingIntent");
        registered.setAccessible(true);
        // Clearing first makes the next started service the one this send produced.
        shadowOf(app).clearStartedServices();
        ((PendingIntent) registered.get(run)).send(app, 0, fillIn);
        // onHandleIntent is called directly, so recognition is tallied before the test moves on.
        Robolectric.buildService(ActivityRecognitionIntentService.class).create().get()
                .onHandleIntent(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mostRecognisedActivityWhileTheRunCountsBecomesTheSessionActivity() throws Exception {
        prefs().edit().putBoolean("google_fit_sync_v2", true).apply();
        run = start(DistanceRun.class, null);
        // This bicycle result arrives before the run counts.
        recognised(DetectedActivity.ON_BICYCLE);
        run.findViewById(R.id.distance_warmup_start_button).performClick();
        idle();
        recognised(DetectedActivity.ON_FOOT, DetectedActivity.STILL, DetectedActivity.WALKING, DetectedActivity.RUNNING);
        // STILL, listed right after ON_FOOT, is passed over: the first result already counts as
        // walking.
        assertEquals("walking", GpsTracker.getDefaultTracker().getMostUsedActivity());
        recognised(DetectedActivity.ON_FOOT, DetectedActivity.RUNNING, DetectedActivity.WALKING);
        recognised(DetectedActivity.ON_FOOT, DetectedActivity.RUNNING);
        for (int i = 0; i < 3; i++) {
            // At most two on-foot results count as running, so three bicycle results make biking
            // the most used.
            recognised(DetectedActivity.ON_BICYCLE);
        }
        stopAfter(6, DistanceRunTest.STEP);
        shadowOf(run).receiveResult(consentAsked().intent, Activity.RESULT_OK, null);
        await("the upload", () -> run.isFinishing());
        assertEquals("biking", FitServer.inserted().get(0).getSession().getActivity());
    }

    @Test
    public void nothingIsUploadedWithSyncOffOrNoDistance() {
        runAndStop(3, DistanceRunTest.STEP);
        await("the run to close", () -> run.isFinishing());
        // With sync off, no activity started for result carries an action, so consent was never
        // asked.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(run).getNextStartedActivityForResult()) != null; ) {
            assertNull(next.intent.getAction());
        }

        prefs().edit().putBoolean("google_fit_sync_v2", true).apply();
        // A step of 0 keeps every fix in one place: consent is granted yet, with no distance,
        // nothing is inserted.
        runAndStop(3, 0);
        shadowOf(run).receiveResult(consentAsked().intent, Activity.RESULT_OK, null);
        await("the run to close", () -> run.isFinishing());
        assertTrue(SettingsTest.fitGranted());
        assertTrue(FitServer.inserted().isEmpty());
    }

    @Test
    public void sessionStartsTheRunTimeBeforeItsEndAndLocationsGoInChunks() throws Exception {
        prefs().edit().putBoolean("google_fit_sync_v2", true).apply();
        run = start(DistanceRun.class, null);
        // No consent result is answered in this test, so the upload proceeds on the permission
        // requested here.
        GoogleSignIn.requestPermissions(run, 1, GoogleSignIn.getAccountForExtension(run, SettingsTest.FIT), SettingsTest.FIT);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long start = format.parse("2026-12-17 09:44:50").getTime();
        ArrayList<Location> locations = new ArrayList<>();
        // 2510 fixes one second apart, from 10 s before the start to 2499 s after it.
        for (int i = -10; i < 2500; i++) {
            Location location = new Location("gps");
            location.setLatitude(55.7);
            location.setLongitude(13.2);
            location.setAccuracy(5);
            location.setAltitude(10);
            location.setTime(start + i * 1000L);
            locations.add(location);
        }
        // The end is 10:30 and the run time 00:45:10, 2710 s, so the session starts that long
        // before the end, at 09:44:50.
        run.setData(locations, "5", "Interval Run", "2026-12-17 10:30", "00:45:10", 7000f);
        run.connectToFit();
        await("the upload", () -> run.isFinishing());

        List<SessionInsertRequest> inserted = FitServer.inserted();
        // The 2500 fixes from the start on are split over three requests: 990 beside the first
        // request's other data set, then 991 and 519.
        assertEquals(3, inserted.size());
        Session session = inserted.get(0).getSession();
        assertEquals(start, session.getStartTime(TimeUnit.MILLISECONDS));
        assertEquals(format.parse("2026-12-17 10:30:00").getTime(), session.getEndTime(TimeUnit.MILLISECONDS));
        assertEquals(2, inserted.get(0).getDataSets().size());
        assertEquals(990, inserted.get(0).getDataSets().get(1).getDataPoints().size());
        assertEquals(991, inserted.get(1).getDataSets().get(0).getDataPoints().size());
        assertEquals(519, inserted.get(2).getDataSets().get(0).getDataPoints().size());
    }
}
