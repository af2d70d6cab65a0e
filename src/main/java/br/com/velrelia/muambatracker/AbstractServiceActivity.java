/*
 * Base screen that mirrors a background sync service: it listens for the service's start, end,
 * connection-error and bad-credential broadcasts and turns them into a spinning refresh item and
 * toasts. Subclasses supply getSyncData to read the screen's data and afterSyncEnd to show it.
 * loadData, internalEditPackage and the sync-end broadcast all send their results through that
 * pair. Package edits (delivered, archived, tags) run the client call on an AsyncTask behind a
 * ProgressDialog, then reload. The static syncRunning flag is shared by every instance, so a
 * screen created mid-sync shows the busy state at once.
 */
package br.com.velrelia.muambatracker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import br.com.velrelia.muambatracker.api.ConnectionException;
import br.com.velrelia.muambatracker.api.InvalidUserNameOrPassword;
import br.com.velrelia.muambatracker.api.MuambatorClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public abstract class AbstractServiceActivity<T> extends SherlockActivity {
	
	static final int MENU_REFRESH = 1;
	final public static String APP_NAME = "Muamba Tracker";
	static final String OPEN_FROM_SERVICE = "br.com.example.open_from_service";
	static final String OPEN_FROM_PACKAGES = "br.com.example.open_from_packages";
	static final String PACKAGE_DELIVERED_STATUS_CHANGE = "br.com.example.package.delivered_change";
	static final String PACKAGE_REMOVED = "br.com.example.package.removed";
	static final String TRACKING_NUM = "br.com.example.tracking_number";
	
	/**
	 * Static and volatile so every activity instance, and the background tasks that call the error
	 * handlers, see one value; onCreate and onCreateOptionsMenu read it to restore the busy state.
	 */
	static volatile boolean syncRunning = false;
	/**
	 * Null until onCreateOptionsMenu runs, which can come after onCreate; setBusyIndicator skips
	 * the update while it is null, which is why onCreateOptionsMenu checks syncRunning again.
	 */
	MenuItem menuRefresh;
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		super.onCreateOptionsMenu(menu);
		this.menuRefresh = menu.add(0, MENU_REFRESH, 75535, R.string.menu_refresh);
		this.menuRefresh.setIcon(R.drawable.ic_action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		if(syncRunning)
			setBusyIndicator(true);
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		MuambatorClient.releaseInstance();
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy; it sends each of the four sync actions
	 * to its own handler and ignores anything else.
	 */
	private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(SyncService.MSG_SYNC_START.equals(action)) {						
				onSyncStart();
			} else if(SyncService.MSG_SYNC_END.equals(action)) {
				onSyncEnd();
			}
			else if(SyncService.MSG_SYNC_CONNECTION_EXCEPTION.equals(action)) {
				onSyncConnectionException(intent.getStringExtra(SyncService.MSG_SYNC_CONNECTION_EXCEPTION_ARG));
			}
			else if(SyncService.MSG_SYNC_INVALID_CREDENTIALS.equals(action)) {
				onSyncInvalidCredentials();
			}			
		}
	};
	
	/**
	 * The flag is set on the calling thread, and the menu change goes through runOnUiThread, which
	 * runs it at once when the caller is already on the UI thread.
	 */
	final void onSyncStart() {
		syncRunning = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setBusyIndicator(true);
			}
		});
	}
	
	final void onSyncEnd() {
		// The data is read on the calling thread before the Runnable is posted, and the Runnable
		// then hands it to afterSyncEnd.
		final T data = getSyncData();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				afterSyncEnd(data);
				setBusyIndicator(false);
			}
		});
		// When called on the UI thread, runOnUiThread has already run the Runnable, so the flag is
		// cleared only after afterSyncEnd and the indicator are done.
		syncRunning = false;
	}
	
	/**
	 * Also called from the doInBackground of the package-edit tasks, so all UI work is posted
	 * through runOnUiThread while the flag is cleared on the calling thread.
	 */
	final void onSyncInvalidCredentials() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setBusyIndicator(false);
				SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
				// With no stored password the user is sent to Preferences to enter an account;
				// with one stored, only a toast is shown.
				if(!preferences.contains(getString(R.string.pref_account_password))) {
					Intent intent = new Intent(AbstractServiceActivity.this, Preferences.class);
					startActivity(intent);
				} else {
					Toast.makeText(AbstractServiceActivity.this, R.string.toast_invalid_user, Toast.LENGTH_LONG).show();
				}
			}
		});
		syncRunning = false;
	}
	
	/**
	 * message is the exception's message and can be null. It goes into the toast text as given.
	 */
	final void onSyncConnectionException(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setBusyIndicator(false);
				Toast.makeText(AbstractServiceActivity.this, getString(R.string.toast_refresh_error, message), Toast.LENGTH_LONG).show();
			}
		});
		syncRunning = false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(SyncService.MSG_SYNC_START);
		intentFilter.addAction(SyncService.MSG_SYNC_END);
		intentFilter.addAction(SyncService.MSG_SYNC_CONNECTION_EXCEPTION);
		intentFilter.addAction(SyncService.MSG_SYNC_INVALID_CREDENTIALS);
		registerReceiver(intentReceiver, intentFilter);
		// Restores the busy state for a sync that began before this activity was created; the
		// spinner itself appears only once the menu exists.
		if(syncRunning)
			onSyncStart();
	}
	
    @Override
	protected void onDestroy() {
        unregisterReceiver(this.intentReceiver);
        super.onDestroy();
    }

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Called from loadData's background thread and from onSyncEnd, and must return what
	 * afterSyncEnd expects.
	 */
	abstract protected T getSyncData();
	
	/**
	 * Always called on the UI thread, from an onPostExecute or a runOnUiThread Runnable;
	 * internalEditPackage skips it when the edit returned null.
	 */
	abstract protected void afterSyncEnd(T syncData);	

	final void loadData() {
		loadData(false);
	}
	
	final void loadData(final boolean syncAtEnd) {
		new AsyncTask<Void, Void, T>() {
			@Override
			protected void onPreExecute() {
				setBusyIndicator(true);
			}
			@Override
			protected T doInBackground(Void... params) {
				return getSyncData();
			}
			
			@Override
			protected void onPostExecute(T result) {
				afterSyncEnd(result);
				// When a sync follows, the indicator is left on for the sync broadcasts to clear;
				// otherwise it is cleared only if no sync is running, so a sync in progress keeps
				// showing.
				if(syncAtEnd)
					updatePackages();
				else if(!syncRunning)
					setBusyIndicator(false);
			}
		}.execute();
	}
	
	/**
	 * Starts SyncService with the no-notify sync action instead of syncing here.
	 */
	protected final void updatePackages(){
		Intent intent = new Intent(this, SyncService.class);
		intent.setAction(SyncService.ACTION_SYNC_NO_NOTIFY);
		startService(intent);
	}
	
	protected final void markPackageAsDelivered(final String trackingNumber, final boolean delivered) {
		
		final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.progress_edit_package, trackingNumber), true);
		new AsyncTask<Void, Void, Void>(){
			
			@Override
			protected Void doInBackground(Void... arg0) {
				// Credential and connection failures go to the same handlers the sync broadcasts
				// use, and the task still returns normally, so onPostExecute reloads and dismisses
				// the dialog.
				try {
					MuambatorClient.getInstance(AbstractServiceActivity.this).markPackageAsDelivered(trackingNumber, delivered);
				} catch (InvalidUserNameOrPassword e) {
					onSyncInvalidCredentials();
				} catch(ConnectionException e) {
					onSyncConnectionException(e.getMessage());
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				loadData();
				dismissDialog(dialog);
			}
		}.execute();
		
		// When this screen was opened from the package list, the tracking number is set as the
		// result under PACKAGE_DELIVERED_STATUS_CHANGE; this runs right away, not after the server
		// call.
		if(this.getIntent().getBooleanExtra(OPEN_FROM_PACKAGES, false)) {
			Intent intent = new Intent();
			intent.putExtra(PACKAGE_DELIVERED_STATUS_CHANGE, trackingNumber);
			setResult(RESULT_OK, intent);
		}
	}
	
	
	
	protected final void archivePackage(final String trackingNumber, final boolean archived) {
		final ProgressDialog dialog = ProgressDialog.show(this, "", getString(archived ? R.string.progress_archive_package : R.string.progress_unarchive_package, trackingNumber), true);
		new AsyncTask<Void, Void, Void>(){
			
			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					MuambatorClient.getInstance(AbstractServiceActivity.this).archivePackage(trackingNumber, archived);
				} catch (InvalidUserNameOrPassword e) {
					onSyncInvalidCredentials();
				} catch(ConnectionException e) {
					onSyncConnectionException(e.getMessage());
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Reloads whether or not the call succeeded; the dialog is dismissed after the
				// reload task has been started.
				loadData();
				dismissDialog(dialog);
			}
		}.execute();
	}
	
	/**
	 * Asks for confirmation before calling removePackage; the negative button only closes the
	 * dialog.
	 */
	protected final void showRemovePackageDialog(final String trackingNumber) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(trackingNumber);
		builder.setMessage(R.string.remove_confirmation_message);
		builder.setPositiveButton(R.string.remove_confirmation_yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				removePackage(trackingNumber);
			}
		});
		builder.setNegativeButton(R.string.remove_confirmation_no, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
				
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	abstract protected void removePackage(final String trackingNumber);

	/**
	 * Reuses the add-package layout with the tracking field disabled and unfocusable, so only the
	 * tags can change; OK passes the new tags to internalEditPackage.
	 */
	protected final void showEditPackageDialog(final String trackingNumber, String tags) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.edit_tags_title));
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.add_package, (ViewGroup) findViewById(R.id.addPackageRoot));
		builder.setView(layout);
		
		EditText trackingText = ((EditText)layout.findViewById(R.id.addPackageTracking));
		trackingText.setEnabled(false);
		trackingText.setFocusable(false);
		if(trackingNumber != null) {
			trackingText.setText(trackingNumber);
		}
		final EditText tagsText =  ((EditText)layout.findViewById(R.id.addPackageTags));
		if(tags != null) {
			tagsText.setText(tags);	
		}
		
		builder.setPositiveButton(R.string.add_package_button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				internalEditPackage(trackingNumber, tagsText.getText().toString());
			}
	    });
	    builder.setNegativeButton(R.string.add_package_button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//do nothing
			}
	    });
	    
	    AlertDialog editPackageDialog = builder.create();
	    editPackageDialog.show();
	}
	
	/**
	 * Runs editPackage in the background; on failure the error handlers report it and null is
	 * returned, so afterSyncEnd is skipped and only the dialog is closed.
	 */
	final void internalEditPackage(final String trackingNumber, final String tags) {
		final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.progress_edit_package, trackingNumber), true);
		new AsyncTask<Void, Void, T>(){
			
			@Override
			protected T doInBackground(Void... arg0) {
				try {
					return editPackage(trackingNumber, tags);
				} catch (InvalidUserNameOrPassword e) {
					onSyncInvalidCredentials();
				} catch(ConnectionException e) {
					onSyncConnectionException(e.getMessage());
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(T result) {
				if(result != null) {
					afterSyncEnd(result);
				}
				dismissDialog(dialog);
			}
		}.execute();
		
	}

	/**
	 * Any exception from dismiss is swallowed, so a dismiss that throws, as when the activity is
	 * already gone, does not reach the caller.
	 */
	protected final void dismissDialog(ProgressDialog dialog) {
		try {
			dialog.dismiss();
		} catch(Exception e) {
			//do nothing
		}
	}
	
	/**
	 * Throws the client's credential and connection errors, which internalEditPackage routes to
	 * onSyncInvalidCredentials and onSyncConnectionException; a non-null result is passed to
	 * afterSyncEnd.
	 */
	abstract protected T editPackage(final String trackingNumber, final String tags) throws InvalidUserNameOrPassword, ConnectionException;

	/**
	 * 
	 * @param visible true to show progress
	 */
	final void setBusyIndicator(boolean visible) {
		// true sets the refresh_menuitem layout as the refresh item's action view; false removes
		// it, so the plain icon shows again.
		if(menuRefresh != null) {
			if(visible)
				menuRefresh.setActionView(R.layout.refresh_menuitem);
			else
				menuRefresh.setActionView(null);
		}
	}
}
