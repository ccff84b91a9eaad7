/*
 * Robolectric tests that run the account screens against the test server that ServerTestBase
 * supplies as mServerUrl, using its helpers for login state, starting screens and reading dialogs.
 * The reservation test captures the WebView's signed POST and replays it over HTTP to show that
 * the site accepts it. The edit tests drive MyEditActivity through its change button and check the
 * prefs and the server afterwards.
 */
package jp.co.dratenix.r_skyknight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.dratenix.r_skyknight.activity.MyEditActivity;
import jp.co.dratenix.r_skyknight.activity.NewsListActivity;
import jp.co.dratenix.r_skyknight.activity.ReserveActivity;
import jp.co.dratenix.r_skyknight.common.DBA;
import jp.co.dratenix.r_skyknight.common.PreferencesAccess;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The web reservation login and the mail and password change. */
public class AccountTest extends ServerTestBase {

	/** Records the reservation POST, which Robolectric's WebView does not. */
	@Implements(WebView.class)
	public static class PostRecordingWebView extends ShadowWebView {
		/**
		 * Static because Robolectric creates the shadow instance itself; the test reads the last
		 * captured call through the class.
		 */
		static String sUrl;
		static byte[] sData;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			sUrl = url;
			sData = postData;
		}
	}

	@Test
	@Config(shadows = PostRecordingWebView.class)
	public void reservationPostsSignedLoginThatTheSiteAcceptsAndBackOpensNews() throws Exception {
		loggedIn(1);
		ReserveActivity reserve = start(ReserveActivity.class);
		// Starting the reservation screen must POST once to mobile_login_proc under the server
		// root.
		assertEquals(mServerUrl + "/reserve/mobile_login_proc", PostRecordingWebView.sUrl);

		// Replays the captured body to the real endpoint; status 200 and the greeting naming the
		// logged-in user show that the signed login was accepted.
		HttpURLConnection con = (HttpURLConnection)new URL(PostRecordingWebView.sUrl).openConnection();
		con.setDoOutput(true);
		con.getOutputStream().write(PostRecordingWebView.sData);
		assertEquals(200, con.getResponseCode());
		InputStream in = con.getInputStream();
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		in.transferTo(page);
		assertTrue(page.toString("UTF-8").contains("山田 太郎 様"));

		// Back on the reservation screen must open the news list and finish the reservation
		// screen.
		reserve.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(NewsListActivity.class, nextScreen(reserve));
		assertTrue(reserve.isFinishing());
	}

	@Test
	public void mailAndPasswordChangeIsStoredAndLogsIn() throws Exception {
		loggedIn(1);
		PreferencesAccess.writeStr(mApp, "mail", "taro@example.com");
		MyEditActivity edit = start(MyEditActivity.class);
		assertEquals("taro@example.com", text(edit, R.id.editTextMail));

		edit(edit, "taro2@example.com", "newpass");
		assertEquals(mApp.getString(R.string.msg_edit_ok), alertMessage());
		assertEquals("taro2@example.com", PreferencesAccess.readStr(mApp, "mail"));
		assertEquals("newpass", PreferencesAccess.readStr(mApp, "pass"));
		// Logging in with the new pair proves the server itself changed, not just the prefs.
		assertEquals("OK", new DBA().login("taro2@example.com", "newpass", "").getString("ret"));
	}

	@Test
	public void mailChangeRefusesEmptyFieldsAndAnotherUsersMail() throws Exception {
		loggedIn(1);
		PreferencesAccess.writeStr(mApp, "mail", "taro@example.com");
		MyEditActivity edit = start(MyEditActivity.class);
		// An empty mail is refused on the screen with err_empty before any request is made.
		edit(edit, "", "newpass");
		assertEquals(mApp.getString(R.string.err_empty), alertMessage());

		// A mail that belongs to another user is refused by the server; since the handler writes
		// prefs only on "OK", the old mail stays stored.
		edit(edit, "hanako@example.com", "newpass");
		assertEquals(mApp.getString(R.string.err_edit), alertMessage());
		assertEquals("taro@example.com", PreferencesAccess.readStr(mApp, "mail"));
	}

	/**
	 * Fills both fields, presses the relabelled titleBtnLogin, then waits for the reply dialog.
	 */
	private static void edit(MyEditActivity edit, String mail, String pwd) throws Exception {
		((EditText)edit.findViewById(R.id.editTextMail)).setText(mail);
		((EditText)edit.findViewById(R.id.editTextPwd)).setText(pwd);
		edit.findViewById(R.id.titleBtnLogin).performClick();
		awaitReply();
	}
}
