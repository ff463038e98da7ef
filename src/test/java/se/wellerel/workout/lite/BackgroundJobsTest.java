/*
 * Exercises the notification service and the backup agent outside any screen. The service is
 * followed from its foreground start, through the activity its notification tap launches, to its
 * removal on destroy, and a second instance checks the other title. The backup agent's registered
 * helpers are private, so they are read through DeviceCase's reflection helper.
 */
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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.Map;

public class BackgroundJobsTest extends DeviceCase {

    @Test
    public void runNotificationBringsTheRunToTheFront() {
        // distance_run false gives the interval-run title; the last block sends true and expects
        // the distance title.
        Intent intent = new Intent(app, NotificationService.class).putExtra("distance_run", false);
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class, intent);
        // create then startCommand(0, 1) mirrors a startService call; the service must go
        // foreground inside it, or there is no last foreground notification to read.
        NotificationService service = controller.create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Interval Run", notification.extras.getString(Notification.EXTRA_TITLE));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals("Live run", manager.getNotificationChannel(notification.getChannelId()).getName().toString());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, service.getForegroundServiceType());

        // The PendingIntent's saved intent is what a tap would launch, so building the activity
        // from it replays the tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        NotificationIntent bringer = Robolectric.buildActivity(NotificationIntent.class, tap).setup().get();
        Intent front = shadowOf(bringer).getNextStartedActivity();
        assertEquals(IntervalRun.class.getName(), front.getComponent().getClassName());
        // The reorder flag brings an existing run screen forward instead of stacking a new one,
        // and the bringer finishes at once.
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(bringer.isFinishing());

        controller.destroy();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());

        Intent distance = new Intent(app, NotificationService.class).putExtra("distance_run", true);
        NotificationService other = Robolectric.buildService(NotificationService.class, distance).create().startCommand(0, 1).get();
        assertEquals("Distance Run", shadowOf(other).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void preferencesFileIsBackedUpUnderPrefs() throws Exception {
        DataBackUpAgent agent = Robolectric.buildBackupAgent(DataBackUpAgent.class).create().get();
        // mHelpers maps backup keys to helpers; exactly one key, prefs, may be registered.
        Map<?, ?> helpers = (Map<?, ?>) field(agent.getDispatcher(), "mHelpers");
        assertEquals(Collections.singleton("prefs"), helpers.keySet());
        SharedPreferencesBackupHelper helper = (SharedPreferencesBackupHelper) helpers.get("prefs");
        // The helper must cover only TimeRunnerPrefs, the same file prefs() in DeviceCase reads.
        assertArrayEquals(new String[] {"TimeRunnerPrefs"}, (String[]) field(helper, "mPrefGroups"));
    }
}
