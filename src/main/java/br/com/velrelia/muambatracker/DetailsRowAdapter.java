/*
 * List adapter over one package's tracking events: each row shows a Track's status flag image,
 * situation, location and formatted date. Positions index straight into getTracks, and the
 * position also serves as the row id. Rows are inflated from detail_row only when no view is given
 * to recycle.
 */
package br.com.velrelia.muambatracker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.velrelia.muambatracker.api.Package;
import br.com.velrelia.muambatracker.api.Track;

final class DetailsRowAdapter extends BaseAdapter {
	
	final private Package pakage;
	final private LayoutInflater mInflater;
	
	public DetailsRowAdapter(Context context, Package pakage) {
		mInflater = LayoutInflater.from(context);
		this.pakage = pakage;
	}
	
	@Override
	public int getCount() {
		return pakage.getTracks().size();
	}

	@Override
	public Object getItem(int position) {
		return pakage.getTracks().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// A recycled view is reused as it is; every field is overwritten below, so no text from a
		// previous row remains.
		if(convertView == null)
			view = mInflater.inflate(R.layout.detail_row, null);
		else
			view = convertView;
		ImageView flag = (ImageView) view.findViewById(R.id.trackRowImage);
		TextView status = (TextView) view.findViewById(R.id.trackRowStatus);
		TextView date = (TextView) view.findViewById(R.id.trackRowDate);
		TextView desc = (TextView) view.findViewById(R.id.trackRowDescription);
		Track track = pakage.getTracks().get(position);
		flag.setImageResource(Utils.getStatusFlagImageResource(track));
		status.setText(track.getSituation());
		desc.setText(track.getLocation());
		// The parent's context is used for date formatting because the adapter keeps only the
		// inflater.
		date.setText(Utils.formatDate(parent.getContext(), track.getDate()));
		return view;
	}

}
