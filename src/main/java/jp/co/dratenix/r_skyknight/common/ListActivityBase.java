/*
 * Gives the ListActivity screens the same tab and badge methods as ActivityBase by delegating to
 * its package-private static helpers and tables. This class must stay in the same package as
 * ActivityBase to reach them.
 */
package jp.co.dratenix.r_skyknight.common;

import android.app.ListActivity;
import android.view.View;

/**
 * Base of the list screens: the same tabs and badge as ActivityBase.
 */
public class ListActivityBase extends ListActivity {

	public void clickTopTab(View view, Class<?> current) {
		ActivityBase.clickTab(this, ActivityBase.TOP_TAB_IDS, ActivityBase.TOP_TAB_SCREENS, view, current);
	}

	public void clickBottomTab(View view, Class<?> current) {
		ActivityBase.clickTab(this, ActivityBase.BOTTOM_TAB_IDS, ActivityBase.BOTTOM_TAB_SCREENS, view, current);
	}

	public void setBadge(int badge) {
		ActivityBase.showBadge(this, badge);
	}
}
