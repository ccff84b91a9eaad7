/*
 * Renders one ReserveData per row into the given layout, setting its date, time and treatment text
 * and the cancelled mark. Recycled views are reused, so every call resets all four views.
 */
package jp.co.dratenix.r_skyknight.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.dratenix.r_skyknight.R;
import jp.co.dratenix.r_skyknight.data.ReserveData;

/**
 * One row per reservation: date, time and treatment, with the cancelled mark shown when
 * cancelFlg is set. The user and clinic ids the list screen passes are not needed for the rows.
 */
public class ReserveAdapter extends ArrayAdapter<ReserveData> {

	/**
	 * Row layout id, kept for inflating in getView.
	 */
	private int mResource;

	public ReserveAdapter(Context context, int resource, List<ReserveData> objects, int userId, int clinicId) {
		super(context, resource, objects);
		mResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
		}
		ReserveData data = getItem(position);
		((TextView)convertView.findViewById(R.id.reserveDate)).setText(data.getReserveDate());
		((TextView)convertView.findViewById(R.id.reserveTime)).setText(data.getReserveTime());
		((TextView)convertView.findViewById(R.id.treatment)).setText(data.getTreatment());
		// Visibility is set both ways because rows are recycled: without it, a cancelled row's
		// mark would stay on a later row. GONE also frees the mark's space.
		convertView.findViewById(R.id.cancelMark).setVisibility(data.isCancelFlg() ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
