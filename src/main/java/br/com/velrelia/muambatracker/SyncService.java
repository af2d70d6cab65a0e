/*
 * Handles one sync per intent on the IntentService worker thread. It snapshots the stored packages
 * by tracking number, refreshes from the server, marks packages that are new or have a different
 * last update, optionally notifies, then broadcasts the outcome. MSG_SYNC_START always goes out
 * first. When the refresh succeeds or fails with one of the two caught exceptions, one of the END,
 * INVALID_CREDENTIALS or CONNECTION_EXCEPTION messages follows, so the screens can pair them to
 * show and hide a busy state. scheduleNextSync runs after every attempt, successful or not, which
 * keeps the alarm chain alive.
 */
package br.com.velrelia.muambatracker;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import br.com.velrelia.muambatracker.api.ConnectionException;
import br.com.velrelia.muambatracker.api.InvalidUserNameOrPassword;
import br.com.velrelia.muambatracker.api.MuambatorClient;
import br.com.velrelia.muambatracker.api.Package;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Refreshes the packages from the server on a worker thread and reports through broadcasts.
 * Packages that are new or whose last update changed get the change mark; ACTION_SYNC also
 * notifies the user of them. After each sync, while notifications are on, the next ACTION_SYNC
 * is set after the interval.
 */
public class SyncService extends IntentService {

	public static final String ACTION_SYNC = "br.com.velrelia.muambatracker.action.SYNC";
	public static final String ACTION_SYNC_NO_NOTIFY = "br.com.velrelia.muambatracker.action.SYNC_NO_NOTIFY";
	public static final String MSG_SYNC_START = "br.com.velrelia.muambatracker.SYNC_START";
	public static final String MSG_SYNC_END = "br.com.velrelia.muambatracker.SYNC_END";
	public static final String MSG_SYNC_INVALID_CREDENTIALS = "br.com.velrelia.muambatracker.SYNC_INVALID_CREDENTIALS";
	public static final String MSG_SYNC_CONNECTION_EXCEPTION = "br.com.velrelia.muambatracker.SYNC_CONNECTION_EXCEPTION";
	public static final String MSG_SYNC_CONNECTION_EXCEPTION_ARG = "br.com.velrelia.muambatracker.SYNC_CONNECTION_EXCEPTION_ARG";

	private static final int NOTIFICATION_ID = 1;

	public SyncService() {
		super("SyncService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		sendBroadcast(new Intent(MSG_SYNC_START));
		MuambatorClient client = MuambatorClient.getInstance(this);
		// The snapshot must be taken before refreshPackages, because the comparison needs the
		// state from before the refresh. If a tracking number repeats, the later package wins.
		Map<String, Package> before = new HashMap<String, Package>();
		for (Package pakage : client.getPackages())
			before.put(pakage.getTrackingNumber(), pakage);

		try {
			client.refreshPackages();
			List<Package> changed = new ArrayList<Package>();
			for (Package pakage : client.getPackages()) {
				Package old = before.get(pakage.getTrackingNumber());
				// Example: a number the server gained since the last sync has no old entry and is
				// marked. One whose last update moved to a newer date fails equalsByLastUpdate and
				// is marked. One whose last update is null both times counts as unchanged.
				if (old == null || !Utils.equalsByLastUpdate(pakage, old))
					changed.add(pakage);
			}
			// This is called even for an empty list and for ACTION_SYNC_NO_NOTIFY, so a manual
			// refresh still marks changes. Only the notification depends on the action.
			client.addPackagesChangeMark(changed);
			if (ACTION_SYNC.equals(intent.getAction()) && !changed.isEmpty())
				notifyChanges(changed);
			sendBroadcast(new Intent(MSG_SYNC_END));
		} catch (InvalidUserNameOrPassword e) {
			sendBroadcast(new Intent(MSG_SYNC_INVALID_CREDENTIALS));
		} catch (ConnectionException e) {
			// The exception's message travels as an extra, so the screen can show it in its error
			// toast.
			sendBroadcast(new Intent(MSG_SYNC_CONNECTION_EXCEPTION).putExtra(MSG_SYNC_CONNECTION_EXCEPTION_ARG, e.getMessage()));
		}
		// This sits outside the try, so a failed sync still sets up the next alarm.
		scheduleNextSync();
	}

	/**
	 * One changed package opens its details, several open the list; both know they come from here.
	 */
	private void notifyChanges(List<Package> changed) {
		Intent open;
		String text;
		if (changed.size() == 1) {
			String trackingNumber = changed.get(0).getTrackingNumber();
			open = new Intent(this, ClassHelper.getDetailsClass(this));
			open.putExtra(AbstractServiceActivity.TRACKING_NUM, trackingNumber);
			text = getString(R.string.notification_one_changed, trackingNumber);
		} else {
			open = new Intent(this, ClassHelper.getPackagesClass(this));
			text = getString(R.string.notification_several_changed, changed.size());
		}
		// Both targets get this extra, so the opened screen can tell it was launched from the
		// notification.
		open.putExtra(AbstractServiceActivity.OPEN_FROM_SERVICE, true);
		// A start from a service context needs FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP brings back an
		// existing instance of the target rather than stacking a new one on top of it.
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_stat_notify_update)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setTicker(text)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.getNotification());
	}

	private void scheduleNextSync() {
		SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
		boolean enabled = preferences.getBoolean(getString(R.string.pref_notification_enabled), getResources().getBoolean(R.bool.pref_notification_enabled_default));
		// The interval is stored as text in minutes and must parse as an integer. Example: "30"
		// gives 30 * 60000L = 1,800,000 ms from now; the L keeps the product in long arithmetic.
		int interval = Integer.parseInt(preferences.getString(getString(R.string.pref_notification_interval), getString(R.string.pref_notification_interval_default)));

		Intent sync = new Intent(this, SyncService.class).setAction(ACTION_SYNC);
		// The same intent and request code are used each time. This PendingIntent therefore
		// matches the one the previous alarm holds, so set replaces it and cancel removes it.
		PendingIntent next = PendingIntent.getService(this, 0, sync, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
		// If notifications are off or the interval is zero or negative, any pending alarm is
		// cancelled. ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes
		// the device when the alarm fires.
		if (enabled && interval > 0)
			alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval * 60000L, next);
		else
			alarms.cancel(next);
	}
}
