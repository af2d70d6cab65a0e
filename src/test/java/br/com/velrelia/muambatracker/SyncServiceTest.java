/*
 * Exercises SyncService under Robolectric. A boot broadcast, a fired alarm or a direct start runs
 * a sync against the test server. The tests then inspect the posted notifications, the next
 * scheduled alarm, and the intents that the notifications and the resulting activities start.
 * syncAfter is the shared wait: it counts the MSG_SYNC_END broadcasts already sent, runs the
 * trigger, and blocks until one more has arrived and services have stopped. Server state set with
 * track and addEvent persists across the syncs of one test, so each later sync compares against
 * what the earlier ones stored.
 */
package br.com.velrelia.muambatracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import br.com.velrelia.muambatracker.api.MuambatorClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

public class SyncServiceTest extends AppTestCase {

	ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	Intent opens(Notification notification) {
		// The saved intent is what tapping the notification would start.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	/** The service broadcasts from its own thread, so the sent list is read holding its lock. */
	long syncsEnded() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		synchronized (sent) {
			// Counting only MSG_SYNC_END ignores other broadcasts, such as the boot broadcasts the
			// tests send themselves.
			return sent.stream().filter(i -> SyncService.MSG_SYNC_END.equals(i.getAction())).count();
		}
	}

	/** Starts the service as the alarm or a boot would, and waits for its sync and next alarm. */
	void syncAfter(Runnable start) throws Exception {
		// The count is taken before starting, so a sync that ends quickly is still seen. Counted
		// afterwards, it could already include that end and the wait would never be met.
		long ended = syncsEnded();
		start.run();
		waitFor(() -> syncsEnded() > ended && servicesStopped());
	}

	void boot() throws Exception {
		syncAfter(() -> app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
	}

	@Test
	public void bootSyncNotifiesOnlyOfChangesAndSetsTheNextSync() throws Exception {
		server.track("RB123456789CN", "headphones");
		boot();
		assertEquals(1, notifications().size());
		ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
		// The next sync must be due about an hour ahead, matching the default interval of "60": 60
		// * 60000 = 3,600,000 ms, with 5 s of slack for the time spent syncing.
		assertTrue(Math.abs(next.getTriggerAtMs() - SystemClock.elapsedRealtime() - 60 * 60000L) < 5000);
		Intent sync = shadowOf(next.operation).getSavedIntent();
		assertEquals(SyncService.ACTION_SYNC, sync.getAction());

		// Nothing changed since: no notification.
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Firing the stored alarm replays the periodic sync. With no new server events, it should
		// post nothing.
		syncAfter(() -> alarms().fireAlarm(next));
		assertEquals(0, notifications().size());

		// A new postal event makes the server's copy differ from the stored one, so the next sync
		// notifies and leaves a change mark on the package.
		server.addEvent("RB123456789CN", new JSONObject().put("datahora", "13/12/2026 09:00")
				.put("situacao", "Objeto saiu para entrega").put("local", "Curitiba/PR").put("icone", "blue"));
		// The alarm is peeked again because the previous sync scheduled a new one.
		syncAfter(() -> alarms().fireAlarm(alarms().peekNextScheduledAlarm()));
		assertEquals(1, notifications().size());
		MuambatorClient client = MuambatorClient.getInstance(app);
		assertTrue(client.isPackageMarkChanged(client.getPackage("RB123456789CN")));
	}

	@Test
	public void oneChangeOpensItsDetailsAndSeveralOpenTheList() throws Exception {
		server.track("RB123456789CN", "headphones");
		boot();
		// With one changed package, the notification opens Details for that number and flags that
		// it came from the service.
		Intent one = opens(notifications().getAllNotifications().get(0));
		assertEquals(Details.class.getName(), one.getComponent().getClassName());
		assertEquals("RB123456789CN", one.getStringExtra(AbstractServiceActivity.TRACKING_NUM));
		assertTrue(one.getBooleanExtra(AbstractServiceActivity.OPEN_FROM_SERVICE, false));

		// Two more new numbers make the next sync report several changes, so its notification
		// opens the Packages list instead.
		server.track("CP111222333US", "books");
		server.track("LP123456789CN", "case");
		boot();
		Intent several = opens(notifications().getAllNotifications().get(0));
		assertEquals(Packages.class.getName(), several.getComponent().getClassName());
		assertTrue(several.getBooleanExtra(AbstractServiceActivity.OPEN_FROM_SERVICE, false));
	}

	@Test
	public void detailsOpenedFromTheNotificationReturnToTheListAndRemoveByThemselves() throws Exception {
		server.track("RB123456789CN", "headphones");
		server.track("CP111222333US", "books");
		boot();
		server.addEvent("RB123456789CN", new JSONObject().put("datahora", "13/12/2026 09:00")
				.put("situacao", "Objeto saiu para entrega").put("local", "Curitiba/PR").put("icone", "blue"));
		// Only RB123456789CN changes on this boot, so the notification opens that package's
		// Details.
		boot();
		Intent opened = opens(notifications().getAllNotifications().get(0));

		Details details = Robolectric.buildActivity(Details.class, opened).setup().get();
		// Going back from Details opened by the service starts the list and passes the
		// from-service flag on to it.
		details.onBackPressed();
		Intent list = shadowOf(details).getNextStartedActivity();
		assertEquals(Packages.class.getName(), list.getComponent().getClassName());
		assertTrue(list.getBooleanExtra(AbstractServiceActivity.OPEN_FROM_SERVICE, false));
		Robolectric.buildActivity(Packages.class, list).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// A list opened from the service must not start another sync, so nothing is queued even
		// after idling.
		assertNull("no sync on opening from the service", shadowOf(app).peekNextStartedService());

		details = Robolectric.buildActivity(Details.class, opened).setup().get();
		// Item 2 leads to a confirmation dialog here. Once it is accepted, removal completes
		// asynchronously, hence the wait for the activity to finish.
		shadowOf(details).clickMenuItem(2);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// The lambda needs an effectively final variable, and details is reassigned above.
		final Details removing = details;
		waitFor(() -> removing.isFinishing());
		assertEquals(Packages.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
		assertNull(MuambatorClient.getInstance(app).getPackage("RB123456789CN"));
	}

	@Test
	public void withNotificationsOffBootStartsNothingAndNoSyncIsSet() throws Exception {
		// commit rather than apply, so the value is written before the boot broadcast is handled.
		app.getSharedPreferences("preferences", 0).edit().putBoolean(app.getString(R.string.pref_notification_enabled), false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// With notifications off, the boot receiver starts no service.
		assertNull(shadowOf(app).peekNextStartedService());

		server.track("RB123456789CN", "headphones");
		// A direct start still syncs, but with notifications off no next alarm is set afterwards.
		syncAfter(() -> app.startService(new Intent(app, SyncService.class).setAction(SyncService.ACTION_SYNC)));
		assertNull(alarms().peekNextScheduledAlarm());
	}
}
