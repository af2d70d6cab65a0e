/*
 * Binds each package in the list it was given to a package_row view, showing the country flag,
 * status icon, tracking number, tags, and the situation and date of the last event. getView reuses
 * the convertView the list passes in. For that reason it sets every field on each call, including
 * the typeface and background, so nothing from a recycled row survives. The list is held, not
 * copied, so changes to it appear on the next getView.
 */
package br.com.velrelia.muambatracker;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.velrelia.muambatracker.api.MuambatorClient;
import br.com.velrelia.muambatracker.api.Package;
import br.com.velrelia.muambatracker.api.Track;

import java.util.List;

/**
 * Shows one row per package. A package with the change mark is shown in bold on a highlighted
 * background.
 */
final class PackageRowAdapter extends BaseAdapter {

	/**
	 * Passed to setBackgroundColor. The row tests and StartApp treat any background colour other
	 * than 0 as the change mark.
	 */
	private static final int CHANGED_BACKGROUND = 0x40FFC107;

	final private Context context;
	final private List<Package> packages;
	final private LayoutInflater mInflater;

	public PackageRowAdapter(Context context, List<Package> packages) {
		this.context = context;
		this.packages = packages;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return packages.size();
	}

	@Override
	public Object getItem(int position) {
		return packages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names a slot rather than a package and changes
		// when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// No parent is passed to inflate, so the new row is not attached here; the ListView places
		// it itself.
		View view = convertView != null ? convertView : mInflater.inflate(R.layout.package_row, null);
		Package pakage = packages.get(position);
		// The last event supplies the status icon, the situation and the date below.
		Track track = pakage.getLastTrack();

		((ImageView) view.findViewById(R.id.packageRowFlag)).setImageResource(Utils.getCountryFlagImageResource(pakage));
		((ImageView) view.findViewById(R.id.packageRowStatus)).setImageResource(Utils.getStatusFlagImageResource(track));
		TextView tracking = (TextView) view.findViewById(R.id.packageRowTracking);
		tracking.setText(pakage.getTrackingNumber());
		((TextView) view.findViewById(R.id.packageRowTags)).setText(Utils.getTags(pakage));
		((TextView) view.findViewById(R.id.packageRowSituation)).setText(track.getSituation());

		((TextView) view.findViewById(R.id.packageRowDate)).setText(Utils.formatDate(context, track.getDate()));

		// The mark is read from the shared client on every call rather than from the Package. A
		// mark cleared elsewhere therefore shows on the next redraw without reloading the list.
		boolean changed = MuambatorClient.getInstance(context).isPackageMarkChanged(pakage);
		tracking.setTypeface(null, changed ? Typeface.BOLD : Typeface.NORMAL);
		// Both branches set a value, so a recycled row that was marked loses the tint. A colour of
		// 0 leaves the row untinted.
		view.setBackgroundColor(changed ? CHANGED_BACKGROUND : 0);
		return view;
	}
}
