/*
 * Before each test it starts the clinic server script as a child process, reads the port that
 * script prints and sets dba.url; after each test it kills the process. Helpers write login prefs,
 * build screens and spin the main looper until worker-thread results are handled, since those
 * arrive as queued messages rather than at once. For cancel and ordering cases, backDuringLoad and
 * refuse stand a held socket answering 503 in for the server, and backDuringLoad points dba.url
 * back at mServerUrl afterwards.
 */
package jp.co.dratenix.r_skyknight;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import jp.co.dratenix.r_skyknight.common.PreferencesAccess;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the clinic server replacement from stubs/ on a free port for each test and points DBA at
 * it through the dba.url setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

	protected Process mServer;
	protected String mServerUrl;
	protected Context mApp;

	@Before
	public void startServer() throws Exception {
		// The relative script path needs the project root as working directory; argument 0 lets
		// the script take a free port, and since stderr is merged in, the port must be the first
		// line it prints.
		mServer = new ProcessBuilder("python3", "stubs/clinic_server.py", "0").redirectErrorStream(true).start();
		// readLine blocks until the script prints that first line.
		String port = new BufferedReader(new InputStreamReader(mServer.getInputStream())).readLine();
		mServerUrl = "http://127.0.0.1:" + port;
		// Set anew for each test, because backDuringLoad and some tests point it elsewhere.
		System.setProperty("dba.url", mServerUrl);
		mApp = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() throws Exception {
		// Tests also call this to take the server down; on a process that has already exited,
		// destroy does nothing and waitFor returns at once.
		mServer.destroy();
		mServer.waitFor();
	}

	/** The prefs a login of this user writes, on clinic 1. */
	protected void loggedIn(int userId) {
		PreferencesAccess.writeInt(mApp, "userid", userId);
		PreferencesAccess.writeInt(mApp, "select_userid", userId);
		PreferencesAccess.writeInt(mApp, "status", 1);
		PreferencesAccess.writeInt(mApp, "clinicid", 1);
		PreferencesAccess.writeStr(mApp, "clinicname", "スカイナイトクリニック");
	}

	/** Runs the main looper until the condition holds. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about ten seconds; the looper is idled before each check so
		// queued results are handled first.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Waits until the screen's worker thread has answered and its wait dialog is gone. */
	protected static void awaitReply() throws InterruptedException {
		// This is also true when no dialog was ever shown or an error alert replaced the wait
		// dialog, so screens without a load return after one idle.
		await(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return !(dialog instanceof ProgressDialog && dialog.isShowing());
		});
	}

	/** Waits until a worker thread's answer is queued on the main looper, without handling it. */
	protected static void awaitQueuedAnswer() throws InterruptedException {
		// Polls without idling, so the queued message is left for the caller to run at a chosen
		// point; after about ten seconds it returns without failing.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(20);
		}
	}

	/**
	 * Runs the action and holds the request that its load sends; Back is pressed on the wait
	 * dialog meanwhile, then the request gets a server error.
	 */
	protected void backDuringLoad(Runnable action) throws Exception {
		// accept has no timeout, so the action must send a request or the test blocks.
		try (ServerSocket held = new ServerSocket(0)) {
			System.setProperty("dba.url", "http://127.0.0.1:" + held.getLocalPort());
			action.run();
			Socket request = held.accept();
			// Back, down then up, goes to the latest dialog, which is expected to be the load's
			// wait dialog.
			Dialog wait = ShadowDialog.getLatestDialog();
			wait.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			wait.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			refuse(request);
		}
		// The socket is closed and the real address restored before awaitReply, so later loads
		// reach the real server again.
		System.setProperty("dba.url", mServerUrl);
		awaitReply();
	}

	/** Answers a held request with a server error. */
	protected static void refuse(Socket request) throws IOException {
		// A bare HTTP/1.0 status line with no headers or body; shutdownOutput ends the reply.
		// Reading until the client closes avoids closing with unread request bytes, which can
		// reset the connection before the reply is read.
		request.getOutputStream().write("HTTP/1.0 503 Service Unavailable\r\n\r\n".getBytes());
		request.shutdownOutput();
		request.getInputStream().readAllBytes();
		request.close();
	}

	protected static <T extends Activity> T start(Class<T> screen) throws InterruptedException {
		// setup runs create, start and resume and makes the screen visible; the wait then covers
		// the load it starts.
		T activity = Robolectric.buildActivity(screen).setup().get();
		awaitReply();
		return activity;
	}

	protected static String text(Activity activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	/** The text of view id in row position of the list. */
	protected static String rowText(ListView list, int position, int id) {
		// A null convertView makes the adapter build a new row, so this works without layout.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView)row.findViewById(id)).getText().toString();
	}

	protected static void clickRow(ListView list, int position) {
		// The position is passed as the row id too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The message of the dialog last shown, ProgressDialogs aside. */
	protected static String alertMessage() {
		// With no alert shown, this is null and the next line throws.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	protected static Class<?> nextScreen(Activity activity) throws ClassNotFoundException {
		// Takes the intent off the queue; it must name a component, so tests check implicit
		// intents such as ACTION_VIEW directly.
		return Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
