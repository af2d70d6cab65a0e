/*
 * Drives the details screen the way the list opens it. A row click records a
 * startActivityForResult, and openFromList builds Details from that recorded intent. The tests
 * check the header and event rows, the cleared change mark, tag editing, the unknown-number toast,
 * removal and the delivered toggle. They feed Details' result back to the list with receiveResult
 * and watch the list reload.
 */
package br.com.velrelia.muambatracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.velrelia.muambatracker.api.MuambatorClient;
import br.com.velrelia.muambatracker.api.Package;

import com.actionbarsherlock.view.MenuItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class DetailsTest extends AppTestCase {

	ShadowActivity.IntentForResult request;
	Details details;

	/** Taps the row on the list and opens the screen that the tap asks for. */
	Details openFromList(int position) {
		// The row comes from row(), and the id passed equals the position, which matches the
		// adapter's getItemId.
		list.performItemClick(row(list, position), position, position);
		// The request is kept so receiveResult can later name the request the list made.
		request = shadowOf(activity).getNextStartedActivityForResult();
		details = Robolectric.buildActivity(Details.class, request.intent).setup().get();
		return details;
	}

	String text(int id) {
		return ((TextView) details.findViewById(id)).getText().toString();
	}

	int image(View view, int id) {
		ImageView image = (ImageView) view.findViewById(id);
		// An ImageView without a drawable gives 0; that is how the archive icon is asserted
		// absent.
		return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	boolean visible(String menuItem) {
		// Reads Details' menu item fields by name through reflection, so renaming those fields
		// breaks these tests.
		return ((MenuItem) ReflectionHelpers.getField(details, menuItem)).isVisible();
	}

	@Test
	public void detailsShowTheHeaderAndEventsAndClearTheMark() throws Exception {
		server.track("LP123456789CN", "phone case");
		open();
		waitForRows("LP123456789CN");
		openFromList(0);
		// The events adapter is only set once loading finishes, so the assertions wait for it.
		waitFor(() -> ((ListView) details.findViewById(R.id.listViewTracks)).getAdapter() != null);

		View header = details.getWindow().getDecorView();
		assertEquals("LP123456789CN", text(R.id.detailHeaderTrack));
		assertEquals("phone case", text(R.id.detailHeaderTags));
		assertEquals(R.drawable.flag_cn, image(header, R.id.detailHeaderFlagImage));
		assertEquals(R.drawable.dollar, image(header, R.id.detailHeaderTaxedImage));
		assertEquals(0, image(header, R.id.detailHeaderArchiveImage));
		ListView events = (ListView) details.findViewById(R.id.listViewTracks);
		// Index 0 is the newest of the two events, because events are ordered by
		// TRACK_DATE_COMPARATOR.
		assertEquals(2, events.getAdapter().getCount());
		View newest = events.getAdapter().getView(0, null, events);
		assertEquals("Aguardando pagamento", ((TextView) newest.findViewById(R.id.trackRowStatus)).getText().toString());
		assertEquals("Curitiba/PR", ((TextView) newest.findViewById(R.id.trackRowDescription)).getText().toString());
		// Only the date prefix is compared, because the time part follows the locale's time
		// format.
		assertTrue(((TextView) newest.findViewById(R.id.trackRowDate)).getText().toString().startsWith("12/8/26"));
		assertEquals(R.drawable.status_red, image(newest, R.id.trackRowImage));
		// The sync marked this new package; showing its details clears that mark in the shared
		// client.
		assertFalse(MuambatorClient.getInstance(app).isPackageMarkChanged(MuambatorClient.getInstance(app).getPackage("LP123456789CN")));

		shadowOf(details).clickMenuItem(android.R.id.home);
		assertTrue(details.isFinishing());
	}

	@Test
	public void editTagsFromTheDetailsMenu() throws Exception {
		openOnOnePackage();
		openFromList(0);
		shadowOf(details).clickMenuItem(3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// As in the list's edit, the tracking number cannot be changed from this dialog.
		assertFalse(dialog.findViewById(R.id.addPackageTracking).isEnabled());
		((EditText) dialog.findViewById(R.id.addPackageTags)).setText("headphones, gift");
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> text(R.id.detailHeaderTags).equals("headphones, gift"));
	}

	@Test
	public void unknownNumberGivesToastAndCloses() throws Exception {
		details = Robolectric.buildActivity(Details.class, new Intent(app, Details.class)
				.putExtra(AbstractServiceActivity.TRACKING_NUM, "XX000000000XX")).setup().get();
		waitFor(() -> details.isFinishing());
		assertEquals(details.getString(R.string.toast_invalid_package, "XX000000000XX"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void removeInDetailsGoesBackToTheListWhichRemovesIt() throws Exception {
		openOnTwoPackages();
		openFromList(1);
		shadowOf(details).clickMenuItem(2);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(details.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());

		// The list drops the row only when it receives this result, as it would when a user
		// returns from Details.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(details).getResultIntent());
		waitForRows("CP111222333US");
		// The refresh shows the removal reached the server; otherwise the sync would bring the
		// package back.
		shadowOf(activity).clickMenuItem(AbstractServiceActivity.MENU_REFRESH);
		waitForRows("CP111222333US");
	}

	@Test
	public void deliveredMenuFollowsThePackageAndTheListReloads() throws Exception {
		openOnTwoPackages();
		openFromList(0);
		// Row 0 is the package delivered by tracking, so neither entry is offered.
		assertFalse(visible("markDeliveredMenuItem") || visible("unmarkDeliveredMenuItem"));

		openFromList(1);
		assertTrue(visible("markDeliveredMenuItem") && !visible("unmarkDeliveredMenuItem"));
		shadowOf(details).clickMenuItem(4);
		// The menu switches at once, before the server call finishes; the waitFor below then waits
		// for the stored package.
		assertTrue(visible("unmarkDeliveredMenuItem"));
		waitFor(() -> MuambatorClient.getInstance(app).getPackage("RB123456789CN").isMarkAsDelivered());
		Intent result = shadowOf(details).getResultIntent();
		// The result names the changed package under PACKAGE_DELIVERED_STATUS_CHANGE, so the list
		// knows to reload.
		assertEquals("RB123456789CN", result.getStringExtra(AbstractServiceActivity.PACKAGE_DELIVERED_STATUS_CHANGE));
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
		waitFor(() -> ((Package) list.getItemAtPosition(1)).isMarkAsDelivered());

		openFromList(1);
		assertTrue(visible("unmarkDeliveredMenuItem") && !visible("markDeliveredMenuItem"));
		// Opening again without a change sets no result.
		assertNull(shadowOf(details).getResultIntent());
	}
}
