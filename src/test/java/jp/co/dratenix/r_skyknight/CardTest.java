/*
 * Drives the member card (BarcodeActivity) and the shared tab bar against the clinic server
 * process that ServerTestBase starts for each test. Every test first writes login prefs with
 * loggedIn, then start builds the screen and waits for its load to end, so the assertions read
 * settled views. The expected names, numbers and counts must match what that server returns for
 * each user id, and reservation dates are checked as offsets from today. The tab tests rely on
 * nextScreen taking each started intent off the queue, so every click is checked on its own.
 */
package jp.co.dratenix.r_skyknight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import java.time.LocalDate;

import jp.co.dratenix.r_skyknight.activity.BarcodeActivity;
import jp.co.dratenix.r_skyknight.activity.EtcActivity;
import jp.co.dratenix.r_skyknight.activity.NewsListActivity;
import jp.co.dratenix.r_skyknight.activity.PointActivity;
import jp.co.dratenix.r_skyknight.activity.ReserveActivity;
import jp.co.dratenix.r_skyknight.activity.ReserveListActivity;
import jp.co.dratenix.r_skyknight.common.PreferencesAccess;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The patient card, its family change, and the tabs and badge every screen shares. */
public class CardTest extends ServerTestBase {

	@Test
	public void cardShowsMemberBarcodeNextReservationAndBadge() throws Exception {
		loggedIn(1);
		BarcodeActivity card = start(BarcodeActivity.class);

		assertEquals("山田 太郎 様", text(card, R.id.userName));
		assertEquals("診察券番号：A-0001", text(card, R.id.medicalNo));
		// The id shown is select_userid zero-padded to ten digits, so 1 becomes 0000000001.
		assertEquals("0000000001", text(card, R.id.userid));
		assertNotNull(((ImageView)card.findViewById(R.id.barcodeImg)).getDrawable());
		// The next reservation is compared in ISO form, yyyy-MM-dd, five days after the run date.
		assertEquals(LocalDate.now().plusDays(5).toString(), text(card, R.id.reserveDate));
		assertEquals("14:00", text(card, R.id.reserveTime));
		assertEquals(View.VISIBLE, card.findViewById(R.id.reserveListBtn).getVisibility());
		// A count of 3 shows the badge; a badge pref of 0 hides it, as the tab test shows.
		assertEquals("3", text(card, R.id.badge));
		assertEquals(View.VISIBLE, card.findViewById(R.id.badge).getVisibility());
	}

	@Test
	public void cardShowsCachedMemberAndConnectionErrorWhenServerIsDown() throws Exception {
		loggedIn(2);
		// Only the name is cached in prefs here; with the server gone, the card must fall back to
		// it.
		PreferencesAccess.writeStr(mApp, "username", "山田 花子");
		// Ends the server process before the screen starts, so every request fails to connect; the
		// later @After call then finds the process already exited.
		stopServer();
		BarcodeActivity card = start(BarcodeActivity.class);

		assertEquals(mApp.getString(R.string.err_connect), alertMessage());
		// The reservation block stays hidden because no reply arrived.
		assertEquals(View.INVISIBLE, card.findViewById(R.id.reserveLayout).getVisibility());
		assertEquals("山田 花子 様", text(card, R.id.userName));
		// The medical number falls back to its unset label, while id 2 still appears as 0000000002
		// and a barcode is drawn without the server.
		assertEquals("診察券番号：未設定", text(card, R.id.medicalNo));
		assertEquals("0000000002", text(card, R.id.userid));
		assertNotNull(((ImageView)card.findViewById(R.id.barcodeImg)).getDrawable());
	}

