/*
 * Checks the list screens' rows and navigation against the clinic server process for logged-in
 * user 1. Rows are read by asking each adapter for a fresh view, not by laying out the ListView.
 * Most tests follow the same order: write login prefs, start the screen and let its load finish,
 * then inspect rows or click them and read the next started intent. One test swaps the server for
 * a raw socket held open, so it controls when the menu's requests are answered and can check that
 * an answer arriving after its screen is gone lands on the replacement.
 */
package jp.co.dratenix.r_skyknight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDate;

import jp.co.dratenix.r_skyknight.activity.BarcodeActivity;
import jp.co.dratenix.r_skyknight.activity.EtcActivity;
import jp.co.dratenix.r_skyknight.activity.MainActivity;
import jp.co.dratenix.r_skyknight.activity.MyEditActivity;
import jp.co.dratenix.r_skyknight.activity.NewsListActivity;
import jp.co.dratenix.r_skyknight.activity.PointActivity;
import jp.co.dratenix.r_skyknight.activity.ReserveListActivity;
import jp.co.dratenix.r_skyknight.activity.SelectClinicActivity;
import jp.co.dratenix.r_skyknight.common.PreferencesAccess;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The list screens: points, reservations, news, the menu and the clinic selection. */
public class ListsTest extends ServerTestBase {

	@Test
	public void pointsShowTotalAndOneRowPerEntry() throws Exception {
		loggedIn(1);
		PointActivity points = start(PointActivity.class);
		// The total of 280 and the four rows must match the server's points for user 1; rows 0 and
		// 2 fall on the same day and row 3 on another.
		assertEquals("280", text(points, R.id.pointSum));
		ListView list = points.getListView();
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(rowText(list, 0, R.id.pointDay), rowText(list, 2, R.id.pointDay));
		assertNotEquals(rowText(list, 0, R.id.pointDay), rowText(list, 3, R.id.pointDay));
	}

	@Test
	public void reservationListShowsFutureRowsAndMarksCancelled() throws Exception {
		loggedIn(1);
		ListView list = start(ReserveListActivity.class).getListView();
		// Three reservations are listed, the first two days ahead; row 0 shows the cancel mark and
		// row 1 has it GONE.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(LocalDate.now().plusDays(2).toString(), rowText(list, 0, R.id.reserveDate));
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.cancelMark).getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.cancelMark).getVisibility());
	}

	@Test
	public void newsListsTheClinicsNewsAndTheBadgeThenDrops() throws Exception {
		loggedIn(1);
		ListView list = start(NewsListActivity.class).getListView();
		assertEquals(3, list.getAdapter().getCount());
		// Each news row's shopName starts with its date and a space.
		assertTrue(rowText(list, 0, R.id.shopName).startsWith("2024-06-10 "));

		// After the news list has been shown, the badge pref reads 0 and the card hides its badge.
		BarcodeActivity card = start(BarcodeActivity.class);
		assertEquals(0, PreferencesAccess.readInt(mApp, "badge"));
		assertEquals(View.GONE, card.findViewById(R.id.badge).getVisibility());
	}

	@Test
	public void menuRowsOpenTheirScreensAndLogoutEndsTheLogin() throws Exception {
		loggedIn(1);
		EtcActivity menu = start(EtcActivity.class);
		ListView list = menu.getListView();
		assertEquals(4, list.getAdapter().getCount());
		// Row 0 opens a web page by a plain ACTION_VIEW intent with no component, so it is read
		// directly instead of through nextScreen.
		assertEquals("ホームページ", rowText(list, 0, R.id.shopName));

		clickRow(list, 0);
		Intent web = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://clinic.example/", web.getDataString());
		clickRow(list, 1);
		assertEquals(MyEditActivity.class, nextScreen(menu));
		clickRow(list, 2);
		assertEquals(SelectClinicActivity.class, nextScreen(menu));

		// Row 3 asks for confirmation, and the positive button's handler runs through a message on
		// the main looper. Hence the idle before checking that status went back to 0, the start
		// screen opened and the menu is finishing.
		clickRow(list, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, PreferencesAccess.readInt(mApp, "status"));
		assertEquals(MainActivity.class, nextScreen(menu));
		assertTrue(menu.isFinishing());
	}

	@Test
	public void menuRecreatedDuringItsLoadAnswersOnTheNewScreen() throws Exception {
		loggedIn(1);
		// Port 0 gives a free port; the socket accepts but answers nothing until told, so each
		// load stays pending.
		try (ServerSocket held = new ServerSocket(0)) {
			System.setProperty("dba.url", "http://127.0.0.1:" + held.getLocalPort());
			// The first menu is created, sends its load and is destroyed while that request is
			// still held.
			Robolectric.buildActivity(EtcActivity.class).setup().pause().stop().destroy();
			// accept waits for that request, so the second screen starts only once the first one's
			// load is in flight.
			Socket first = held.accept();
			EtcActivity menu = Robolectric.buildActivity(EtcActivity.class).setup().get();
			Socket second = held.accept();
			// The stale answer is released first, and its result is handled on the main looper
			// before the second request is answered.
			refuse(first);
			awaitQueuedAnswer();
			shadowOf(Looper.getMainLooper()).idle();
			refuse(second);
			// The wait ends only once an alert's base context is the new menu, so an alert raised
			// on the destroyed screen does not end it.
			await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& ((ContextWrapper)ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext() == menu);
			assertEquals(mApp.getString(R.string.err_connect), alertMessage());
		}
	}

	/**
	 * Choosing row 1 stores clinic id 2 with its name and opens the card, which then shows that
	 * name as its title and a reservation seven days ahead instead of clinic 1's five.
	 */
	@Test
	public void clinicChoiceIsStoredAndTheCardShowsThatClinic() throws Exception {
		loggedIn(1);
		SelectClinicActivity select = start(SelectClinicActivity.class);
		clickRow(select.getListView(), 1);
		assertEquals(BarcodeActivity.class, nextScreen(select));
		assertEquals(2, PreferencesAccess.readInt(mApp, "clinicid"));
		assertEquals("スカイナイト歯科", PreferencesAccess.readStr(mApp, "clinicname"));

		BarcodeActivity card = start(BarcodeActivity.class);
		assertEquals("スカイナイト歯科", text(card, R.id.title));
		assertEquals(LocalDate.now().plusDays(7).toString(), text(card, R.id.reserveDate));
	}
}
