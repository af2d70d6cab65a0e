package br.com.velrelia.muambatracker;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Backs up the "preferences" shared preferences file, the same name passed to getSharedPreferences
 * elsewhere.
 */
public class BackupManager extends BackupAgentHelper {
	// A key to uniquely identify the set of backup data
    private static final String PREFS_BACKUP_KEY = "preferences";
	
    // Allocate a helper and add it to the backup agent
    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, PREFS_BACKUP_KEY);
        addHelper(PREFS_BACKUP_KEY, helper);
    }
}
