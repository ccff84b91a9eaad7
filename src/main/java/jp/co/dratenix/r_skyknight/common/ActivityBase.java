/*
 * Shared navigation for the screens: each tab view id at index i of an ID array opens the screen
 * class at index i of the matching SCREENS array. The instance methods pass this activity to the
 * static clickTab and showBadge. ListActivityBase cannot extend this class, so it calls the same
 * static helpers, and both bases use one tab table.
 */
package jp.co.dratenix.r_skyknight.common;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import jp.co.dratenix.r_skyknight.R;
import jp.co.dratenix.r_skyknight.activity.BarcodeActivity;
import jp.co.dratenix.r_skyknight.activity.EtcActivity;
import jp.co.dratenix.r_skyknight.activity.NewsListActivity;
import jp.co.dratenix.r_skyknight.activity.PointActivity;
import jp.co.dratenix.r_skyknight.activity.ReserveActivity;
import jp.co.dratenix.r_skyknight.activity.ReserveListActivity;

/**
 * Base of the plain screens: the top and bottom tabs and the news badge. ListActivityBase uses the
 * same static helpers.
 */
public class ActivityBase extends Activity {

	/**
	 * Top tabs in order: barcode, point, schedule, where the schedule tab opens
	 * ReserveListActivity.
	 */
	static final int[] TOP_TAB_IDS = { R.id.tab_barcode, R.id.tab_point, R.id.tab_schedule };
	static final Class<?>[] TOP_TAB_SCREENS = { BarcodeActivity.class, PointActivity.class, ReserveListActivity.class };

	/**
	 * Bottom buttons 1 to 5 map to news, barcode, point, reserve and etc., matched by index with
	 * BOTTOM_TAB_SCREENS.
	 */
	static final int[] BOTTOM_TAB_IDS = { R.id.bottom_btn1, R.id.bottom_btn2, R.id.bottom_btn3, R.id.bottom_btn4, R.id.bottom_btn5 };
	static final Class<?>[] BOTTOM_TAB_SCREENS = { NewsListActivity.class, BarcodeActivity.class, PointActivity.class, ReserveActivity.class, EtcActivity.class };

	public void clickTopTab(View view, Class<?> current) {
		clickTab(this, TOP_TAB_IDS, TOP_TAB_SCREENS, view, current);
	}

	public void clickBottomTab(View view, Class<?> current) {
		clickTab(this, BOTTOM_TAB_IDS, BOTTOM_TAB_SCREENS, view, current);
	}

	public void setBadge(int badge) {
		showBadge(this, badge);
	}

	/**
	 * Opens the screen of the clicked tab; the tab of the screen that is showing does nothing.
	 */
	static void clickTab(Activity activity, int[] ids, Class<?>[] screens, View view, Class<?> current) {
		for (int i = 0; i < ids.length; i++) {
			// For example, bottom_btn2 on NewsListActivity matches index 1 and starts
			// BarcodeActivity, while bottom_btn1 there matches NewsListActivity itself and does
			// nothing; the current screen is not finished.
			if (view.getId() == ids[i] && screens[i] != current) {
				activity.startActivity(new Intent(activity, screens[i]));
			}
		}
	}

	/**
	 * Shows the unread news count on the news tab, hidden at 0.
	 */
	static void showBadge(Activity activity, int badge) {
		TextView badgeView = (TextView)activity.findViewById(R.id.badge);
		badgeView.setText(String.valueOf(badge));
		// The text is set either way; a count of zero or below hides the view with GONE.
		badgeView.setVisibility(0 < badge ? View.VISIBLE : View.GONE);
	}
}
