package se.wellerel.workout.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import androidx.fragment.app.Fragment;

import org.junit.Test;

public class StartScreenTest extends DeviceCase {

    @Test
    public void eachHomeButtonOpensItsScreen() {
        StartScreen home = start(StartScreen.class, null);

        ((Button) home.findViewById(R.id.distance_button)).performClick();
        DistanceRun distance = follow(home, DistanceRun.class);
        assertEquals("0.00", ((Button) distance.findViewById(R.id.target_distance_button)).getText().toString());

        ((Button) home.findViewById(R.id.interval_button)).performClick();
        IntervalRun interval = follow(home, IntervalRun.class);
        assertNotNull(interval.findViewById(R.id.interval_radio_group));

        ((Button) home.findViewById(R.id.previous_button)).performClick();
        PreviousView previous = follow(home, PreviousView.class);
        assertNotNull(previous.findViewById(android.R.id.list));

        ((Button) home.findViewById(R.id.settings_button)).performClick();
        SettingsActivity settings = follow(home, SettingsActivity.class);
        Fragment fragment = settings.getSupportFragmentManager().findFragmentByTag("settings_fragment");
        assertTrue(fragment instanceof SettingsFragment);
        assertNotNull(((SettingsFragment) fragment).findPreference("google_fit_sync_v2"));
    }
}
