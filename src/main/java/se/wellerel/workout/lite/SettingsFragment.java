/*
 * Binds the preference screen to the "TimeRunnerPrefs" file that StartScreen also reads. It keeps
 * the summaries of the distance unit and GPS accuracy entries up to date and forwards each change
 * of the sync checkbox to the host activity. The host must implement OnFitSyncChanged, since
 * onAttach casts it unchecked. The change listener is registered when the preferences are created
 * and removed in onDestroy, so every write to the file during that span reaches
 * onSharedPreferenceChanged.
 */
package se.wellerel.workout.lite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private OnFitSyncChanged mListener;

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        mListener = (OnFitSyncChanged) activity;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceManager preferenceManager = getPreferenceManager();
        // File name and mode must be set before the XML is inflated so that the preferences read
        // and write this file rather than the default one.
        preferenceManager.setSharedPreferencesName("TimeRunnerPrefs");
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        setPreferencesFromResource(R.xml.main_preferences, rootKey);
        preferenceManager.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        // The listener only fires on changes, so summaries for values already stored are filled in
        // here.
        updateQuantitySummary(prefs);
        updateAccuracySummary(prefs);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // TextUtils.equals accepts a null key, which can be delivered when the whole file is
        // cleared.
        if (TextUtils.equals(key, "distance_quantity")) {
            updateQuantitySummary(sharedPreferences);
        } else if (TextUtils.equals(key, "gps_accuracy")) {
            updateAccuracySummary(sharedPreferences);
        } else if (TextUtils.equals(key, "google_fit_sync_v2")) {
            boolean isChecked = sharedPreferences.getBoolean(key, false);
            // Called for every change of the key, including the uncheck made by
            // SettingsActivity.clearFitCheckbox.
            mListener.onFitSyncChanged(isChecked);
        }
    }

    private void updateQuantitySummary(SharedPreferences sharedPreferences) {
        String quantity = sharedPreferences.getString("distance_quantity", "km");
        // Any stored value other than "km", unexpected ones included, is shown as "Miles".
        if (TextUtils.equals(quantity, "km")) {
            findPreference("distance_quantity").setSummary("Kilometers");
        } else {
            findPreference("distance_quantity").setSummary("Miles");
        }
    }

    private void updateAccuracySummary(SharedPreferences sharedPreferences) {
        String accuracy = sharedPreferences.getString("gps_accuracy", "20");
        // Stored as a string; e.g. "20", also the default, gives "Maximum location deviation: 20
        // m".
        findPreference("gps_accuracy").setSummary("Maximum location deviation: " + accuracy + " m");
    }

    interface OnFitSyncChanged {
        void onFitSyncChanged(boolean isChecked);
    }
}
