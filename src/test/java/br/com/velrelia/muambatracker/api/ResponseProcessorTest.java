/*
 * Tests ResponseProcessor.readPackages and HttpHandler against the test server with the account
 * user/secret. readPackages fills a new list from the server, compares it with the old list it is
 * given, and returns true when something changed. The tests feed each result back in as the next
 * old list. A fresh handler is opened before every test and closed after it.
 */
package br.com.velrelia.muambatracker.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.velrelia.muambatracker.AppTestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResponseProcessorTest extends AppTestCase {
	HttpHandler handler;

	@Before
	public void openHandler() {
		handler = new HttpHandler("user", "secret");
	}

	@After
	public void closeHandler() {
		handler.close();
	}

	/**
	 * For reads whose change flag the test doesn't check.
	 */
	List<Package> read(List<Package> old) throws Exception {
		List<Package> read = new ArrayList<Package>();
		ResponseProcessor.readPackages(handler, old, read);
		return read;
	}

	@Test
	public void packagesAndTheirEventsAreParsedNewestFirst() throws Exception {
		server.track("LP123456789CN", "case");
		server.track("RX000000001BR", "gift");
		server.track("RB123456789CN", "deal extreme");
		List<Package> read = new ArrayList<Package>();
		// With an empty old list, anything read counts as a change.
		assertTrue(ResponseProcessor.readPackages(handler, new ArrayList<Package>(), read));

		// RB123456789CN was tracked last yet comes back first, so the result is not in the order
		// the numbers were added.
		Package rb = read.get(0);
		assertEquals("RB123456789CN", rb.getTrackingNumber());
		assertEquals(Arrays.asList("deal extreme"), rb.getTags());
		// The last update is the newest event's time, parsed in the same dd/MM/yyyy HH:mm pattern
		// and default time zone.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse("10/12/2026 14:05"), rb.getLastUpdate());
		assertEquals(3, rb.getTracks().size());
		assertEquals("Objeto em trânsito", rb.getLastTrack().getSituation());
		assertEquals("Curitiba/PR", rb.getLastTrack().getLocation());
		assertEquals(StatusFlag.IN_TRANSIT_ORANGE, rb.getLastTrack().getStatusFlag());
		// Tracks are newest first, so index 1 is the second-newest event.
		assertEquals(StatusFlag.GLOBAL_GLOBE, rb.getTracks().get(1).getStatusFlag());
		assertFalse(rb.isTaxed() || rb.isDelivered() || rb.isUntraceable());
		assertTrue(read.get(1).isTaxed());

		Package untracked = read.get(2);
		// A number with no postal events reads as untraceable: it has no last update but still has
		// a black-flag track.
		assertTrue(untracked.isUntraceable());
		assertNull(untracked.getLastUpdate());
		assertEquals(StatusFlag.UNTRACEABLE_BLACK, untracked.getLastTrack().getStatusFlag());
	}

	@Test
	public void unchangedPackagesKeepTheirEventsAndTagChangesAreReported() throws Exception {
		server.track("RB123456789CN", "a");
		List<Package> first = read(new ArrayList<Package>());
		List<Package> second = new ArrayList<Package>();
		// Reading unchanged server state again reports no change.
		assertFalse(ResponseProcessor.readPackages(handler, first, second));
		// Same instance, not just equal: an unchanged package keeps its old Track objects instead
		// of newly parsed ones.
		assertSame(first.get(0).getLastTrack(), second.get(0).getLastTrack());

		// Tag edits reuse the body built for adding a package.
		handler.editPackage("RB123456789CN", ResponseProcessor.getAddPackageRequest("a, b"));
		List<Package> third = new ArrayList<Package>();
		assertTrue(ResponseProcessor.readPackages(handler, second, third));
		assertEquals(Arrays.asList("a", "b"), third.get(0).getTags());
	}

	@Test
	public void readingOneNumberAgainShowsItsDeliveredMark() throws Exception {
		server.track("RX000000001BR", "gift");
		List<Package> first = read(new ArrayList<Package>());
		handler.markPackageAsDelivered("RX000000001BR");
		List<Package> next = new ArrayList<Package>();
		// The extra number makes readPackages fetch that package again, so the delivered mark set
		// just above is seen.
		assertTrue(ResponseProcessor.readPackages(handler, first, next, "RX000000001BR"));
		assertTrue(next.get(0).isMarkAsDelivered() && next.get(0).isDelivered());
		assertEquals(StatusFlag.DELIVERED_GREEN, next.get(0).getLastTrack().getStatusFlag());
		// The mark shows up as a green last track with this situation text.
		assertEquals("Marcado como entregue", next.get(0).getLastTrack().getSituation());
	}

	@Test
	public void refusalsBecomeTheirExceptions() throws Exception {
		HttpHandler wrong = new HttpHandler("user", "wrong");
		try {
			wrong.getPackagesStream();
			// Reached only if no exception was thrown; the expected one is caught by its type
			// below.
			fail();
		} catch (InvalidUserNameOrPassword expected) {
		} finally {
			wrong.close();
		}
		try {
			handler.removePackage("XX000000000XX");
			fail();
		} catch (ConnectionException expected) {
			// A 404 is wrapped as a ConnectionException whose message starts with the status code.
			assertTrue(expected.getMessage().startsWith("Unexpected server response: 404"));
		}
	}

	@Test
	public void addRequestSplitsTheTagsAtCommas() {
		// Pieces are split at commas and trimmed, and empty pieces are kept: "a, b ,,c" gives a,
		// b, "", c.
		assertEquals("{\"tags\":[\"a\",\"b\",\"\",\"c\"]}", ResponseProcessor.getAddPackageRequest("a, b ,,c"));
		// An empty string still gives one empty tag, not an empty array.
		assertEquals("{\"tags\":[\"\"]}", ResponseProcessor.getAddPackageRequest(""));
	}
}
