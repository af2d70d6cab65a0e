/*
 * Binds the settings screen to the same named file that SyncService and the list read. It listens
 * for changes on that file only while the activity exists.
 */
package br.com.velrelia.muambatracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Settings screen over the "preferences" file that the rest of the app reads. Each change asks
 * Android for a backup of it.
 */
public class Preferences extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The name has to be set before addPreferencesFromResource. Otherwise the screen would
		// read and write the default file, and the rest of the app would never see its values.
		getPreferenceManager().setSharedPreferencesName("preferences");
		addPreferencesFromResource(R.xml.preferences);
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the file stops calling back into a destroyed
		// activity.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Every change, whatever the key, asks for a backup.
		backupPreferences(this);
	}

	/**
	 * The app's own BackupManager is the backup agent; this asks Android's to run it.
	 */
	static void backupPreferences(Context context) {
		new android.app.backup.BackupManager(context).dataChanged();
	}
}