	@Test
	public void familyChangeReloadsCardForChosenMember() throws Exception {
		loggedIn(1);
		BarcodeActivity card = start(BarcodeActivity.class);
		// Item 0 of this dialog is user 1 itself, as the next test shows by getting user 1's
		// reservation back.
		card.findViewById(R.id.changeFamilyBtn).performClick();
		ShadowAlertDialog family = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(3, family.getItems().length);
		assertEquals("山田 次郎", family.getItems()[2].toString());

		// Position 2 selects user id 3; awaitReply waits for the reload this starts before the
		// card is read.
		family.clickOnItem(2);
		awaitReply();
		assertEquals(3, PreferencesAccess.readInt(mApp, "select_userid"));
		assertEquals("山田 次郎 様", text(card, R.id.userName));
		assertEquals("0000000003", text(card, R.id.userid));
		// User 3 has no reservation, so the time field carries the no-reservation text and the
		// list button is hidden.
		assertEquals(mApp.getString(R.string.no_reaserve), text(card, R.id.reserveTime));
		assertEquals(View.INVISIBLE, card.findViewById(R.id.reserveListBtn).getVisibility());
	}

	@Test
	public void familyChangeAfterFailedAndCancelledLoadsShowsChosenMember() throws Exception {
		loggedIn(1);
		BarcodeActivity card = start(BarcodeActivity.class);
		// Choosing position 1 sends a load that is held, cancelled with Back and then answered
		// 503, which leaves the reservation block hidden.
		backDuringLoad(() -> chooseMember(card, 1));
		assertEquals(View.INVISIBLE, card.findViewById(R.id.reserveLayout).getVisibility());

		// backDuringLoad has restored dba.url, so this choice reaches the real server, and the
		// card must show user 1's reservation rather than stay in the failed state.
		chooseMember(card, 0);
		awaitReply();
		assertEquals(View.VISIBLE, card.findViewById(R.id.reserveLayout).getVisibility());
		assertEquals(LocalDate.now().plusDays(5).toString(), text(card, R.id.reserveDate));
	}

	/**
	 * Leaves the load running; callers decide whether and when to wait.
	 */
	private static void chooseMember(BarcodeActivity card, int position) {
		card.findViewById(R.id.changeFamilyBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
	}

	@Test
	public void tabsOpenTheirScreensAndTheCurrentTabDoesNothing() throws Exception {
		loggedIn(1);
		BarcodeActivity card = start(BarcodeActivity.class);
		// Each assertTab consumes the intent it checks, so a start from one click can't satisfy
		// the next check.
		assertTab(card, R.id.tab_point, PointActivity.class);
		assertTab(card, R.id.tab_schedule, ReserveListActivity.class);
		assertTab(card, R.id.bottom_btn1, NewsListActivity.class);
		assertTab(card, R.id.bottom_btn3, PointActivity.class);
		assertTab(card, R.id.bottom_btn4, ReserveActivity.class);
		assertTab(card, R.id.bottom_btn5, EtcActivity.class);
		// The card's own tabs start nothing.
		assertTab(card, R.id.tab_barcode, null);
		assertTab(card, R.id.bottom_btn2, null);
		card.findViewById(R.id.reserveListBtn).performClick();
		assertEquals(ReserveListActivity.class, nextScreen(card));

		// The menu shows the same badge of 3 and links back to the card, while its own bottom_btn5
		// does nothing.
		EtcActivity menu = start(EtcActivity.class);
		assertEquals("3", text(menu, R.id.badge));
		assertTab(menu, R.id.bottom_btn2, BarcodeActivity.class);
		assertTab(menu, R.id.bottom_btn5, null);
		// With the badge pref at 0, the points screen hides the badge entirely (GONE, not
		// INVISIBLE).
		PreferencesAccess.writeInt(mApp, "badge", 0);
		assertEquals(View.GONE, start(PointActivity.class).findViewById(R.id.badge).getVisibility());
	}

	/**
	 * A null class means the click must start no activity at all; otherwise the next started
	 * intent must name that class.
	 */
	private static void assertTab(Activity screen, int tab, Class<?> opened) throws Exception {
		screen.findViewById(tab).performClick();
		if (opened == null) {
			assertNull(shadowOf(screen).getNextStartedActivity());
		} else {
			assertEquals(opened, nextScreen(screen));
		}
	}
}
