/*
 * Drives the interval-run screen through Robolectric: settings go in through picker dialogs, a run
 * is started, then simulated clock time and location fixes are fed in. The assertions check the
 * on-screen counters, the XML result written under StartScreen.STORE_LOCATION, the intent that
 * opens ResultsView, and the start and stop of NotificationService. The helpers share two fields:
 * run, the activity under test, and fixes, which step increments so each fix lies one
 * DistanceRunTest.STEP further north than the one before. step also reports whether a service was
 * stopped, and several tests use that as the sign that the run has ended. startRun must come after
 * the settings are entered, because it presses the settings start button and then the warm-up
 * start button.
 */
package se.wellerel.workout.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class IntervalRunTest extends DeviceCase {
    /**
     * Assigned by each test's start call; text, open and the picker setters all read it, so they
     * only work after a test has assigned it.
     */
    private IntervalRun run;
    /**
     * JUnit makes a new instance for each test method, so this count starts at zero in every test;
     * the count of 14 asserted in the first test relies on that.
     */
    private int fixes;

    /** The clock runs on the given seconds, then the next fix about 100 m further north. */
    private boolean step(int seconds) {
        advance(seconds);
        // The post-increment places the first fix at latitude 55.70 and the n-th at 55.70 + (n -
        // 1) * STEP.
        fix(55.70 + fixes++ * DistanceRunTest.STEP, 13.20, 5);
        // getNextStoppedService takes the stop off Robolectric's record, so each stop yields true
        // for one call only.
        return shadowOf(app).getNextStoppedService() != null;
    }

    private String text(int id) {
        // The cast means the id must name a view that extends TextView.
        return ((TextView) run.findViewById(id)).getText().toString();
    }

    private Dialog open(int button) {
        run.findViewById(button).performClick();
        // getLatestDialog returns the most recently shown dialog, so if the click shows none, an
        // earlier dialog comes back.
        return ShadowDialog.getLatestDialog();
    }

    private void setDistance(int button, String value) {
        Dialog dialog = open(button);
        ((EditText) dialog.findViewById(R.id.distance_picker_input)).setText(value);
        dialog.findViewById(R.id.distance_picker_save).performClick();
    }

    private void setReps(String value) {
        Dialog dialog = open(R.id.repititions_value);
        ((EditText) dialog.findViewById(R.id.repititions_picker_input)).setText(value);
        dialog.findViewById(R.id.repititions_picker_save).performClick();
    }

    private void startRun() {
        run.findViewById(R.id.interval_settings_start_button).performClick();
        run.findViewById(R.id.interval_warmup_start_button).performClick();
        idle();
    }

    private Element savedResult() throws Exception {
        File saved = new File(StartScreen.STORE_LOCATION, "0.xml");
        // Waiting for both a non-empty file and a finishing activity keeps the parse from starting
        // before the result has been written and the run has ended.
        await("the result file", () -> saved.length() > 0 && run.isFinishing());
        // Only the first interval_run element is returned; a file without one yields null.
        return (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(saved)
                .getElementsByTagName("interval_run").item(0);
    }

    @Test
    public void distanceIntervalsToTheSavedResult() throws Exception {
        run = start(IntervalRun.class, null);
        assertEquals("Low in kilometers", text(R.id.low_intensity_text));
        setDistance(R.id.low_intensity_value, "0,4");
        setDistance(R.id.high_intensity_value, "0.2");
        setReps("2");
        assertEquals("0.40", text(R.id.low_intensity_value));
        assertEquals("2", text(R.id.repititions_value));
        startRun();
        assertEquals("1 / 2", text(R.id.interval_repititions));
        // The countdown starts with the low distance, 0.40 km.
        assertEquals("0.40", text(R.id.interval_until_change));
        // Starting the run starts the notification service, which step later watches for being
        // stopped.
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        step(30);
        step(30);
        for (int i = 0; i < 4; i++) {
            step(30); // four times 100 m of low
        }
        assertEquals("1 / 2", text(R.id.interval_repititions));
        step(30);
        step(30); // 200 m of high ends the first repetition
        assertEquals("2 / 2", text(R.id.interval_repititions));
        boolean finished = false;
        // The loop ends on the first stopped service or at 20 fixes, so a run that never ends
        // fails the count check below instead of looping forever.
        while (!finished && fixes < 20) {
            finished = step(30);
        }
        // Six fixes before the first-repetition check, two for the high, then six more for the
        // second repetition (four low and two high) give 14.
        assertEquals(14, fixes);

        Element result = savedResult();
        assertEquals("distance", result.getAttribute("intervalChoice"));
        // Four 30 s steps of low give 00:02:00 and two of high give 00:01:00, and the second
        // repetition repeats the same pair.
        assertEquals("01: 00:02:00 (L);02: 00:01:00 (H);03: 00:02:00 (L);04: 00:01:00 (H);", result.getAttribute("intervalLaps"));
        assertEquals("2", result.getAttribute("repititionsValue"));
        Intent results = shadowOf(run).getNextStartedActivity();
        assertEquals(ResultsView.class.getName(), results.getComponent().getClassName());
        assertEquals("interval", results.getStringExtra("runMode"));
        // The float extra comes from the "0,4" entered as the low distance.
        assertEquals(0.4f, results.getFloatExtra("lowValue", 0), 1e-6f);
        assertEquals(2, results.getIntExtra("respititionsValue", 0));
        assertEquals(4, results.getStringArrayListExtra("intervalLaps").size());
        // The repetition count is kept in preferences as a preset.
        assertEquals(2, prefs().getInt("preset_repititions", 0));
    }

    @Test
    public void timeIntervalsRunOnTheClock() throws Exception {
        run = start(IntervalRun.class, null);
        // Choosing time switches the labels to minutes and the value buttons to mm:ss, with a
        // 02:00 default.
        run.findViewById(R.id.interval_radio_time).performClick();
        assertEquals("High in minutes", text(R.id.high_intensity_text));
        assertEquals("02:00", text(R.id.low_intensity_value));
        // Low becomes one minute and high thirty seconds, so one repetition lasts 90 s and two
        // last 180 s.
        setTime(R.id.low_intensity_value, "01", "00");
        setTime(R.id.high_intensity_value, "00", "30");
        setReps("2");
        startRun();
        assertEquals("minutes", text(R.id.to_go_interval_unit));

        step(10);
        step(10);
        step(15);
        step(15); // 200 m of low
        step(25); // the low minute has ended: 100 m of high
        // The clock stands at 10 + 10 + 15 + 15 + 25 = 75 s; 16 more gives 91 s, past the 90 s
        // that ends the first high, so the second repetition is shown without another fix.
        advance(16);
        assertEquals("2 / 2", text(R.id.interval_repititions));
        // 91 + 90 = 181 s, past the 180 s total of both repetitions, so the run ends and the saved
        // time reads 00:03:00.
        advance(90);
        Element result = savedResult();
        assertEquals("time", result.getAttribute("intervalChoice"));
        // For time intervals each lap holds the distance covered, not a time.
        String[] laps = result.getAttribute("intervalLaps").split(";");
        assertEquals(4, laps.length);
        // The two 100 m fixes during the low minute give 0.20.
        assertTrue(laps[0], laps[0].matches("01: 0\\.20 \\(L\\)"));
        assertTrue(laps[1], laps[1].matches("02: 0\\.10 \\(H\\)"));
        // No fix arrives during the last high, so its distance is 0.00.
        assertTrue(laps[3], laps[3].matches("04: 0\\.00 \\(H\\)"));
        assertEquals("00:03:00", result.getAttribute("time"));
    }

    private void setTime(int button, String minutes, String seconds) {
        Dialog dialog = open(button);
        ((EditText) dialog.findViewById(R.id.time_picker_input_minutes)).setText(minutes);
        ((EditText) dialog.findViewById(R.id.time_picker_input_seconds)).setText(seconds);
        // Both fields are set before saving because the dialog takes minutes and seconds from
        // separate inputs.
        dialog.findViewById(R.id.time_picker_save).performClick();
    }

    @Test
    public void zeroValuesDoNotStartARun_storedValuesShownAgain() {
        run = start(IntervalRun.class, null);
        setDistance(R.id.high_intensity_value, "1,5");
        // Zero repetitions makes the settings invalid even though a high distance was entered.
        setReps("0");
        run.findViewById(R.id.interval_settings_start_button).performClick();
        assertEquals("Input values not valid", ShadowToast.getTextOfLatestToast());
        // The start button still exists, so the screen stayed on the settings instead of starting
        // a run.
        assertNotNull(run.findViewById(R.id.interval_settings_start_button));

        // A fresh activity shows the values entered above, so they were stored even though the run
        // was refused.
        run = start(IntervalRun.class, null);
        assertEquals("1.50", text(R.id.high_intensity_value));
        assertEquals("0", text(R.id.repititions_value));
    }

    @Test
    public void pickersWrapAndKeepTheirBounds() {
        run = start(IntervalRun.class, null);
        run.findViewById(R.id.interval_radio_time).performClick();
        Dialog time = open(R.id.low_intensity_value);
        EditText minutes = time.findViewById(R.id.time_picker_input_minutes);
        EditText seconds = time.findViewById(R.id.time_picker_input_seconds);
        minutes.setText("59");
        // Stepping minutes up from 59 wraps to 00.
        time.findViewById(R.id.time_picker_increment_minutes).performClick();
        assertEquals("00", minutes.getText().toString());
        // Stepping seconds down from 00 wraps to 59, and stepping up from 59 wraps back to 00.
        time.findViewById(R.id.time_picker_decrement_seconds).performClick();
        assertEquals("59", seconds.getText().toString());
        time.findViewById(R.id.time_picker_increment_seconds).performClick();
        assertEquals("00", seconds.getText().toString());
        // Sixty seconds is out of range: saving closes the dialog but keeps 02:00 and writes no
        // seconds preference.
        seconds.setText("60");
        time.findViewById(R.id.time_picker_save).performClick();
        assertFalse(time.isShowing());
        assertEquals("02:00", text(R.id.low_intensity_value));
        assertFalse(prefs().contains("preset_low_seconds"));

        // A held step with the other field empty steps on and leaves the title as it was.
        Dialog held = open(R.id.high_intensity_value);
        ((EditText) held.findViewById(R.id.time_picker_input_minutes)).setText("");
        EditText heldSeconds = held.findViewById(R.id.time_picker_input_seconds);
        View up = held.findViewById(R.id.time_picker_increment_seconds);
        up.performLongClick();
        // The high value's seconds start at 30, so the wait ends once the long press alone has
        // changed them.
        await("a held step", () -> !"30".equals(heldSeconds.getText().toString()));
        up.performClick();

        Dialog reps = open(R.id.repititions_value);
        EditText count = reps.findViewById(R.id.repititions_picker_input);
        count.setText("1");
        // One is the lowest count: stepping down from 1 leaves 1.
        reps.findViewById(R.id.repititions_picker_decrement).performClick();
        assertEquals("1", count.getText().toString());
        reps.findViewById(R.id.repititions_picker_increment).performClick();
        assertEquals("2", count.getText().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void finishEarlyInMilesSavesKilometres() throws Exception {
        // The unit preference is written before the activity starts, so the labels below already
        // use miles.
        prefs().edit().putString("distance_quantity", "miles").apply();
        run = start(IntervalRun.class, null);
        assertEquals("Low in miles", text(R.id.low_intensity_text));
        setDistance(R.id.low_intensity_value, "0.5");
        startRun();
        assertEquals("miles", text(R.id.to_go_interval_unit));
        assertEquals("min / mile", text(R.id.low_pace_interval_unit));
        for (int i = 0; i < 6; i++) {
            step(30);
        }
        // The list is read through reflection and the wait lasts until the run has recorded at
        // least one pace sample.
        List<?> samples = (List<?>) field(run, "mSavedPaces");
        await("a pace sample", () -> !samples.isEmpty());
        run.onOptionsItemSelected(new RoboMenuItem(65));
        Element result = savedResult();
        // The 0.5 miles entered are saved as 0.5 × 1.609344 = 0.804672 km.
        assertEquals(0.5f * 1.609344f, Float.parseFloat(result.getAttribute("lowValue")), 1e-4f);
        assertEquals("01: 00:02:00 (L);", result.getAttribute("intervalLaps"));
        // 30 s per 100 m is 5:00 per km, shown as 8:02 per mile while running.
        assertEquals("04:59", result.getAttribute("lowPace"));
        Intent results = shadowOf(run).getNextStartedActivity();
        assertEquals(0.5f * 1.609344f, results.getFloatExtra("lowValue", 0), 1e-4f);
        // The 8:02 per mile sample is kept as minutes per km, like every saved pace.
        assertEquals(4.99f, ((List<Float>) results.getSerializableExtra("paces")).get(0), 0.01f);
    }

    @Test
    public void backIsRefusedAndAbortSavesNothing() throws Exception {
        // The controller is kept so the test can destroy the activity later and watch its thread
        // end.
        ActivityController<IntervalRun> controller = Robolectric.buildActivity(IntervalRun.class).setup();
        run = controller.get();
        startRun();
        step(30);
        // Returning true means the back key was consumed, so the activity stays open.
        assertTrue(run.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("Use menu to abort run", ShadowToast.getTextOfLatestToast());
        assertFalse(run.isFinishing());
        run.onOptionsItemSelected(new RoboMenuItem(55));
        assertTrue(run.isFinishing());
        // Aborting stops the notification service, yet no ResultsView starts and no file is
        // written.
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertNull(shadowOf(run).getNextStartedActivity());
        assertEquals(0, StartScreen.STORE_LOCATION.list().length);
        // The thread is fetched before destroy so the test can still reach it afterwards.
        Thread collector = (Thread) field(run, "mDc");
        controller.destroy();
        // The join waits at most 2 s so a thread that never stops fails the next assertion instead
        // of hanging the test.
        collector.join(2000);
        assertFalse(collector.isAlive());
    }

    @Test
    public void aRunIsFinishedOnce() throws Exception {
        run = start(IntervalRun.class, null);
        run.findViewById(R.id.interval_radio_time).performClick();
        setReps("1");
        startRun();
        step(30);
        step(30);
        run.onOptionsItemSelected(new RoboMenuItem(65));
        // The first finish stops the service; the second only shows the toast checked below.
        assertNotNull(shadowOf(app).getNextStoppedService());
        run.onOptionsItemSelected(new RoboMenuItem(65));
        assertEquals("Cannot finish unstarted workout!", ShadowToast.getTextOfLatestToast());
        advance(400); // past the ends of the low and the high countdown
        // The countdown ends reached after finishing stop no service again.
        assertNull(shadowOf(app).getNextStoppedService());
        savedResult();
        // Exactly one result file shows the run was saved once.
        assertEquals(1, StartScreen.STORE_LOCATION.list().length);
    }
}
