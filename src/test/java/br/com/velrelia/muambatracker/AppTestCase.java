/*
 * Base for the screen tests. Before and after each test the client singleton is released and,
 * before each test, the sync flag is cleared, so no packages, marks or busy state leak between
 * tests. A test opens the list with open() or an openOn helper. It then calls waitFor or
 * waitForRows, which drive the main looper and every SyncService the app started until a condition
 * holds. Rows are inspected through the adapter rather than the laid-out list.
 */
package br.com.velrelia.muambatracker;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import br.com.velrelia.muambatracker.api.MuambatorClient;
import br.com.velrelia.muambatracker.api.Package;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import tracking.TrackingServer;

/**
 * Runs each test against a fresh tracking server replacement with the account "user"/"secret"
 * stored where Settings stores it. Started services are run as Android would run them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected TrackingServer server;
	protected Application app;
	/** The packages list, once open() has created it. */
	ActivityController<Packages> controller;
	Packages activity;
	ListView list;
	/** The services that waitFor started. */
	final List<SyncService> services = new ArrayList<SyncService>();

	@Before
	public void startServer() throws Exception {
		// The singleton keeps packages and change marks. Releasing it means the next getInstance
		// builds a client for this test's server.
		MuambatorClient.releaseInstance();
		// The flag is static. If a previous test left it true, every waitForRows would time out.
		AbstractServiceActivity.syncRunning = false;
		server = new TrackingServer("user", "secret", TrackingServer.readSamplePost());
		System.setProperty("muambatracker.base_url", server.start());
		app = RuntimeEnvironment.getApplication();
		storeAccount("user", "secret");
	}

	@After
	public void stopServer() {
		server.stop();
		MuambatorClient.releaseInstance();
	}

	protected void storeAccount(String user, String password) {
		app.getSharedPreferences("preferences", Application.MODE_PRIVATE).edit()
				.putString(app.getString(R.string.pref_account_username), user)
				.putString(app.getString(R.string.pref_account_password), password).commit();
	}

	/** Lets the main looper, the background tasks and the started services run until the condition holds. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// 400 rounds of about 25 ms give roughly 10 seconds before the test fails.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent service;
			// Drains every recorded start in each round, so syncs triggered later by refresh, add
			// or edit run too. Each one is created, given one start command and kept in services.
			while ((service = shadowOf(app).getNextStartedService()) != null)
				services.add(Robolectric.buildService(SyncService.class, service).create().startCommand(0, 1).get());
			if (condition.call())
				return;
			Thread.sleep(25);
		}
		fail("timed out");
	}

	/** Whether every started service has done its work and stopped itself. */
	boolean servicesStopped() {
		// Becomes true for a service only once it has called stopSelf.
		return services.stream().allMatch(service -> shadowOf(service).isStoppedBySelf());
	}

	/** Opens the list as the launcher does; it shows the stored packages, then syncs. */
	void open() {
		controller = Robolectric.buildActivity(Packages.class).setup();
		activity = controller.get();
		list = (ListView) activity.findViewById(R.id.listViewPackages);
	}

	/** Opens the list on RB123456789CN alone, tagged "headphones", once synced. */
	void openOnOnePackage() throws Exception {
		server.track("RB123456789CN", "headphones");
		open();
		waitForRows("RB123456789CN");
	}

	/** Opens the list on CP111222333US (delivered) in row 0 and RB123456789CN in row 1, once synced. */
	void openOnTwoPackages() throws Exception {
		server.track("RB123456789CN", "headphones");
		server.track("CP111222333US", "books");
		open();
		waitForRows("CP111222333US", "RB123456789CN");
	}

	void waitForRows(final String... numbers) throws Exception {
		// All three conditions must hold: no sync running, every service stopped, and exactly
		// these numbers in this order. With no arguments it waits for an empty list.
		waitFor(() -> !AbstractServiceActivity.syncRunning && servicesStopped() && numbers(list).equals(Arrays.asList(numbers)));
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the handlers the click posted to the main looper before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The tracking numbers that a list shows, in order. */
	static List<String> numbers(ListView list) {
		List<String> numbers = new ArrayList<String>();
		// A null adapter counts as no rows.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			numbers.add(((Package) list.getAdapter().getItem(i)).getTrackingNumber());
		return numbers;
	}

	static View row(ListView list, int position) {
		// A null convertView makes the adapter inflate a fresh row, so the result reflects the
		// current state whether or not the list has laid out.
		return list.getAdapter().getView(position, null, list);
	}
}
