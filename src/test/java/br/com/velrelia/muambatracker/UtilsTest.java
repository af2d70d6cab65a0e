/*
 * Unit tests for the Utils comparators and helpers, using Package and Track objects built in
 * memory with no app or server. pakage makes a package with one track carrying the given status
 * flag and an optional last-update time. numbers reduces a sorted list to its tracking numbers so
 * that orders can be compared as plain lists.
 */
package br.com.velrelia.muambatracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.velrelia.muambatracker.api.Package;
import br.com.velrelia.muambatracker.api.StatusFlag;
import br.com.velrelia.muambatracker.api.Track;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class UtilsTest {

	static Package pakage(String number, Long lastUpdate, StatusFlag flag) {
		Package pakage = new Package();
		pakage.setTrackingNumber(number);
		// A null time leaves the package undated, the case the date comparators must put last.
		pakage.setLastUpdate(lastUpdate == null ? null : new Date(lastUpdate));
		Track track = new Track();
		track.setStatusFlag(flag);
		pakage.addTrack(track);
		return pakage;
	}

	static List<String> numbers(List<Package> packages) {
		List<String> numbers = new ArrayList<String>();
		for (Package pakage : packages)
			numbers.add(pakage.getTrackingNumber());
		return numbers;
	}

	@Test
	public void datesSortNewestFirstAndUndatedLast() {
		List<Package> packages = new ArrayList<Package>(Arrays.asList(pakage("A", null, StatusFlag.UNTRACEABLE_BLACK),
				pakage("B", 1000L, StatusFlag.RECEIVED_YELLOW), pakage("C", 3000L, StatusFlag.RECEIVED_YELLOW)));
		// Expected order: C (3000) newest, then B (1000), then the undated A.
		Collections.sort(packages, Utils.PACKAGE_DATE_COMPARATOR);
		assertEquals(Arrays.asList("C", "B", "A"), numbers(packages));

		Package events = new Package();
		for (Package pakage : packages) {
			Track track = pakage.getLastTrack();
			// Each track takes its package's date, so A's null date goes into the event list too.
			track.setDate(pakage.getLastUpdate());
			events.addTrack(track);
		}
		// Reversing gives A, B, C (null, 1000, 3000), so the sort below has real work to do.
		Collections.reverse(events.getTracks());
		events.sortTracks(Utils.TRACK_DATE_COMPARATOR);
		// After sorting, the newest track comes first and is what getLastTrack returns, while the
		// undated one ends up at the far end of the list.
		assertEquals(new Date(3000L), events.getLastTrack().getDate());
		assertEquals(null, events.getTracks().get(2).getDate());
	}

	@Test
	public void statusSortFollowsTheLastEventsFlag() {
		List<Package> packages = new ArrayList<Package>(Arrays.asList(pakage("A", 3000L, StatusFlag.IN_TRANSIT_ORANGE),
				pakage("B", 2000L, StatusFlag.DELIVERED_GREEN), pakage("C", 1000L, StatusFlag.WAITING_RETRIEVE_RED)));
		Collections.sort(packages, Utils.PACKAGE_STATUS_COMPARATOR);
		// Order follows the last track's flag, not the date: B, C, then A, even though A is the
		// newest.
		assertEquals(Arrays.asList("B", "C", "A"), numbers(packages));
	}

	@Test
	public void lastUpdatesCompareNullSafe() {
		assertTrue(Utils.equalsByLastUpdate(pakage("A", null, null), pakage("A", null, null)));
		// A date against null is unequal in either order; these two checks cover each side of the
		// null test.
		assertFalse(Utils.equalsByLastUpdate(pakage("A", null, null), pakage("A", 0L, null)));
		assertFalse(Utils.equalsByLastUpdate(pakage("A", 0L, null), pakage("A", null, null)));
		assertTrue(Utils.equalsByLastUpdate(pakage("A", 5L, null), pakage("A", 5L, null)));
	}

	@Test
	public void tagsJoinWithCommasAndUnknownCountriesGetTheFallbackFlag() {
		Package pakage = pakage("RB123456789CN", null, null);
		pakage.addTag("fone");
		pakage.addTag("deal extreme");
		assertEquals("fone, deal extreme", Utils.getTags(pakage));
		// The flag comes from the country code at the end of the number: CN has its own drawable,
		// while ZZ falls back to flag_unknown.
		assertEquals(R.drawable.flag_cn, Utils.getCountryFlagImageResource(pakage));
		assertEquals(R.drawable.flag_unknown, Utils.getCountryFlagImageResource(pakage("RB123456789ZZ", null, null)));
	}
}
