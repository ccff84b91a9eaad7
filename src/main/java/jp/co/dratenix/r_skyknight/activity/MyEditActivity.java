/*
 * Lets the logged-in user change the stored mail and password. onCreate fills the login layout's
 * fields from the prefs "mail" and "pass" and relabels its button. onClick checks that both fields
 * are filled, then edit() shows a spinner and starts a worker thread on run(). run() calls
 * DBA.editUser with the prefs "userid" and posts a message to handler, which closes the spinner on
 * the main thread and reports the result. mMail and mPwd are captured once at the click, and the
 * UI thread, the worker and the handler all share them, so the prefs receive exactly the values
 * that were sent.
 */
package jp.co.dratenix.r_skyknight.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import jp.co.dratenix.r_skyknight.R;
import jp.co.dratenix.r_skyknight.common.ActivityBase;
import jp.co.dratenix.r_skyknight.common.DBA;
import jp.co.dratenix.r_skyknight.common.PreferencesAccess;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * メール・パスワード変更: sends the login user's new mail and password to the server; on OK the
 * prefs mail and pass are updated.
 */
public class MyEditActivity extends ActivityBase implements View.OnClickListener, Runnable {

	private ProgressDialog mWaitDialog;
	private Button				mChangeBtn;
	private Thread				mThread;
	/**
	 * Set by Back or Search on the wait dialog, but run() reads it only before it sends the
	 * request; a key pressed after that no longer stops the request.
	 */
	private boolean				mCancelFlg = false;
	/**
	 * The worker's reply, read by the handler; null when DBA could not reach the server or could
	 * not parse the answer.
	 */
	private JSONObject			mJsonRet = null;
	private String				mMail = "";
	private String				mPwd = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// Reuses the login screen's layout, which is where editTextMail, editTextPwd and
		// titleBtnLogin come from.
		setContentView(R.layout.activity_login);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		TextView tvTitleBar = (TextView)findViewById(R.id.title);
		tvTitleBar.setText(R.string.my_edit);

		((TextView)findViewById(R.id.editTextMail)).setText(PreferencesAccess.readStr(getApplicationContext(), "mail"));
		((TextView)findViewById(R.id.editTextPwd)).setText(PreferencesAccess.readStr(getApplicationContext(), "pass"));

		mChangeBtn = (Button)findViewById(R.id.titleBtnLogin);
		mChangeBtn.setText(R.string.change);
		mChangeBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mChangeBtn) {
			mMail = ((TextView)findViewById(R.id.editTextMail)).getText().toString();
			mPwd  = ((TextView)findViewById(R.id.editTextPwd)).getText().toString();
			// Only an exactly empty field is refused: the text is not trimmed, so a single space
			// counts as filled.
			if ("".equals(mMail) || "".equals(mPwd)) {
				AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
				alertDlg.setTitle(R.string.error);
				alertDlg.setMessage(R.string.err_empty);
				alertDlg.show();
			}else {
				edit();
			}
		}
	}

	private void edit() {
		Resources res = this.getResources();
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(res.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning false lets the dialog go on handling the key itself after the flag is
				// set.
				if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
					mCancelFlg = true;
				}
				return false;
			}
		});
		mWaitDialog.show();

		// A Back pressed during an earlier change must not skip this one.
		mCancelFlg = false;
		// The request blocks on the network, so it runs on its own thread and hands its result
		// back through the handler.
		mThread = new Thread(this);
		mThread.start();
	}

	@SuppressLint("HandlerLeak")
	private android.os.Handler handler = new android.os.Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A screen left or recreated during the load has no window left for its dialogs.
			if (MyEditActivity.this.isDestroyed()) {
				return;
			}
			if (mWaitDialog != null) {
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(MyEditActivity.this);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// NOP
				}
			});
			builder.setCancelable(true);
			Resources res = MyEditActivity.this.getResources();
			try {
				// A null reply means connection failure; any "ret" other than "OK" shows err_edit
				// and leaves the prefs as they were; a reply without "ret" throws JSONException,
				// which is caught, so no dialog appears.
				if (null == mJsonRet) {
					builder.setTitle(res.getString(R.string.error));
					builder.setMessage(res.getString(R.string.err_connect));
				}else if ("OK".equals(mJsonRet.getString("ret"))) {
					// The prefs change only after the server has accepted the change, so the
					// stored login never runs ahead of the server.
					PreferencesAccess.writeStr(getApplicationContext(), "mail", mMail);
					PreferencesAccess.writeStr(getApplicationContext(), "pass", mPwd);
					builder.setTitle(res.getString(R.string.my_edit));
					builder.setMessage(res.getString(R.string.msg_edit_ok));
				}else {
					builder.setTitle(res.getString(R.string.error));
					builder.setMessage(res.getString(R.string.err_edit));
				}
				builder.create().show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void run()
	{
		try {
			if (!mCancelFlg) {
				Thread.sleep(10);
				// readInt yields 0 when no "userid" has been stored.
				int userId = PreferencesAccess.readInt(getApplicationContext(), "userid");
				mJsonRet = new DBA().editUser(userId, mMail, mPwd);
			}else {
				// On cancel the flag is cleared, no request is sent, and the message below still
				// goes out so that the spinner is closed.
				mCancelFlg = false;
			}
		} catch (InterruptedException e) {
			// NOP
		}
		// Sent on every path, including interruption and cancel, because only the handler
		// dismisses the wait dialog.
		handler.sendEmptyMessage(0);
	}
}
