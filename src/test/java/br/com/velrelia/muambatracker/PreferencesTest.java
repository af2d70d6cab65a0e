/*
 * Drives the Preferences activity under Robolectric and checks three things. The account dialog
 * and the notification settings must land in the "preferences" shared-preferences file. Each
 * change must ask the backup manager for a backup. The manifest's backup agent must cover that
 * same file. Each test builds a fresh activity, clicks through its dialogs, then reads the stored
 * values and the backup flag back through the two helpers.
 */
package br.com.velrelia.muambatracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

@SuppressWarnings("deprecation")
public class PreferencesTest extends AppTestCase {

	/**
	 * Mode 0 is Context.MODE_PRIVATE. The file name must match the one the backup agent test
	 * expects the helper to cover.
	 */
	SharedPreferences preferences() {
		return app.getSharedPreferences("preferences", 0);
	}

	boolean backupRequested() {
		// The tests assert this is false before acting, so a true afterwards shows that their own
		// change asked for a backup.
		return shadowOf(new android.app.backup.BackupManager(app)).isDataChanged();
	}

	@Test
	public void accountDialogStoresUserAndPasswordAndAsksForBackup() {
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		AccountPreference account = (AccountPreference) screen.getPreferenceScreen().getPreference(0);
		// The summary shows the stored user name, so "user" here and "secret" below come from an
		// account saved before the test runs.
		assertEquals("user", account.getSummary());
		// DialogPreference.onClick is protected, so it is called by reflection to open the dialog
		// as a tap would.
		ReflectionHelpers.callInstanceMethod(account, "onClick");
		AlertDialog dialog = (AlertDialog) account.getDialog();
		assertEquals("secret", ((EditText) dialog.findViewById(R.id.settingsPassword)).getText().toString());
		Spanned link = (Spanned) ((TextView) dialog.findViewById(R.id.settingsCreateAccount)).getText();
		// The create-account text must carry exactly one link span.
		assertEquals(1, link.getSpans(0, link.length(), URLSpan.class).length);

		((EditText) dialog.findViewById(R.id.settingsUsername)).setText("maria");
		((EditText) dialog.findViewById(R.id.settingsPassword)).setText("s3cret");
		assertFalse(backupRequested());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("maria", preferences().getString(app.getString(R.string.pref_account_username), null));
		assertEquals("s3cret", preferences().getString(app.getString(R.string.pref_account_password), null));
		assertEquals("maria", account.getSummary());
		assertTrue(backupRequested());
	}

	@Test
	public void notificationsAndTheirIntervalAreStoredWhereTheServiceReadsThem() {
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		// Preferences are found by position (account 0, switch 1, interval 2), so reordering the
		// screen breaks these casts.
		CheckBoxPreference enabled = (CheckBoxPreference) screen.getPreferenceScreen().getPreference(1);
		ListPreference interval = (ListPreference) screen.getPreferenceScreen().getPreference(2);
		assertTrue(enabled.isChecked());
		assertEquals("60", interval.getValue());

		ReflectionHelpers.callInstanceMethod(interval, "onClick");
		// The list posts its dialog's dismiss to a window that is never attached here: dismiss it as that would.
		((AlertDialog) interval.getDialog()).getListView().performItemClick(null, 0, 0);
		interval.getDialog().dismiss();
		// Idling runs the work posted to the main looper, so the chosen value is written before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("15", preferences().getString(app.getString(R.string.pref_notification_interval), null));
		// Clicking the checked box turns it off. The default of true in the read makes a missing
		// key fail the check.
		ReflectionHelpers.callInstanceMethod(enabled, "onClick");
		assertFalse(preferences().getBoolean(app.getString(R.string.pref_notification_enabled), true));
		assertTrue(backupRequested());
	}

	@Test
	public void theManifestsBackupAgentBacksUpThePreferencesFile() throws Exception {
		String agent = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).backupAgentName;
		// The manifest must name the app's own BackupManager agent, not Android's class of the
		// same name.
		assertEquals(BackupManager.class.getName(), agent);
		BackupManager backupAgent = Robolectric.setupBackupAgent(BackupManager.class);
		// mDispatcher and mHelpers are private fields of BackupAgentHelper, read by reflection.
		// The helper registered under "preferences" must list exactly that file in mPrefGroups.
		Map<?, ?> helpers = ReflectionHelpers.getField(ReflectionHelpers.getField(backupAgent, "mDispatcher"), "mHelpers");
		Object helper = helpers.get("preferences");
		assertEquals(Arrays.asList("preferences"), Arrays.asList((String[]) ReflectionHelpers.getField(helper, "mPrefGroups")));
	}
}
