package se.wellerel.workout.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class BackgroundJobsTest extends DeviceCase {

    @Test
    public void runNotificationBringsTheRunToTheFront() {
        Intent intent = new Intent(app, NotificationService.class).putExtra("distance_run", false);
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class, intent);
        NotificationService service = controller.create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Interval Run", notification.extras.getString(Notification.EXTRA_TITLE));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals("Live run", manager.getNotificationChannel(notification.getChannelId()).getName().toString());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, service.getForegroundServiceType());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        NotificationIntent bringer = Robolectric.buildActivity(NotificationIntent.class, tap).setup().get();
        Intent front = shadowOf(bringer).getNextStartedActivity();
        assertEquals(IntervalRun.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(bringer.isFinishing());

        controller.destroy();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());

        Intent distance = new Intent(app, NotificationService.class).putExtra("distance_run", true);
        NotificationService other = Robolectric.buildService(NotificationService.class, distance).create().startCommand(0, 1).get();
        assertEquals("Distance Run", shadowOf(other).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    private static Intent recognised(int most, int... others) {
        DetectedActivity[] activities = new DetectedActivity[others.length + 1];
        activities[0] = new DetectedActivity(most, 80);
        for (int i = 0; i < others.length; i++) {
            activities[i + 1] = new DetectedActivity(others[i], 40 - i);
        }
        ActivityRecognitionResult result = new ActivityRecognitionResult(Arrays.asList(activities), 1000L, 1000L);
        return new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                SafeParcelableSerializer.serializeToBytes(result));
    }

    @Test
    public void recognisedActivitiesAreCountedWhileTheRunCounts() {
        GpsTracker tracker = GpsTracker.getDistanceDefault(null, app.getSystemService(LocationManager.class), prefs());
        tracker.startTracking();
        ActivityRecognitionIntentService service = Robolectric.buildService(ActivityRecognitionIntentService.class).create().get();
        service.onHandleIntent(recognised(DetectedActivity.ON_BICYCLE));
        service.onHandleIntent(new Intent());
        assertEquals("running.jogging", tracker.getMostUsedActivity());

        tracker.setCounting(true);
        service.onHandleIntent(recognised(DetectedActivity.ON_BICYCLE));
        assertEquals("biking", tracker.getMostUsedActivity());
        service.onHandleIntent(recognised(DetectedActivity.ON_FOOT, DetectedActivity.STILL, DetectedActivity.WALKING, DetectedActivity.RUNNING));
        service.onHandleIntent(recognised(DetectedActivity.ON_FOOT, DetectedActivity.WALKING));
        assertEquals("walking", tracker.getMostUsedActivity());
        service.onHandleIntent(recognised(DetectedActivity.ON_FOOT, DetectedActivity.RUNNING, DetectedActivity.WALKING));
        service.onHandleIntent(recognised(DetectedActivity.ON_FOOT, DetectedActivity.RUNNING));
        service.onHandleIntent(recognised(DetectedActivity.ON_FOOT, DetectedActivity.RUNNING));
        assertEquals("running.jogging", tracker.getMostUsedActivity());
    }

    @Test
    public void preferencesFileIsBackedUpUnderPrefs() throws Exception {
        DataBackUpAgent agent = Robolectric.buildBackupAgent(DataBackUpAgent.class).create().get();
        Map<?, ?> helpers = (Map<?, ?>) field(agent.getDispatcher(), "mHelpers");
        assertEquals(Collections.singleton("prefs"), helpers.keySet());
        SharedPreferencesBackupHelper helper = (SharedPreferencesBackupHelper) helpers.get("prefs");
        assertArrayEquals(new String[] {"TimeRunnerPrefs"}, (String[]) field(helper, "mPrefGroups"));
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
