/*
 * Builds MainActivity with the same server setup as the tests and writes the version text, both
 * button labels and any showing alert's title and message to standard output. It makes no
 * assertions, so it passes whatever the screen shows.
 */
package jp.co.dratenix.r_skyknight;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import jp.co.dratenix.r_skyknight.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start: launches MainActivity under Robolectric against the clinic server
 * replacement and prints what the start screen shows. Not part of the test run.
 */
public class StartScreen extends ServerTestBase {

	@Test
	public void show() throws Exception {
		MainActivity main = start(MainActivity.class);
		System.out.println("== start screen (server " + mServerUrl + ")");
		System.out.println(text(main, R.id.version));
		System.out.println("[" + text(main, R.id.titleBtnLogin) + "] [" + text(main, R.id.titleBtnRegist) + "]");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert was made; an alert that is no longer showing is skipped, so only what
		// is on screen gets printed.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		}
	}
}
