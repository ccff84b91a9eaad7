/*
 * Signs a user in. The title-bar button checks that mail and password are filled, shows a spinner,
 * and starts a worker thread. That thread sends both, together with the stored device registration
 * id, through DBA.login. The worker leaves the reply in mJsonRet and pings the handler. On the UI
 * thread the handler closes the spinner and either saves the account into preferences and moves on
 * to BarcodeActivity, or shows an error. mCancelFlg is the only link from the spinner's key
 * listener to the worker.
 */
package jp.co.dratenix.r_skyknight.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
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

public class LoginActivity extends ActivityBase implements View.OnClickListener, Runnable {

	private ProgressDialog mWaitDialog;
	private Button				mLoginBtn;
	private Thread				mThread;
	/**
	 * Set by Back or Search on the spinner. run reads it only once, before the request, so a press
	 * after that point no longer stops the request.
	 */
	private boolean				mCancelFlg = false;
	/**
	 * Reply from the last login request, written by the worker thread and read by the handler;
	 * null means no reply was obtained.
	 */
	private JSONObject			mJsonRet = null;
	/**
	 * Registration id saved under "regid" by MainActivity's token fetch; it is sent along with
	 * every login.
	 */
	private String mRegid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_login);
			// カスタムタイトルの読み込み
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		TextView tvTitleBar = (TextView)findViewById(R.id.title);
		tvTitleBar.setText(R.string.login);

		mLoginBtn = (Button)findViewById(R.id.titleBtnLogin);
		mLoginBtn.setOnClickListener(this);

		//登録端末ID取得
		mRegid = PreferencesAccess.readStr(getApplicationContext(), "regid");
	}

	@Override
	public void onClick(View v) {
		if (v == mLoginBtn) {
			TextView txtMail = (TextView)findViewById(R.id.editTextMail);
			TextView txtPwd  = (TextView)findViewById(R.id.editTextPwd);

			String mail = txtMail.getText().toString();
			String pwd  = txtPwd.getText().toString();
			// Only exact empty strings are rejected; a field holding just spaces still goes to the
			// server.
			if ("".equals(mail) || "".equals(pwd)) {
				AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
				alertDlg.setTitle(R.string.error);
				alertDlg.setMessage(R.string.err_empty);
				alertDlg.show();
			}else {
				login();
			}
        }
	}

	private void login() {
		Resources res = this.getResources();
	    mWaitDialog = new ProgressDialog(this);
	    mWaitDialog.setMessage(res.getString(R.string.msg_wait));
	    mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

	    mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            	if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
    				mCancelFlg = true;
            	}
                // Returning false lets the dialog still handle the key itself, so the flag is set
                // without taking over the key press.
                return false;
            }
        });
	    mWaitDialog.show();

	    // A Back pressed during an earlier attempt must not skip this one.
	    mCancelFlg = false;
	    mThread = new Thread(this);
	    mThread.start();
	}

	@SuppressLint("HandlerLeak")
	private android.os.Handler handler = new android.os.Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A screen left or recreated during the load has no window left for its dialogs.
			if (LoginActivity.this.isDestroyed()) {
				return;
			}
			if (mWaitDialog != null) {
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}
	    	AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
	    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    			// NOP
	    		}
	    	});
	    	builder.setCancelable(true);
	    	Resources res = LoginActivity.this.getResources();
			try {
				if (null == mJsonRet) {
					builder.setTitle(res.getString(R.string.error));
					builder.setMessage(res.getString(R.string.err_connect));
					builder.create().show();
				}else {
					// Any "ret" other than "OK" counts as rejected credentials. A missing "ret" or
					// data key throws JSONException and lands in the catch, with the spinner
					// already closed and no dialog shown.
					if ("OK".equals(mJsonRet.getString("ret"))) {
						JSONObject data = mJsonRet.getJSONObject("data");
						String userid = data.getString("user_id");
						String mail = data.getString("mail");
						String pwd  = data.getString("pwd");
						int    badge = data.getInt("badge_num");
						// user_id arrives as a string and is parsed to an int. The same id becomes
						// both the own and the selected user, and status 1 is the value
						// MainActivity checks to skip this screen.
						PreferencesAccess.writeInt(getApplicationContext(), "userid", Integer.valueOf(userid));
						PreferencesAccess.writeInt(getApplicationContext(), "select_userid", Integer.valueOf(userid));
						PreferencesAccess.writeInt(getApplicationContext(), "status", 1);
						PreferencesAccess.writeStr(getApplicationContext(), "mail", mail);
						PreferencesAccess.writeStr(getApplicationContext(), "pass", pwd);
						PreferencesAccess.writeStr(getApplicationContext(), "username", "");
						PreferencesAccess.writeStr(getApplicationContext(), "medicalno", "");
						PreferencesAccess.writeInt(getApplicationContext(), "badge", badge);

		        		String clinic_name = res.getString(R.string.app_name);
		        		// The clinic is fixed to id 1 and named after the app, so no clinic choice
		        		// follows this login.
		        		PreferencesAccess.writeInt(getApplicationContext(), "clinicid", 1);
		        		PreferencesAccess.writeStr(getApplicationContext(), "clinicname", clinic_name);
		        		Intent intent = new Intent(LoginActivity.this, BarcodeActivity.class);
		        		startActivity(intent);
		        		// finish removes this screen, so Back from BarcodeActivity does not return
		        		// to the filled form.
		        		finish();
					}else {
						builder.setTitle(res.getString(R.string.err_login_title));
						builder.setMessage(res.getString(R.string.err_login));
						builder.create().show();
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void run()
	{
		try {
			// If cancelled before the request starts, the flag is reset and no request is sent.
			// The message below is still sent, so the spinner gets closed.
			if (!mCancelFlg) {
				Thread.sleep(10);
				DBA	ctrl		= new DBA();
				TextView txtMail = (TextView)findViewById(R.id.editTextMail);
				TextView txtPwd  = (TextView)findViewById(R.id.editTextPwd);
				mJsonRet = ctrl.login(txtMail.getText().toString(), txtPwd.getText().toString(), mRegid);
			}else {
				mCancelFlg = false;
			}
		} catch (InterruptedException e) {
			// NOP
		}
		// Sent on every path, including an interrupted sleep, so the handler runs exactly once per
		// attempt.
		handler.sendEmptyMessage(0);
	}
}
