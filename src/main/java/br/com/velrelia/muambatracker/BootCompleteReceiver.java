/*
 * At boot, reads the notification settings and starts SyncService with ACTION_SYNC only if
 * notifications are enabled and the interval is above zero. Both settings fall back to resource
 * defaults when unset. The interval is stored as a string and parsed with Integer.parseInt.
 */
package br.com.velrelia.muambatracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public final class BootCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(AbstractServiceActivity.APP_NAME, "Boot Receiver: start");

		SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		boolean enabled = preferences.getBoolean(context.getString(R.string.pref_notification_enabled), context.getResources().getBoolean(R.bool.pref_notification_enabled_default));
		Log.v(AbstractServiceActivity.APP_NAME, "Boot Receiver: notification enabled: " + enabled);
		if(enabled) {
    		int interval = Integer.parseInt(preferences.getString(context.getString(R.string.pref_notification_interval), context.getString(R.string.pref_notification_interval_default)));
    		Log.v(AbstractServiceActivity.APP_NAME, "Boot Receiver: notification interval: " + interval);
    		// An interval of 0 or less leaves the service unstarted, even with notifications
    		// enabled.
    		if(interval > 0) {
    			Log.v(AbstractServiceActivity.APP_NAME, "Boot Receiver: starting service");
    			Intent serviceIntent = new Intent(context, SyncService.class);
    			serviceIntent.setAction(SyncService.ACTION_SYNC);
    			context.startService(serviceIntent);
    		}
    	}
	}

}
