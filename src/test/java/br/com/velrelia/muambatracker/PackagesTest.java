/*
 * Exercises the packages list end to end against the tracking server replacement. It covers sync
 * and ordering, row contents and the change mark, and refresh with its busy indicator. It also
 * covers adding, editing and removing packages, delivered and archive state, read marks, and the
 * filter and sort choices saved to preferences. The remaining tests cover the three sync error
 * paths, tracking number checks and the ad banner. Context menus are opened by laying the list out
 * at a fixed size and long-pressing a child. Entries are picked by their string, because which
 * entries appear depends on the package.
 */
package br.com.velrelia.muambatracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PackagesTest extends AppTestCase {

	/** Long-presses the row and returns the titles of the context menu that it shows. */
	List<String> contextMenu(int position) {
		// A ListView only creates children during layout, so it is measured and laid out at 480 by
		// 800 px before getChildAt is used.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.showContextMenuForChild(list.getChildAt(position));
		List<String> titles = new ArrayList<String>();
		// Robolectric shows the context menu as an alert dialog whose adapter holds the MenuItems.
		Adapter items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
		return titles;
	}

	void chooseFromContextMenu(int position, int title) {
		// The menu is rebuilt on every call, so the index matches the entries this package offers
		// right now.
		int index = contextMenu(position).indexOf(activity.getString(title));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
	}

	boolean marked(int position) {
		// Builds a fresh row, so the mark reflects the client's current state.
		return ((ColorDrawable) row(list, position).getBackground()).getColor() != 0;
	}

	static void enter(AlertDialog dialog, String tracking, String tags) {
		((EditText) dialog.findViewById(R.id.addPackageTracking)).setText(tracking);
		((EditText) dialog.findViewById(R.id.addPackageTags)).setText(tags);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void listShowsSyncedPackagesNewestFirstWithChangeMark() throws Exception {
		server.track("RB123456789CN", "headphones", "deal extreme");
		server.track("CP111222333US", "books");
		open();
		// The default order puts CP111222333US first because its last update is the newer one.
		waitForRows("CP111222333US", "RB123456789CN");

		View row = row(list, 1);
		assertEquals("RB123456789CN", ((TextView) row.findViewById(R.id.packageRowTracking)).getText().toString());
		assertEquals("headphones, deal extreme", ((TextView) row.findViewById(R.id.packageRowTags)).getText().toString());
		assertEquals("Objeto em trânsito", ((TextView) row.findViewById(R.id.packageRowSituation)).getText().toString());
		// Only the date prefix is checked, because the time part depends on the locale.
		assertTrue(((TextView) row.findViewById(R.id.packageRowDate)).getText().toString().startsWith("12/10/26"));
		assertEquals(R.drawable.status_orange, shadowOf(((ImageView) row.findViewById(R.id.packageRowStatus)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.flag_cn, shadowOf(((ImageView) row.findViewById(R.id.packageRowFlag)).getDrawable()).getCreatedFromResId());
		// Both packages are new to this first sync, so both carry the change mark.
		assertTrue(marked(1));
		// With rows present, the empty view is hidden with INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.packagesEmpty).getVisibility());
	}

	@Test
	public void refreshSyncsThroughTheServiceWithBusyIndicator() throws Exception {
		openOnOnePackage();
		server.track("CP111222333US", "books");

		shadowOf(activity).clickMenuItem(AbstractServiceActivity.MENU_REFRESH);
		// peek leaves the intent recorded so that waitFor runs the service later. A manual refresh
		// uses the action that never posts a notification.
		Intent sync = shadowOf(app).peekNextStartedService();
		assertEquals(SyncService.ACTION_SYNC_NO_NOTIFY, sync.getAction());
		// The start broadcast is sent by hand so the indicator appears before the service runs.
		// Running the service then ends with the broadcast that removes the indicator.
		app.sendBroadcast(new Intent(SyncService.MSG_SYNC_START));
		waitFor(() -> activity.menuRefresh.getActionView() != null);
		waitForRows("CP111222333US", "RB123456789CN");
		assertNull(activity.menuRefresh.getActionView());
	}

	@Test
	public void addRejectsAWrongNumberThenAddsInUpperCase() throws Exception {
		open();
		// With no arguments, this waits for the first sync to finish with an empty list.
		waitForRows();
		shadowOf(activity).clickMenuItem(2);
		// Eight digits fail the nine-digit rule. The dialog then opens again with the rejected
		// text still in place.
		enter(ShadowAlertDialog.getLatestAlertDialog(), "AB12345678CD", "gift");
		assertEquals(activity.getString(R.string.toast_invalid_tracking, "AB12345678CD"), ShadowToast.getTextOfLatestToast());
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("AB12345678CD", ((EditText) again.findViewById(R.id.addPackageTracking)).getText().toString());

		// Lower case is accepted, and the package is stored and shown in upper case.
		enter(again, "rb123456789cn", "gift, blue box");
		waitForRows("RB123456789CN");
		// Utils.getTags joins the stored tags back into exactly the typed text.
		assertEquals("gift, blue box", Utils.getTags((br.com.velrelia.muambatracker.api.Package) list.getItemAtPosition(0)));
		// A package added here is new to the next sync, so it is marked.
		assertTrue(marked(0));
	}

	@Test
	public void editTagsLocksTheNumberAndSendsTheTags() throws Exception {
		openOnOnePackage();
		chooseFromContextMenu(0, R.string.popup_menu_edit_tags);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The number is locked and the tags come prefilled in joined form.
		assertFalse(dialog.findViewById(R.id.addPackageTracking).isEnabled());
		assertEquals("headphones", ((EditText) dialog.findViewById(R.id.addPackageTags)).getText().toString());

		// The tracking text matches the locked field, so only the tags change.
		enter(dialog, "RB123456789CN", "headphones, red");
		waitFor(() -> ((TextView) row(list, 0).findViewById(R.id.packageRowTags)).getText().toString().equals("headphones, red"));
	}

	@Test
	public void removeAsksThenDeletesFromServerAndList() throws Exception {
		openOnTwoPackages();
		chooseFromContextMenu(1, R.string.popup_menu_remove);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.remove_confirmation_message), shadowOf(confirm).getMessage());
		click(confirm, AlertDialog.BUTTON_POSITIVE);
		waitForRows("CP111222333US");

		// The refresh shows the delete reached the server; otherwise the sync would bring the
		// package back.
		shadowOf(activity).clickMenuItem(AbstractServiceActivity.MENU_REFRESH);
		waitForRows("CP111222333US");
	}

	@Test
	public void deliveredEntriesFollowHowThePackageWasDelivered() throws Exception {
		openOnTwoPackages();
		String mark = activity.getString(R.string.popup_menu_delivered);
		String unmark = activity.getString(R.string.popup_menu_undelivered);
		// Delivered by tracking: neither entry.
		assertFalse(contextMenu(0).contains(mark) || contextMenu(0).contains(unmark));
		// RB123456789CN is still in transit, so only the mark entry can appear.
		assertFalse(contextMenu(1).contains(unmark));

		chooseFromContextMenu(1, R.string.popup_menu_delivered);
		// The menu is reopened on each poll, so it shows the state after the reload.
		waitFor(() -> contextMenu(1).contains(unmark) && !contextMenu(1).contains(mark));
		chooseFromContextMenu(1, R.string.popup_menu_undelivered);
		waitFor(() -> contextMenu(1).contains(mark));
	}

	@Test
	public void archiveHidesThePackageAndUnarchiveShowsItAgain() throws Exception {
		openOnOnePackage();
		chooseFromContextMenu(0, R.string.popup_menu_archive);
		waitForRows();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.packagesEmpty).getVisibility());

		// Setting the filter key built with index 2 to false is what makes the archived package
		// appear again below.
		app.getSharedPreferences("preferences", 0).edit().putBoolean(activity.getString(R.string.pref_filter_type, 2), false).commit();
		// The list is reloaded by hand to pick up the changed preference.
		activity.loadData();
		waitForRows("RB123456789CN");
		chooseFromContextMenu(0, R.string.popup_menu_unarchive);
		waitFor(() -> contextMenu(0).contains(activity.getString(R.string.popup_menu_archive)));
	}

	@Test
	public void markAsReadAndAllReadClearTheChangeMarks() throws Exception {
		openOnTwoPackages();
		assertTrue(contextMenu(1).contains(activity.getString(R.string.popup_menu_read)));
		chooseFromContextMenu(1, R.string.popup_menu_read);
		// Reading clears only the chosen row's mark; row 0 keeps its own.
		waitFor(() -> !marked(1) && marked(0));
		assertFalse(contextMenu(1).contains(activity.getString(R.string.popup_menu_read)));

		// The menu item clicked next clears the remaining mark.
		shadowOf(activity).clickMenuItem(5);
		waitFor(() -> !marked(0));
	}

	@Test
	public void filterHidesDeliveredButKeepsMarkedAndCancelKeeps() throws Exception {
		openOnTwoPackages();
		shadowOf(activity).clickMenuItem(3);
		AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
		// Entry 0 of the dialog corresponds to the filter key built with index 0, checked below.
		shadowOf(filter).clickOnItem(0);
		click(filter, AlertDialog.BUTTON_POSITIVE);
		String delivered = activity.getString(R.string.pref_filter_type, 0);
		assertTrue(app.getSharedPreferences("preferences", 0).getBoolean(delivered, false));
		// The delivered package still carries its change mark, so it stays until read.
		waitForRows("CP111222333US", "RB123456789CN");
		shadowOf(activity).clickMenuItem(5);
		waitForRows("RB123456789CN");

		shadowOf(activity).clickMenuItem(3);
		filter = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(filter).clickOnItem(0);
		// Checking entry 0 again and cancelling leaves the saved filter on.
		click(filter, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(app.getSharedPreferences("preferences", 0).getBoolean(delivered, false));
	}

	@Test
	public void sortByStatusIsSaved() throws Exception {
		server.track("RB123456789CN", "headphones");
		server.track("LP123456789CN", "case");
		server.track("CP111222333US", "books");
		open();
		// By default the newest last update comes first.
		waitForRows("CP111222333US", "RB123456789CN", "LP123456789CN");
		shadowOf(activity).clickMenuItem(4);
		AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(sort).clickOnItem(1);
		click(sort, AlertDialog.BUTTON_POSITIVE);
		// green, red, orange
		waitForRows("CP111222333US", "LP123456789CN", "RB123456789CN");
		// Sort choice 1 is saved as an int under pref_order_type, so the order survives a reopen.
		assertEquals(1, app.getSharedPreferences("preferences", 0).getInt(activity.getString(R.string.pref_order_type), 0));
	}

	@Test
	public void syncErrorsAreReported() throws Exception {
		// With no password stored, opening the list starts the Preferences screen instead.
		app.getSharedPreferences("preferences", 0).edit().remove(app.getString(R.string.pref_account_password)).commit();
		open();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(Preferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		storeAccount("user", "wrong");
		// Each open() builds a new list activity, which starts its own sync with the stored
		// account.
		open();
		waitFor(() -> activity.getString(R.string.toast_invalid_user).equals(ShadowToast.getTextOfLatestToast()));

		storeAccount("user", "secret");
		// Every request now goes to a path the server does not serve. The 404 arrives as a
		// ConnectionException message inside the refresh error toast, and startsWith allows for
		// further text after it.
		System.setProperty("muambatracker.base_url", System.getProperty("muambatracker.base_url") + "/gone");
		open();
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(activity.getString(R.string.toast_refresh_error, "Unexpected server response: 404")));
	}

	@Test
	public void trackingNumberIsTwoLettersNineDigitsTwoLetters() {
		open();
		// The rule is two letters, nine digits and two letters, in either case. Each rejected
		// example breaks one part: eight digits, a digit among the letters, a letter among the
		// digits, or a digit at the end.
		assertTrue(activity.isTrackingNumberValid("RB123456789CN"));
		assertTrue(activity.isTrackingNumberValid("rb123456789cn"));
		assertFalse(activity.isTrackingNumberValid("RB12345678CN"));
		assertFalse(activity.isTrackingNumberValid("R1123456789CN"));
		assertFalse(activity.isTrackingNumberValid("RB1234567X9CN"));
		assertFalse(activity.isTrackingNumberValid("RB123456789C1"));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-mdpi")
	public void adBannerLoadsTheTagsAsKeywordsAndIsDestroyed() throws Exception {
		openOnOnePackage();
		// The banner is looked up by the id it is given when it is created.
		AdView first = (AdView) activity.findViewById(99999);
		assertTrue(first.getRequest().getKeywords().contains("android"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.getHeight() > 0 && list.getChildCount() == 1);
		// The banner takes no height yet, while the list has laid out its single row.
		assertEquals(0, first.getHeight());
		controller.pause().stop().destroy();
		// Destroying through the controller runs Packages.onDestroy, which destroys the banner.
		assertFalse(first.isReady());

		open();
		AdView banner = (AdView) activity.findViewById(99999);
		assertNotNull(banner.getParent());
		// On reopening, the client already holds the synced package, and the request's keywords
		// are exactly its tags.
		assertEquals(Arrays.asList("headphones"), new ArrayList<String>(banner.getRequest().getKeywords()));
	}
}
