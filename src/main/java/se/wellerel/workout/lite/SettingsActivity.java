/*
 * Hosts the settings screen, gives it an up arrow back to StartScreen, and turns sync checkbox
 * changes into the inherited connectToFit or disableFit calls. SettingsFragment reports each
 * toggle through OnFitSyncChanged. The base class callbacks then show a waiting dialog when
 * permission is needed and remove it on connect. A failed resolution unchecks the box, and that
 * change comes back through the fragment as a toggle to false. Both the fragment and the dialog
 * are found again by their tags, so those strings must stay in step.
 */
package se.wellerel.workout.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsActivity extends BaseFitActivity implements SettingsFragment.OnFitSyncChanged {
    /**
     * KM_TO_MILES is the reciprocal of MILES_TO_KM: 10 miles * 1.609344 = 16.09344 km, and
     * 16.09344 * 0.6213712 gives about 10 again.
     */
    protected static final float MILES_TO_KM = 1.609344f;
    protected static final float KM_TO_MILES = 0.6213712f;
    /**
     * Metres to feet, e.g. 100 m * 3.28084 = 328.084 ft.
     */
    protected static final float M_TO_FEET = 3.28084f;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        SettingsFragment settingsFragment = new SettingsFragment();
        // replace fills the whole content view with a new fragment each time onCreate runs; the
        // "settings_fragment" tag is what clearFitCheckbox searches for.
        fm.beginTransaction()
                .replace(android.R.id.content, settingsFragment, "settings_fragment")
                .commit();

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Settings");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // shouldSync is inherited; when it is true, the connection is attempted again on every
        // return to this screen.
        if (shouldSync()) {
            connectToFit();
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, StartScreen.class);
            // CLEAR_TOP closes any activities above an existing StartScreen in the task, and
            // finish ends this one too, so up leads back to the start screen rather than stacking
            // a new copy on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onFitSyncChanged(boolean isChecked) {
        if (isChecked) {
            connectToFit();
        } else {
            disableFit();
        }
    }

    private void removeLoading() {
        FragmentManager fm = getSupportFragmentManager();
        // The tag must match the one used in onPermissionNeeded, or the waiting dialog stays open
        // after connecting.
        Fragment fragment = fm.findFragmentByTag("WAITING_FOR_GOOGLE_FRAGMENT");
        if(fragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            // These callbacks can arrive after the activity saved its state, when a plain commit
            // would throw IllegalStateException.
            ft.remove(fragment)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onPermissionNeeded() {
        AuthAlertDialog alertDialog = AuthAlertDialog.newInstance();
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
                .add(alertDialog, "WAITING_FOR_GOOGLE_FRAGMENT")
                .commitAllowingStateLoss();
    }

    @Override
    public void onFitDataSent() {

    }

    @Override
    public void onConnected() {
        removeLoading();
    }

    @Override
    public void onResolutionFailed() {
        // Guards the fragment manager lookup in clearFitCheckbox from running on a destroyed
        // activity.
        if(isDestroyed()) {
            return;
        }
        clearFitCheckbox();
    }

    private void clearFitCheckbox() {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) getSupportFragmentManager().findFragmentByTag("settings_fragment");
        // setChecked(false) persists the value, so SettingsFragment sees the key change and calls
        // onFitSyncChanged(false), which in turn calls disableFit.
        CheckBoxPreference pref = fragment.findPreference("google_fit_sync_v2");
        pref.setChecked(false);
    }

    /**
     * Non-button "Please wait" dialog shown while an account is chosen; cancelling it with back or
     * an outside tap is reported to the activity as sync being turned off.
     */
    public static class AuthAlertDialog extends DialogFragment {
        /**
         * Assigned in onAttach, so onCreateDialog and onCancel rely on the dialog being attached
         * to a SettingsActivity first.
         */
        private SettingsActivity mSettingsActivity;
        public AuthAlertDialog() {
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mSettingsActivity = (SettingsActivity) activity;
        }

        public static AuthAlertDialog newInstance() {
            AuthAlertDialog dialog = new AuthAlertDialog();
            dialog.setCancelable(true);
            return dialog;
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog dialog = new AlertDialog.Builder(mSettingsActivity)
                    .setTitle("Please wait")
                    .setMessage("Looking for Google accounts")
                    .create();

            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            mSettingsActivity.onFitSyncChanged(false);
        }
    }
}
