/*
 * Renders one PointData per row into the four text views of the given layout, inflating only when
 * no recycled view is passed in.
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
import jp.co.dratenix.r_skyknight.data.PointData;

/**
 * One row per point entry: day, time, points and remarks.
 */
public class PointAdapter extends ArrayAdapter<PointData> {

	/**
	 * Row layout id, kept for inflating in getView.
	 */
	private int mResource;

	public PointAdapter(Context context, int resource, List<PointData> objects) {
		super(context, resource, objects);
		mResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, and all four fields are rewritten each time, so no value from
		// an earlier row is left behind.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
		}
		PointData data = getItem(position);
		((TextView)convertView.findViewById(R.id.pointDay)).setText(data.getPointDay());
		((TextView)convertView.findViewById(R.id.pointTime)).setText(data.getPointTime());
		((TextView)convertView.findViewById(R.id.point)).setText(data.getPoint() + "pt");
		((TextView)convertView.findViewById(R.id.remarks)).setText(data.getRemarks());
		return convertView;
	}
}
