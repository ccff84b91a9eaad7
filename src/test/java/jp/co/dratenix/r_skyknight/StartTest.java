/*
 * Covers the start screen, login and sign-up against the clinic server process, with no login
 * prefs written except where a test sets them. The start screen's load supplies the version and
 * the announcement and stores a push token, and its buttons choose login or card by the status
 * pref. Login is tried with empty fields, a wrong password, a cancelled request and a good pair,
 * and the good login must write the same prefs that loggedIn writes for the other tests.
 */
package jp.co.dratenix.r_skyknight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.EditText;

import jp.co.dratenix.r_skyknight.activity.BarcodeActivity;
import jp.co.dratenix.r_skyknight.activity.LoginActivity;
import jp.co.dratenix.r_skyknight.activity.MainActivity;
import jp.co.dratenix.r_skyknight.activity.RegistActivity;
import jp.co.dratenix.r_skyknight.activity.SelectClinicActivity;
import jp.co.dratenix.r_skyknight.common.PreferencesAccess;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start screen, login and sign-up. */
public class StartTest extends ServerTestBase {

	@Test
	public void startScreenShowsVersionAndAnnouncementAndStoresToken() throws Exception {
		MainActivity main = start(MainActivity.class);

		assertEquals("version:1.0", text(main, R.id.version));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("お知らせ", shadowOf(dialog).getTitle().toString());
		assertEquals("新しいバージョンがあります。アップデートしてください。", alertMessage());
		// The token is awaited because it may be stored after the start load ends; the default
		// notification channel must also exist.
		await(() -> !"".equals(PreferencesAccess.readStr(mApp, "regid")));
		assertNotNull(main.getSystemService(NotificationManager.class).getNotificationChannel("default"));
	}

	@Test
	public void startScreenShowsConnectionErrorWhenServerIsDown() throws Exception {
		// With the server ended first, the start load gets a connection error.
		stopServer();
		start(MainActivity.class);
		assertEquals(mApp.getString(R.string.err_connect), alertMessage());
	}

	@Test
	public void startButtonsOpenLoginOrCardAndSignUp() throws Exception {
		MainActivity main = start(MainActivity.class);
		// With the status pref unset, the login button opens the login screen; with status 1 it
		// goes straight to the card.
		main.findViewById(R.id.titleBtnLogin).performClick();
		assertEquals(LoginActivity.class, nextScreen(main));
		PreferencesAccess.writeInt(mApp, "status", 1);
		main.findViewById(R.id.titleBtnLogin).performClick();
		assertEquals(BarcodeActivity.class, nextScreen(main));
		main.findViewById(R.id.titleBtnRegist).performClick();
		assertEquals(RegistActivity.class, nextScreen(main));
	}

	@Test
	public void checkClinicWithSeveralClinicsOpensClinicSelection() throws Exception {
		MainActivity main = start(MainActivity.class);
		// checkClinic is called directly; with the clinic list this server returns, it opens
		// clinic selection once its request is answered.
		main.checkClinic();
		awaitReply();
		assertEquals(SelectClinicActivity.class, nextScreen(main));
	}

	@Test
	public void loginChecksFieldsAndPairThenOpensCard() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		// Empty fields are rejected with err_empty before any request, so no wait is needed.
		login.findViewById(R.id.titleBtnLogin).performClick();
		assertEquals(mApp.getString(R.string.err_empty), alertMessage());

		((EditText)login.findViewById(R.id.editTextMail)).setText("hanako@example.com");
		((EditText)login.findViewById(R.id.editTextPwd)).setText("wrong");
		login.findViewById(R.id.titleBtnLogin).performClick();
		awaitReply();
		// A wrong password for a known mail gives err_login from the server's answer.
		assertEquals(mApp.getString(R.string.err_login), alertMessage());

		((EditText)login.findViewById(R.id.editTextPwd)).setText("pass5678");
		// The good pair is first sent to a held socket and cancelled with Back; the 503 reply
		// gives err_connect, and the next click reaches the real server.
		backDuringLoad(() -> login.findViewById(R.id.titleBtnLogin).performClick());
		assertEquals(mApp.getString(R.string.err_connect), alertMessage());
		login.findViewById(R.id.titleBtnLogin).performClick();
		awaitReply();
		assertEquals(BarcodeActivity.class, nextScreen(login));
		// Logging in as user 2 writes 2 to both userid and select_userid, along with status 1, the
		// badge count 3 and the mail address.
		assertEquals(2, PreferencesAccess.readInt(mApp, "userid"));
		assertEquals(2, PreferencesAccess.readInt(mApp, "select_userid"));
		assertEquals(1, PreferencesAccess.readInt(mApp, "status"));
		assertEquals(3, PreferencesAccess.readInt(mApp, "badge"));
		assertEquals("hanako@example.com", PreferencesAccess.readStr(mApp, "mail"));
	}

	@Test
	public void signUpComposesMailOrOpensNoMailPage() throws Exception {
		RegistActivity regist = start(RegistActivity.class);
		// The no-mail button opens a page by ACTION_VIEW; the sign-up button composes a mailto
		// message whose subject and body come from the app's strings.
		regist.findViewById(R.id.nomailBtn).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(regist).getNextStartedActivity().getAction());
		regist.findViewById(R.id.registBtn).performClick();
		Intent mail = shadowOf(regist).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals(mApp.getString(R.string.mail_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(mApp.getString(R.string.mail_comment), mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
