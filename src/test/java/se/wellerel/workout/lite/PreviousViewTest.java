/*
 * Tests the list of saved results: writeResults fills StartScreen.STORE_LOCATION with result XML
 * files and three files that are not results, and PreviousView loads the results into an
 * expandable list grouped by month. The tests click a child to open ResultsView, delete a child
 * through the context menu and its confirmation dialog, and open a result from a Fit session
 * identifier. Loading runs asynchronously, so loaded and open wait with await for the adapter or a
 * started activity. Opening a result also fills static GpsTracker fields, which the assertions
 * read back.
 */
package se.wellerel.workout.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.fitness.data.Session;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class PreviousViewTest extends DeviceCase {
    /**
     * Every result gets these two locations, which is why two locations are loaded after opening
     * one.
     */
    private static final String LOCATIONS = "<locations>\n"
            + "<location latitude=\"55.7\" longitude=\"13.2\" locTime=\"1000\" altitude=\"10.0\" />\n"
            + "<location latitude=\"55.71\" longitude=\"13.2\" locTime=\"2000\" altitude=\"11.0\" />\n"
            + "</locations>\n";

    /**
     * Writes under the given name in the store directory, replacing any existing file;
     * try-with-resources closes the writer even when the write fails.
     */
    static void write(String name, String xml) throws IOException {
        try (FileWriter out = new FileWriter(new File(StartScreen.STORE_LOCATION, name))) {
            out.write(xml);
        }
    }

    /** Three results as the runs write them, an older one with a chart URL, and three that are no results. */
    static void writeResults() throws IOException {
        // The chart data "t:10.0,12.5|5.1,5.3" is read back as altitudes 10.0 and 12.5 and paces
        // 5.1 and 5.3, so the part before the bar becomes altitudes and the part after it paces;
        // &amp; is the XML escape for &.
        write("1.xml", "<?xml version=\"1.0\" encoding='UTF-8'?>\n<distance_run when=\"2026-11-20 07:05\" time=\"00:21:40\""
                + " distance=\"4000.0\" pace=\"05:25\" laps=\"01: 00:05:20;02: 00:05:30;\" mileLaps=\"01: 00:08:50;\""
                + " chartString=\"http://chart.apis.google.com/chart?chs=480x240&amp;chd=t:10.0,12.5|5.1,5.3&amp;cht=lc\" >\n"
                + LOCATIONS + "</distance_run>\n");
        // This file has three colour limits, which the list view does not apply.
        write("2.xml", "<?xml version=\"1.0\" encoding='UTF-8'?>\n<interval_run when=\"2026-12-03 18:20\" time=\"00:16:00\""
                + " distance=\"3000.0\" pace=\"04:10\" lowPace=\"05:50\" intervalLaps=\"01: 00:02:00 (L);02: 00:01:00 (H);\""
                + " intervalChoice=\"distance\" lowValue=\"0.4\" highValue=\"0.2\" repititionsValue=\"2\" paces=\"5.5;4.2;\""
                + " altitudes=\"12.5;13.0;\" firstRouteInterval=\"3\" colorRouteData=\"0,3;1,5;\" colorRouteLimits=\"4.0;4.5;5.0\" >\n"
                + LOCATIONS + "</interval_run>\n");
        // Four colour limits here, so opening this file sets limitThree to the third of them, 5.5.
        write("3.xml", "<?xml version=\"1.0\" encoding='UTF-8'?>\n<distance_run when=\"2026-12-10 18:20\" time=\"00:26:00\""
                + " distance=\"5230.0\" pace=\"04:58\" laps=\"01: 00:05:00;\" mileLaps=\"\" paces=\"5.0;5.5;\" altitudes=\"10.0;12.0;\""
                + " firstRouteInterval=\"2\" colorRouteData=\"0,2;1,4;\" colorRouteLimits=\"4.5;5.0;5.5;6.0\" >\n"
                + LOCATIONS + "</distance_run>\n");
        // None of these three appear in the list: one is not XML, one has a notes root and one has
        // no numeric name, so the grouped counts cover only 1.xml, 2.xml and 3.xml.
        write("7.xml", "not a result");
        write("8.xml", "<?xml version=\"1.0\" encoding='UTF-8'?>\n<notes when=\"2026-12-12 10:00\" />\n");
        write("run.xml", "<distance_run when=\"2026-12-11 10:00\" distance=\"1.0\" time=\"00:00:01\" />");
    }

    private PreviousView view;

    private ExpandableListAdapter loaded() {
        view = start(PreviousView.class, null);
        ExpandableListView list = view.findViewById(android.R.id.list);
        // The adapter is set only once loading has finished, so its presence marks the list as
        // ready.
        await("the results list", () -> list.getExpandableListAdapter() != null);
        return list.getExpandableListAdapter();
    }

    private static String texts(View row) {
        // Assumes each row is a LinearLayout whose first two children are TextViews, the title and
        // the detail line.
        LinearLayout lines = (LinearLayout) row;
        return ((TextView) lines.getChildAt(0)).getText() + " | " + ((TextView) lines.getChildAt(1)).getText();
    }

    private Intent open(int group, int child) {
        view.onChildClick(view.findViewById(android.R.id.list), null, group, child, 0);
        // peek leaves the intent in place for the wait; get then takes it off, so a later open
        // waits for a new activity.
        await("the result to load", () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void listOpenAndDelete() throws Exception {
        writeResults();
        ExpandableListAdapter adapter = loaded();
        // Groups run newest month first: December holds 5230 m + 3000 m = 8.2 km over two
        // workouts, November 4000 m = 4.0 km.
        assertEquals(2, adapter.getGroupCount());
        assertEquals("December, 2026 | 2 workouts, 8.2 km", texts(adapter.getGroupView(0, false, null, null)));
        assertEquals("November, 2026 | 1 workouts, 4.0 km", texts(adapter.getGroupView(1, false, null, null)));
        // Children are newest first, so 2026-12-10 is child 0 and 2026-12-03 is child 1.
        assertEquals("2026-12-10 18:20 | Distance Run,  5.2 km, [00:26:00]", texts(adapter.getChildView(0, 0, false, null, null)));
        assertEquals("2026-12-03 18:20 | Interval Run,  3.0 km, [00:16:00]", texts(adapter.getChildView(0, 1, false, null, null)));

        Intent result = open(0, 0);
        assertEquals(ResultsView.class.getName(), result.getComponent().getClassName());
        assertEquals("distance", result.getStringExtra("runMode"));
        // These values come from 3.xml, the child opened at group 0, position 0.
        assertEquals(5230f, result.getFloatExtra("totalDistance", 0), 0f);
        assertEquals(Arrays.asList("01: 00:05:00"), result.getStringArrayListExtra("kmLaps"));
        assertEquals(Arrays.asList(5.0f, 5.5f), result.getSerializableExtra("paces"));
        assertEquals(2, GpsTracker.locations.size());
        assertEquals(5.5f, GpsTracker.limitThree, 0f);

        // Cancelling the confirmation keeps the file, while confirming deletes it and rebuilds the
        // list.
        delete(0, 1, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new File(StartScreen.STORE_LOCATION, "2.xml").exists());
        delete(0, 1, AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(StartScreen.STORE_LOCATION, "2.xml").exists());
        ExpandableListAdapter after = ((ExpandableListView) view.findViewById(android.R.id.list)).getExpandableListAdapter();
        assertEquals("December, 2026 | 1 workouts, 5.2 km", texts(after.getGroupView(0, false, null, null)));
        // The November group keeps its single child after the December delete.
        assertEquals(1, after.getChildrenCount(1));
    }

    private void delete(int group, int child, int button) {
        long position = ExpandableListView.getPackedPositionForChild(group, child);
        // The packed position tells onContextItemSelected which child the menu was opened on.
        ContextMenu.ContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(null, position, 0);
        view.onContextItemSelected(new RoboMenuItem(Menu_DELETE) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // idle lets the deletion and the list rebuild finish before the assertions.
        idle();
    }

    /** PreviousView's "Delete record" item id, Menu.FIRST + 1. */
    private static final int Menu_DELETE = 2;

    @Test
    public void parsesChartStringColoursAndLimits() throws Exception {
        writeResults();
        loaded();
        // Group 1, child 0 is the November result, 1.xml, the one with the chart URL.
        Intent old = open(1, 0);
        assertEquals(Arrays.asList(5.1f, 5.3f), old.getSerializableExtra("paces"));
        assertEquals(Arrays.asList(10.0, 12.5), old.getSerializableExtra("altitudes"));
        assertEquals(Arrays.asList("01: 00:08:50"), old.getStringArrayListExtra("mileLaps"));
        // 1.xml has no firstRouteInterval attribute, and the field reads -1.
        assertEquals(-1, GpsTracker.firstRouteInterval);

        Intent interval = open(0, 1);
        assertEquals("interval", interval.getStringExtra("runMode"));
        assertEquals(2, interval.getIntExtra("respititionsValue", 0));
        assertEquals(Arrays.asList(12.5, 13.0), interval.getSerializableExtra("altitudes"));
        // colorRouteData "0,3;1,5;" becomes the ordered map 0 → 3, 1 → 5.
        assertEquals(new LinkedHashMap<>(java.util.Map.of(0, 3, 1, 5)), GpsTracker.colorRouteChanges);
        assertEquals(3, GpsTracker.firstRouteInterval);
        assertEquals(3.5f, GpsTracker.limitOne, 0f); // three limits are not four: the defaults stay
    }

    @Test
    public void fitSessionOpensItsResult() throws Exception {
        writeResults();
        Intent fromFit = new Intent("vnd.google.fitness.VIEW");
        // The session identifier "3" selects 3.xml, so the result carries that file's time,
        // 00:26:00.
        fromFit.putExtra(Session.EXTRA_SESSION, new Session.Builder().setIdentifier("3").build());
        start(ViewFitSessionActivity.class, fromFit);
        await("the result to load", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(ResultsView.class.getName(), result.getComponent().getClassName());
        assertEquals("00:26:00", result.getStringExtra("totalTime"));
        assertEquals(2, GpsTracker.locations.size());

        // "7" names the file that is not XML and "42" names no file; both give the same error
        // toast and start no activity.
        for (String id : new String[] {"7", "42"}) {
            // Clearing the toasts makes the wait below stop only at a toast raised by this pass.
            ShadowToast.reset();
            fromFit.putExtra(Session.EXTRA_SESSION, new Session.Builder().setIdentifier(id).build());
            start(ViewFitSessionActivity.class, fromFit);
            await("the error", () -> ShadowToast.getLatestToast() != null);
            assertEquals("Error loading result file...", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }
}
