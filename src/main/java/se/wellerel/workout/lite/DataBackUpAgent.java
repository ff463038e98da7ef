package se.wellerel.workout.lite;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * The shared preferences part of app data is backed up using this agent.
 */

public class DataBackUpAgent extends BackupAgentHelper  {

    /**
     * Must match the preferences file name used elsewhere in the app, or that file is not backed
     * up.
     */
    static final String PREFS = "TimeRunnerPrefs";
    static final String PREFS_BACKUP_KEY = "prefs";

    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this,
                PREFS);
        // Backed-up data is stored under this key, so data saved under another key is not
        // restored.
        addHelper(PREFS_BACKUP_KEY, helper);
    }
}
