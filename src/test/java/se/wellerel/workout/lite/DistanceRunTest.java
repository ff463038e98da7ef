/*
 * Drives distance runs through DistanceRun on the simulated device: each step moves the clock 30
 * seconds and delivers a fix one STEP further north, and the app stopping its notification service
 * marks the run's end. Results are read from the screen's views, the XML saved in
 * StartScreen.STORE_LOCATION, the ResultsView intent, GpsTracker's static route state and private
 * fields, with off-thread work awaited while the looper runs. In the numbers below a step is about
 * 100.2 m and the first gap after the start does not count.
 */
package se.wellerel.workout.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class DistanceRunTest extends DeviceCase {
    /** About 100 m of latitude. */
    static final double STEP = 0.0009;

    private DistanceRun run;
    /**
     * Fixes delivered so far; it also places the next fix, counting north from latitude 55.70.
     */
    private int fixes;

    /** Half a minute on, the next fix about 100 m further north; true once the run has ended. */
    private boolean step() {
        return step(30);
    }

    private boolean step(int seconds) {
        advance(seconds);
        fix(55.70 + fixes++ * STEP, 13.20, 5);
        // getNextStoppedService takes one stop from Robolectric's queue, so each stop is seen by
        // only one check.
        return shadowOf(app).getNextStoppedService() != null;
    }

    private void setTarget(String text) {
        ((Button) run.findViewById(R.id.target_distance_button)).performClick();
        // The picker opened by the button is the latest dialog; the half-way notice is unticked
        // before saving.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.distance_notify_picker_input)).setText(text);
        ((CheckBox) dialog.findViewById(R.id.distance_notify_picker_half_way_checkbox)).setChecked(false);
        dialog.findViewById(R.id.distance_notify_picker_save).performClick();
        // The dialog must close on save; the empty and unparsable entries below check the same.
        assertFalse(dialog.isShowing());
    }

    private String text(int id) {
        return ((TextView) run.findViewById(id)).getText().toString();
    }

    @Test
    public void distanceRunToItsSavedResult() throws Exception {
        run = start(DistanceRun.class, null);
        // A comma decimal is accepted: 2,5 is stored as 2.5 km and the button shows 2.50.
        setTarget("2,5");
        assertEquals("2.50", text(R.id.target_distance_button));
        assertEquals(2.5f, prefs().getFloat("preset_target_distance", 0), 0);
        assertFalse(prefs().getBoolean("preset_notify_half_way", true));

        run.findViewById(R.id.distance_warmup_start_button).performClick();
        idle();
        assertNotNull(run.findViewById(R.id.chronometer));
        assertEquals("Stop", text(R.id.start_stop_button));
        // The first service started is the notification service, which the run later stops to
        // signal its end.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());

        while (!step()) {
            // At 12 fixes there are 11 gaps and 10 count, about 1002 m, which shows as 1.00.
            if (fixes == 12) {
                assertEquals("1.00", text(R.id.current_distance));
                assertEquals("kilometers", text(R.id.current_distance_unit));
            }
        }
        File saved = new File(StartScreen.STORE_LOCATION, "0.xml");
        await("the result file", () -> saved.length() > 0 && run.isFinishing());
        // 25 of the 26 gaps make about 2505 m, the first total past the 2.5 km target; 24 would
        // give about 2405 m.
        assertEquals(27, fixes);

        Element result = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(saved)
                .getElementsByTagName("distance_run").item(0);
        assertEquals(2505f, Float.parseFloat(result.getAttribute("distance")), 1f);
        // The time is 27 steps of 30 s, 810 s; the pace 04:59, 299 s per km, equals 2505 m over
        // the 750 s of the 25 counted steps, whereas 810 s would give 05:23.
        assertEquals("00:13:30", result.getAttribute("time"));
        assertEquals("04:59", result.getAttribute("pace"));
        // Km 1 ends at fix 12 (360 s), km 2 at fix 22 (660 s) and the rest runs to 810 s; the
        // first mile, 1609 m, needs 17 counted gaps, reached at fix 19 (570 s), and the remaining
        // 240 s form the second lap.
        assertEquals("01: 00:06:00;02: 00:05:00;03: 00:02:30;", result.getAttribute("laps"));
        assertEquals("01: 00:09:30;02: 00:04:00;", result.getAttribute("mileLaps"));
        // All 27 fixes are stored as locations, counted or not.
        assertEquals(27, result.getElementsByTagName("location").getLength());
        assertFalse(result.getAttribute("colorRouteData").isEmpty());

        Intent results = shadowOf(run).getNextStartedActivity();
        assertEquals(ResultsView.class.getName(), results.getComponent().getClassName());
        assertEquals("distance", results.getStringExtra("runMode"));
        assertEquals("00:13:30", results.getStringExtra("totalTime"));
        ArrayList<String> kmLaps = results.getStringArrayListExtra("kmLaps");
        assertEquals(3, kmLaps.size());
    }

    private void startRun() {
        run = start(DistanceRun.class, null);
        run.findViewById(R.id.distance_warmup_start_button).performClick();
        idle();
    }

    @Test
    public void storedTargetIsShown_emptyOrUnparsableSavesNothing() {
        // The stored 3 km target shows before any edit; empty and unparsable entries leave it and
        // never write the half-way flag.
        prefs().edit().putFloat("preset_target_distance", 3f).apply();
        run = start(DistanceRun.class, null);
        assertEquals("3.00", text(R.id.target_distance_button));
        setTarget("");
        setTarget("two");
        assertEquals("3.00", text(R.id.target_distance_button));
        assertEquals(3f, prefs().getFloat("preset_target_distance", 0), 0);
        assertFalse(prefs().contains("preset_notify_half_way"));
    }

    @Test
    public void countdownStartsTheRunAfterFifteenSeconds() {
        // use_countdown_2 puts a countdown between the start button and the run.
        prefs().edit().putBoolean("use_countdown_2", true).apply();
        run = start(DistanceRun.class, null);
        run.findViewById(R.id.distance_warmup_start_button).performClick();
        advance(1);
        assertEquals("15", text(R.id.distance_count_down_text));
        // At 14 s the run has not begun; two seconds more pass the 15-second count and the
        // chronometer appears.
        advance(13);
        assertNull(run.findViewById(R.id.chronometer));
        advance(2);
        assertNotNull(run.findViewById(R.id.chronometer));
    }

    @Test
    public void backIsRefusedAndStopAsksFirst_zeroLapsLeftOut() {
        startRun();
        for (int i = 0; i < 12; i++) {
            step();
        }
        // Back is consumed, onKeyDown returning true, and only a toast explains how to leave.
        assertTrue(run.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("Use menu to abort run", ShadowToast.getTextOfLatestToast());
        run.findViewById(R.id.start_stop_button).performClick();
        // Declining the stop dialog keeps the run and its service going.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(run.isFinishing());
        assertNull(shadowOf(app).getNextStoppedService());

        // The last fix completed a km: the lap of the stop at that instant formats as 00:00:00.
        run.findViewById(R.id.start_stop_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("the run to close", () -> run.isFinishing());
        Intent results = shadowOf(run).getNextStartedActivity();
        assertEquals(Arrays.asList("01: 00:06:00"), results.getStringArrayListExtra("kmLaps"));
        // No mile is complete at about 1002 m, so the only mile lap is the partial one, 06:00
        // long.
        assertEquals(Arrays.asList("01: 00:06:00"), results.getStringArrayListExtra("mileLaps"));
        assertTrue(new File(StartScreen.STORE_LOCATION, "0.xml").exists());
    }

    @Test
    public void abortEndsTheRunWithoutSaving() throws Exception {
        ActivityController<DistanceRun> controller = Robolectric.buildActivity(DistanceRun.class).setup();
        run = controller.get();
        run.findViewById(R.id.distance_warmup_start_button).performClick();
        idle();
        step();
        step();
        // The menu item with id 55 ends the run at once: the service stops, no results screen
        // opens and the store stays empty.
        run.onOptionsItemSelected(new RoboMenuItem(55));
        assertTrue(run.isFinishing());
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertNull(shadowOf(run).getNextStartedActivity());
        assertEquals(0, StartScreen.STORE_LOCATION.list().length);
        // mDc holds the run's collector thread, which must exit within the two-second join after
        // destroy.
        Thread collector = (Thread) field(run, "mDc");
        controller.destroy();
        collector.join(2000);
        assertFalse(collector.isAlive());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void milesWithCurrentPace_onlyMileSplitsSignal() throws Exception {
        prefs().edit().putString("distance_quantity", "miles").apply();
        startRun();
        assertEquals("Current pace", text(R.id.pace_type_text));
        assertEquals("min / mile", text(R.id.min_per_km_unit));
        assertEquals("miles", text(R.id.current_distance_unit));
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        for (int i = 0; i < 11; i++) {
            step();
        }
        // Cancelling first means an earlier buzz cannot pass as a km signal.
        vibrator.cancel();
        // Fix 12 completes the first km, which must not vibrate when miles are chosen.
        step(); // the first km
        assertFalse(shadowOf(vibrator).isVibrating());
        while (fixes < 19) {
            step();
        }
        // Fix 19 brings 17 counted gaps, about 1703 m, past a mile: 1703 / 1609.344 shows as 1.06.
        assertTrue(shadowOf(vibrator).isVibrating()); // the first mile
        assertEquals("1.06", text(R.id.current_distance));
        assertEquals("08:02", text(R.id.min_per_km));
        // mSavedPaces is filled asynchronously, so a sample is awaited before finishing.
        List<?> samples = (List<?>) field(run, "mSavedPaces");
        await("a pace sample", () -> !samples.isEmpty());
        run.finishWorkOut();
        await("the run to close", () -> run.isFinishing());
        // The 8:02 per mile sample is kept as minutes per km, like every saved pace.
        Intent results = shadowOf(run).getNextStartedActivity();
        // 08:02 per mile is 482 s; divided by 1.609344 that is about 299.5 s, 4.99 min per km.
        assertEquals(4.99f, ((List<Float>) results.getSerializableExtra("paces")).get(0), 0.01f);
    }

    @Test
    public void paceSplitsMinutesAndSeconds() {
        // With momentary pace off, pace is the time since setSpeedBaseTime over the reported
        // distance: 360 s for 1000 m shows 06:00, and 7 s more shows 06:07.
        prefs().edit().putBoolean("use_momentary_pace", false).apply();
        startRun();
        run.setSpeedBaseTime();
        advance(360);
        run.reportUpdate(1000f);
        idle();
        assertEquals("06:00", text(R.id.min_per_km));
        advance(7);
        run.reportUpdate(1000f);
        idle();
        assertEquals("06:07", text(R.id.min_per_km));
    }

    @Test
    public void colourRouteBandsSplitPaceRangeInFive() {
        startRun();
        step();
        step();
        // Seconds per 100 m for 4, 5.5, 6.5, 7.5 and 9 min/km, one pace sample per 200 m.
        for (int seconds : new int[] {24, 33, 39, 45, 54}) {
            step(seconds);
            step(seconds);
        }
        run.findViewById(R.id.start_stop_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("the run to close", () -> run.isFinishing());
        // Paces span 4 to 9 min/km, a range of 5 split into five bands 1 wide, so the limits fall
        // near 5, 6, 7 and 8 and each pace lands in its own band, numbered 1 to 5.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), new ArrayList<>(GpsTracker.colorRouteChanges.values()));
        assertEquals(1, GpsTracker.firstRouteInterval);
        float width = GpsTracker.limitTwo - GpsTracker.limitOne;
        assertEquals(1f, width, 0.05f);
        assertEquals(width, GpsTracker.limitThree - GpsTracker.limitTwo, 0.02f);
        assertEquals(width, GpsTracker.limitFour - GpsTracker.limitThree, 0.02f);
        assertEquals(5f, GpsTracker.limitOne, 0.05f);
    }

    @Test
    public void trackerDropsInaccurateFixesAndAddsUpSmallMoves() {
        // The unparsable gps_accuracy must not throw; updateAccuracy leaves the tracker on its
        // default limit.
        prefs().edit().putString("gps_accuracy", "not a number").apply();
        GpsTracker tracker = GpsTracker.getDistanceDefault(null, app.getSystemService(LocationManager.class), prefs());
        tracker.startTracking();
        tracker.updateAccuracy();
        tracker.setCounting(true);
        tracker.onLocationChanged(at(0, 5));
        tracker.onLocationChanged(at(100, 5)); // the first fix after counting starts adds nothing
        tracker.onLocationChanged(at(200, 25)); // worse than the 20 m default
        assertEquals(0f, tracker.getTotalDistance(), 0f);
        tracker.onLocationChanged(at(103, 5)); // 3 m: within the last fix's accuracy
        assertEquals(0f, tracker.getTotalDistance(), 0f);
        tracker.onLocationChanged(at(106, 5)); // 6 m from the last fix kept
        assertEquals(6f, tracker.getTotalDistance(), 0.1f);
    }

    private static Location at(double metresNorth, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // 111250 m per degree turns metres north into latitude, so at(106) lies about 6 m from
        // at(100).
        location.setLatitude(55.7 + metresNorth / 111250.0);
        location.setLongitude(13.2);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void nextFileIdFollowsTheHighestNumber() throws Exception {
        File dir = StartScreen.STORE_LOCATION;
        // A null directory and an empty one both give 0, which is why the first saved run above is
        // 0.xml.
        assertEquals(0, TimeRunnerUtils.getNextId(null));
        assertEquals(0, TimeRunnerUtils.getNextId(dir));
        // Only number-named .xml files count: 10 beats 9 though 9.xml sorts later as text, and
        // notes.xml and 11.txt are skipped, so the next id is 11.
        for (String name : new String[] {"2.xml", "10.xml", "9.xml", "notes.xml", "11.txt"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        assertEquals(11, TimeRunnerUtils.getNextId(dir));
    }
}
