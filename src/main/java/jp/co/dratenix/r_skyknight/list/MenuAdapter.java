/*
 * Renders each MenuData as its title in the shopName view of the given row layout, reusing
 * recycled row views when the list passes one in.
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
import jp.co.dratenix.r_skyknight.data.MenuData;

/**
 * The menu's rows: the title of each MenuData.
 */
public class MenuAdapter extends ArrayAdapter<MenuData> {

	/**
	 * Kept because getView inflates the row itself instead of using ArrayAdapter's default text
	 * binding, which would show toString().
	 */
	private int mResource;

	public MenuAdapter(Context context, int resource, List<MenuData> objects) {
		super(context, resource, objects);
		mResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as it is; its text is overwritten on every call, so no stale
		// title stays on the row.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
		}
		((TextView)convertView.findViewById(R.id.shopName)).setText(getItem(position).getTitle());
		return convertView;
	}
}
