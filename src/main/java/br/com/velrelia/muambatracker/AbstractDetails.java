/*
 * Shows the details of one tracked package, chosen by the tracking number in the launching intent.
 * onCreate stores that number and calls loadData; getSyncData reads the package from
 * MuambatorClient, and afterSyncEnd either reports an unknown package and closes or fills the
 * header and track list. The options menu offers remove, edit tags and mark or unmark delivered,
 * with the delivered items shown according to the package state. Leaving by back, up or after a
 * removal reopens the packages list when the screen was opened from the service.
 */
package br.com.velrelia.muambatracker;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.velrelia.muambatracker.api.ConnectionException;
import br.com.velrelia.muambatracker.api.InvalidUserNameOrPassword;
import br.com.velrelia.muambatracker.api.MuambatorClient;
import br.com.velrelia.muambatracker.api.Package;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public abstract class AbstractDetails extends AbstractServiceActivity<Package> {

	/**
	 * Ids start above Menu.FIRST because onOptionsItemSelected treats Menu.FIRST as the sync item;
	 * MENU_UNMARK_DELIVERED works out to Menu.FIRST + 4.
	 */
	private static final int MENU_EDIT_TAGS = Menu.FIRST + 2;
	private static final int MENU_REMOVE = Menu.FIRST + 1;
	private static final int MENU_MARK_DELIVERED = Menu.FIRST + 3;
	private static final int MENU_UNMARK_DELIVERED = MENU_MARK_DELIVERED + 1;

	private MenuItem markDeliveredMenuItem;
	private MenuItem unmarkDeliveredMenuItem;
	private String trackingNum;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.details);

		// Must be set before loadData, since getSyncData and every menu action use it.
		trackingNum = getIntent().getStringExtra(TRACKING_NUM);
		loadData();
	}

	private void refreshTracks(Package pakage) {
		ImageView flagImage = (ImageView) findViewById(R.id.detailHeaderFlagImage);
		TextView track = (TextView) findViewById(R.id.detailHeaderTrack);
		ImageView taxedImage = (ImageView) findViewById(R.id.detailHeaderTaxedImage);
		ImageView archivedImage = (ImageView) findViewById(R.id.detailHeaderArchiveImage);
		TextView tags = (TextView) findViewById(R.id.detailHeaderTags);
		ListView listViewTracks = (ListView) findViewById(R.id.listViewTracks);

		flagImage.setImageResource(Utils.getCountryFlagImageResource(pakage));
		track.setText(pakage.getTrackingNumber());

		if (pakage.isTaxed()) {
			taxedImage.setImageResource(R.drawable.dollar);
		} else {
			// Clearing the image and its padding leaves no empty gap for an untaxed package; the
			// archive icon below is handled the same way.
			taxedImage.setImageResource(0);
			taxedImage.setPadding(0, 0, 0, 0);
		}

		if (pakage.isArchived()) {
			archivedImage.setImageResource(R.drawable.archive);
		} else {
			archivedImage.setImageResource(0);
			archivedImage.setPadding(0, 0, 0, 0);
		}

		tags.setText(Utils.getTags(pakage));
		listViewTracks.setAdapter(new DetailsRowAdapter(this, pakage));

		// The package's change mark is cleared only once its details have been put on screen.
		MuambatorClient.getInstance(this).removePackageChangeMark(pakage);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Runs after super has handled back, so the packages list is started only for a screen
		// opened from the service.
		checkReturn();
	}

	void checkReturn() {
		boolean openFromService = getIntent().getBooleanExtra(OPEN_FROM_SERVICE, false);

		if (openFromService) {
			Intent intent = new Intent(this, ClassHelper.getPackagesClass(this));
			intent.putExtra(OPEN_FROM_SERVICE, true);
			startActivity(intent);
		}
	}

	@Override
	protected void afterSyncEnd(Package pakage) {
		if (pakage == null) {
			Toast.makeText(this, getString(R.string.toast_invalid_package, trackingNum), Toast.LENGTH_LONG).show();
			finish();
		} else {
			refreshTracks(pakage);
		}
	}

	@Override
	protected Package getSyncData() {
		return MuambatorClient.getInstance(this).getPackage(trackingNum);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_REMOVE, 0, R.string.popup_menu_remove).setIcon(R.drawable.ic_action_discard).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, MENU_EDIT_TAGS, 0, R.string.popup_menu_edit_tags).setIcon(R.drawable.ic_action_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		markDeliveredMenuItem = menu.add(0, MENU_MARK_DELIVERED, 0, R.string.popup_menu_delivered).setIcon(R.drawable.ic_menu_myplaces);
		markDeliveredMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		unmarkDeliveredMenuItem = menu.add(0, MENU_UNMARK_DELIVERED, 0, R.string.popup_menu_undelivered).setIcon(R.drawable.ic_menu_myplaces);
		unmarkDeliveredMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// The package is read again here to pick the delivered items: marked by the user shows
		// only unmark, not yet delivered shows only mark, and null or already delivered hides
		// both.
		Package pakage = getSyncData();
		if (pakage != null && pakage.isMarkAsDelivered()) {
			markDeliveredMenuItem.setVisible(false);
			unmarkDeliveredMenuItem.setVisible(true);
		} else if (pakage != null && !pakage.isDelivered()) {
			markDeliveredMenuItem.setVisible(true);
			unmarkDeliveredMenuItem.setVisible(false);
		} else {
			markDeliveredMenuItem.setVisible(false);
			unmarkDeliveredMenuItem.setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case Menu.FIRST: // sync
			updatePackages();
			return true;
		case MENU_REMOVE:
			showRemovePackageDialog(trackingNum);
			return true;
		case MENU_EDIT_TAGS: {
			// The tags currently shown in the header prefill the edit dialog.
			TextView tags = (TextView) findViewById(R.id.detailHeaderTags);
			showEditPackageDialog(trackingNum, tags.getText().toString());
			return true;
		}
		case MENU_MARK_DELIVERED: {
			// The menu items are swapped at once, without waiting for the marking call to finish.
			markPackageAsDelivered(trackingNum, true);
			markDeliveredMenuItem.setVisible(false);
			unmarkDeliveredMenuItem.setVisible(true);
			return true;
		}
		case MENU_UNMARK_DELIVERED: {
			markPackageAsDelivered(trackingNum, false);
			markDeliveredMenuItem.setVisible(true);
			unmarkDeliveredMenuItem.setVisible(false);
			return true;
		}
		case android.R.id.home: {
			// Up behaves like back: close the screen, then return to the list if opened from the
			// service.
			finish();
			checkReturn();
			return true;
		}
		}

		return false;
	}

	@Override
	protected Package editPackage(String trackingNumber, String tags) throws InvalidUserNameOrPassword, ConnectionException {
		MuambatorClient client = MuambatorClient.getInstance(this);
		// The package is read again after the edit so the caller gets it with the new tags.
		client.editPackageTags(trackingNumber, tags);

		return client.getPackage(trackingNumber);
	}

	@Override
	protected void removePackage(final String trackingNumber) {
		// When opened from the packages list, removal is left to that list: the tracking number
		// goes back as the PACKAGE_REMOVED result and this screen closes.
		boolean openFromPackages = getIntent().getBooleanExtra(OPEN_FROM_PACKAGES, false);
		if (openFromPackages) {
			Intent intent = new Intent();
			intent.putExtra(PACKAGE_REMOVED, trackingNumber);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.progress_remove_package, trackingNumber), true);

			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					try {
						// Runs off the UI thread; credential and connection failures are passed to
						// the base class handlers instead of being thrown.
						MuambatorClient.getInstance(AbstractDetails.this).removePackage(trackingNumber);
					} catch (InvalidUserNameOrPassword e) {
						onSyncInvalidCredentials();
					} catch (ConnectionException e) {
						onSyncConnectionException(e.getMessage());
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// Runs whether or not the removal succeeded: the progress dialog is closed,
					// the screen finishes and may return to the list.
					AbstractDetails.this.dismissDialog(dialog);
					AbstractDetails.this.finish();
					AbstractDetails.this.checkReturn();
				};

			}.execute();
		}
	}

}
