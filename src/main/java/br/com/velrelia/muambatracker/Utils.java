/*
 * The comparators rest on two private rules. compareNewestFirst reverses Date order and pushes
 * nulls last. statusOrder ranks a package by its last event's flag ordinal, with one extra rank
 * for packages that have no events.
 */
package br.com.velrelia.muambatracker;

import android.content.Context;

import br.com.velrelia.muambatracker.api.Package;
import br.com.velrelia.muambatracker.api.StatusFlag;
import br.com.velrelia.muambatracker.api.Track;

import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Orderings, tag text and icons shared by the screens and the API's reply processing.
 */
public final class Utils {

	/**
	 * Newest event first, so Package.getLastTrack() finds it at index 0. Events without a date go
	 * last.
	 */
	public static final Comparator<Track> TRACK_DATE_COMPARATOR = new Comparator<Track>() {
		@Override
		public int compare(Track lhs, Track rhs) {
			return compareNewestFirst(lhs.getDate(), rhs.getDate());
		}
	};

	/**
	 * Newest last update first. Packages without one (untraceable) go last.
	 */
	public static final Comparator<Package> PACKAGE_DATE_COMPARATOR = new Comparator<Package>() {
		@Override
		public int compare(Package lhs, Package rhs) {
			return compareNewestFirst(lhs.getLastUpdate(), rhs.getLastUpdate());
		}
	};

	/**
	 * By the StatusFlag of the last event, in the enum's order. A package without events goes last.
	 */
	public static final Comparator<Package> PACKAGE_STATUS_COMPARATOR = new Comparator<Package>() {
		@Override
		public int compare(Package lhs, Package rhs) {
			return statusOrder(lhs) - statusOrder(rhs);
		}
	};

	/**
	 * Holds only static members and is never instantiated.
	 */
	private Utils() {
	}

	private static int compareNewestFirst(Date lhs, Date rhs) {
		if (lhs == null || rhs == null)
			return lhs == rhs ? 0 : (lhs == null ? 1 : -1);
		// The arguments are swapped so the later date comes first: if lhs is newer,
		// rhs.compareTo(lhs) is negative.
		return rhs.compareTo(lhs);
	}

	private static int statusOrder(Package pakage) {
		// values().length is one past the highest ordinal, so eventless packages rank after every
		// real status. Both ranks are small and non-negative, so the subtraction in the comparator
		// cannot overflow.
		return pakage.getTracks().isEmpty() ? StatusFlag.values().length : pakage.getLastTrack().getStatusFlag().ordinal();
	}

	public static boolean equalsByLastUpdate(Package lhs, Package rhs) {
		Date left = lhs.getLastUpdate();
		Date right = rhs.getLastUpdate();
		// Two nulls count as equal; a null and a date differ.
		return left == null ? right == null : left.equals(right);
	}

	/**
	 * Date and time follow the user's locale settings and are joined by two spaces. A null
	 * date gives empty text, which also clears what a recycled row showed.
	 */
	public static String formatDate(Context context, Date date) {
		StringBuilder builder = new StringBuilder();
		if(date != null) {
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
			builder.append(dateFormat.format(date));
			builder.append("  ");
			builder.append(android.text.format.DateFormat.getTimeFormat(context).format(date));
		}
		return builder.toString();
	}

	/**
	 * The tags joined by ", ", the form the edit dialog sends back through getAddPackageRequest.
	 */
	public static String getTags(Package pakage) {
		StringBuilder builder = new StringBuilder();
		for (String tag : pakage.getTags()) {
			if (builder.length() > 0)
				builder.append(", ");
			builder.append(tag);
		}
		return builder.toString();
	}

	public static int getStatusFlagImageResource(Track track) {
		switch (track.getStatusFlag()) {
			case DELIVERED_GREEN:
				return R.drawable.status_green;
			case GOING_TO_DELIVERY_BLUE:
				return R.drawable.status_blue;
			case WAITING_RETRIEVE_RED:
				return R.drawable.status_red;
			case RECEIVED_YELLOW:
				return R.drawable.status_yellow;
			case IN_TRANSIT_ORANGE:
				return R.drawable.status_orange;
			case GLOBAL_GLOBE:
				return R.drawable.status_globe;
			// Every StatusFlag not listed above gets the black icon.
			default:
				return R.drawable.status_black;
		}
	}

	/**
	 * The flag of the country in the tracking number's last two letters ("RB123456789CN" gives
	 * flag_cn), or flag_unknown when there is no such drawable.
	 */
	public static int getCountryFlagImageResource(Package pakage) {
		String number = pakage.getTrackingNumber();
		// Math.max keeps substring in range for numbers shorter than two characters, for example
		// "X" gives "x". Locale.US keeps the lowercasing the same whatever the device locale.
		String country = number.substring(Math.max(0, number.length() - 2)).toLowerCase(Locale.US);
		try {
			// Looks up the static int field of the generated R.drawable class by name, which is
			// why getInt is passed null. A missing field, or any other reflection failure, falls
			// through to the catch.
			return R.drawable.class.getField("flag_" + country).getInt(null);
		} catch (Exception e) {
			return R.drawable.flag_unknown;
		}
	}
}
