/*
 * Robolectric tests drive SettingsActivity through its SettingsFragment. One test checks that the
 * summaries track the stored distance unit and GPS accuracy, that checkbox changes reach shared
 * preferences, and that the up button returns to StartScreen. The other walks the Google Fit sync
 * checkbox through granted consent, revocation on unchecking, and refused consent. Each test calls
 * open first, which fills the settings and fragment fields the rest of the test uses. FIT and
 * fitGranted read the grant that Google sign-in holds for those options.
 */
package se.wellerel.workout.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

public class SettingsTest extends DeviceCase {
    /** The options BaseFitActivity asks for. */
    static final FitnessOptions FIT = FitnessOptions.builder()
            .accessActivitySessions(FitnessOptions.ACCESS_WRITE)
            .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE)
            .addDataType(DataType.TYPE_LOCATION_SAMPLE, FitnessOptions.ACCESS_WRITE)
            .build();

    private SettingsActivity settings;
    private SettingsFragment fragment;

    /**
     * findFragmentByTag gives null when no fragment carries that tag, so a renamed tag shows up as
     * a NullPointerException at the first findPreference call.
     */
    private void open() {
        settings = start(SettingsActivity.class, null);
        fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentByTag("settings_fragment");
    }

    /**
     * True only when the account that Google sign-in holds for FIT has every scope FIT lists.
     */
    static boolean fitGranted() {
        return GoogleSignIn.hasPermissions(GoogleSignIn.getAccountForExtension(null, FIT), FIT);
    }

    @Test
    public void preferencesShowAndFollowTheStoredValues() {
        open();
        ListPreference unit = fragment.findPreference("distance_quantity");
        EditTextPreference accuracy = fragment.findPreference("gps_accuracy");
        // Before any change the summaries show the defaults: Kilometers and 20 m.
        assertEquals("Kilometers", unit.getSummary());
        assertEquals("Maximum location deviation: 20 m", accuracy.getSummary());
        unit.setValue("miles");
        accuracy.setText("35");
        assertEquals("Miles", unit.getSummary());
        assertEquals("Maximum location deviation: 35 m", accuracy.getSummary());
        assertEquals("miles", prefs().getString("distance_quantity", null));
        for (String key : new String[] {"use_vibration_2", "use_sounds_2", "use_countdown_2", "use_momentary_pace"}) {
            ((CheckBoxPreference) fragment.findPreference(key)).setChecked(false);
            // Reading with a default of true means only a stored false passes assertFalse, so a
            // missing key would fail.
            assertFalse(key, prefs().getBoolean(key, true));
        }

        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent home = shadowOf(settings).getNextStartedActivity();
        assertEquals(StartScreen.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void fitSyncAsksForPermissionsAndUnchecksWhenRefused() {
        open();
        CheckBoxPreference sync = fragment.findPreference("google_fit_sync_v2");
        sync.setChecked(true);
        idle();
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("WAITING_FOR_GOOGLE_FRAGMENT"));
        ShadowActivity.IntentForResult consent = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(GoogleSignIn.ACTION_CONSENT, consent.intent.getAction());
        // An OK result must remove the waiting fragment and leave the grant in place.
        shadowOf(settings).receiveResult(consent.intent, Activity.RESULT_OK, null);
        idle();
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("WAITING_FOR_GOOGLE_FRAGMENT"));
        assertTrue(fitGranted());

        // Unchecking revokes the grant at once, so no idle is needed before the check.
        sync.setChecked(false);
        assertFalse(fitGranted());

        sync.setChecked(true);
        consent = shadowOf(settings).getNextStartedActivityForResult();
        // A cancelled consent must uncheck the box, store false and leave no grant.
        shadowOf(settings).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(sync.isChecked());
        assertFalse(prefs().getBoolean("google_fit_sync_v2", true));
        assertFalse(fitGranted());
    }
}
