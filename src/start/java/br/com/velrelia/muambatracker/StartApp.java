/*
 * Seeds four tracked numbers on a local server and stores the account under the same keys Settings
 * uses. It then launches whichever activity the manifest marks as the launcher and runs by hand
 * the sync service that screen starts. Finally it prints one line per laid-out row: mark, flag,
 * number, tags, status icon, situation and date.
 */
package br.com.velrelia.muambatracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tracking.TrackingServer;

/**
 * The README's start: runs the app in Robolectric as Android would, against the tracking server
 * replacement on loopback with a sample account, on a phone-sized screen, and prints the rows that
 * the packages list has laid out on it. It asserts nothing and is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	@Config(qualifiers = "w360dp-h640dp-mdpi")
	public void start() throws Exception {
		TrackingServer server = new TrackingServer("demo", "demo", TrackingServer.readSamplePost());
		server.track("RB123456789CN", "headphones", "dealextreme");
		server.track("LP123456789CN", "phone case");
		server.track("CP111222333US", "books");
		server.track("RX000000001BR", "gift");
		// server.start() returns the address the app is pointed at through this property. It is
		// set before launch so that the first sync goes to this server.
		System.setProperty("muambatracker.base_url", server.start());

		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("preferences", Application.MODE_PRIVATE).edit()
				.putString(app.getString(R.string.pref_account_username), "demo")
				.putString(app.getString(R.string.pref_account_password), "demo").commit();

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity is resolved from the launch intent rather than named, so the run starts on
		// the screen a user would reach.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		// Runs the service that the screen starts, then waits for its sync to reach the list.
		Intent sync = null;
		// Runs up to 200 rounds of 50 ms, about 10 seconds. It stops once a service has been
		// started, no sync is running and the list has rows. On timeout it falls through and
		// prints whatever the list holds.
		for (int i = 0; i < 200 && (sync == null || AbstractServiceActivity.syncRunning || getCount(activity) == 0); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			// Robolectric only records started services. The first one recorded is created here
			// and given one start command; later ones are not run.
			if (sync == null && (sync = shadowOf(app).getNextStartedService()) != null)
				Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);
		}

		// One more idle lets the list lay out rows from the final adapter before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.findViewById(R.id.listViewPackages);
		System.out.println("== " + activity.getTitle() + ": " + getCount(activity) + " packages, " + list.getChildCount()
				+ " shown in " + list.getWidth() + "x" + list.getHeight() + " px (* = changed)");
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView tracking = (TextView) row.findViewById(R.id.packageRowTracking);
			// The same rule as PackageRowAdapter: any non-zero background colour is the change
			// mark.
			boolean changed = ((ColorDrawable) row.getBackground()).getColor() != 0;
			System.out.println((changed ? "* " : "  ") + drawable(row, R.id.packageRowFlag) + " " + tracking.getText()
					+ " [" + text(row, R.id.packageRowTags) + "] " + drawable(row, R.id.packageRowStatus) + " "
					+ text(row, R.id.packageRowSituation) + " " + text(row, R.id.packageRowDate));
		}
		server.stop();
	}

	private static int getCount(Activity activity) {
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.listViewPackages)).getAdapter();
		// The adapter is null until the list's first load, which counts as zero rows.
		return adapter == null ? 0 : adapter.getCount();
	}

	private static CharSequence text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}

	private static String drawable(View row, int id) {
		// The shadow remembers which resource id created the drawable, so the row prints its entry
		// name (for example flag_cn) rather than a number.
		int resId = shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
		return row.getResources().getResourceEntryName(resId);
	}
}
