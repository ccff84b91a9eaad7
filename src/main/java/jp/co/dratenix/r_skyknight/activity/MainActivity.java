/*
 * Start screen. It shows the app version, fetches the push token in the background and creates the
 * notification channel. From here the user goes to login, to registration, or straight to
 * BarcodeActivity when already logged in. One worker routine, run, serves two requests chosen by
 * mPostType: 0 fetches an announcement for the installed version, and 1 fetches the clinic list.
 * Callers set mPostType and clear mCancelFlg before starting the thread. Afterwards the handler
 * reads mJsonRet and mPostType on the UI thread, closes the spinner, and then shows the
 * announcement or an error, or opens the next screen.
 */
package jp.co.dratenix.r_skyknight.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import jp.co.dratenix.r_skyknight.R;
import jp.co.dratenix.r_skyknight.common.ActivityBase;
import jp.co.dratenix.r_skyknight.common.DBA;
import jp.co.dratenix.r_skyknight.common.PreferencesAccess;
import jp.co.dratenix.r_skyknight.common.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActivityBase implements View.OnClickListener, Runnable {

	private ProgressDialog mWaitDialog;
	private Button				mRegistBtn;
	private Button				mLoginBtn;
	private Thread				mThread;
	private JSONObject mJsonRet = null;
	private boolean				mCancelFlg = false;
	/**
	 * Application context kept for the worker thread, which reads package info through it.
	 */
	private Context context;
	/**
	 * Selects both the request in run and the reaction in the handler: 0 means announcement, 1
	 * means clinic list. It must be set before the thread starts.
	 */
	private int	mPostType = 0;
	/**
	 * Becomes true only once an announcement dialog has been shown. It stays false after errors or
	 * after replies carrying no message.
	 */
	private boolean				mIsDisplayed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main);
		setTitle("");

		mRegistBtn = (Button)findViewById(R.id.titleBtnRegist);
		mRegistBtn.setOnClickListener(this);
		mLoginBtn = (Button)findViewById(R.id.titleBtnLogin);
		mLoginBtn.setOnClickListener(this);

		TextView tvVersion = (TextView)findViewById(R.id.version);
		tvVersion.setText("version:" + Util.getVersionName(this));


		context = this.getApplicationContext();

		registerInBackground();

		initChannel();
	}

	@Override
	public void onResume() {
		super.onResume();

    	// The check runs on every resume, not only on creation. Coming back from login or
    	// registration therefore repeats the announcement request until one has been shown.
    	if (!mIsDisplayed) {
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
                    return false;
                }
            });
    	    mWaitDialog.show();

    	    mThread = new Thread(this);
    	    // Type and flag are set before start so that the new thread sees them from its first
    	    // line.
    	    mPostType = 0;
    	    mCancelFlg = false;
    	    mThread.start();
    	}
	}

	/**
	 * Same spinner and thread setup as onResume, but with type 1. Its result always leaves this
	 * screen unless the reply is null or "NG".
	 */
	public void checkClinic()
	{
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
                return false;
            }
        });
	    mWaitDialog.show();

	    mThread = new Thread(this);
	    mPostType = 1;
	    mCancelFlg = false;
	    mThread.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v == mLoginBtn) {
    		int		iStatus = PreferencesAccess.readInt(getApplicationContext(), "status");
    		Intent intent = null;
    		// status 1 is written by LoginActivity after a successful login. Any other value,
    		// including one never written, sends the user to the login form.
    		if (iStatus == 1) {
    			// Unlike LoginActivity, which stores app_name as the clinic name, this path stores
    			// app_title.
    			PreferencesAccess.writeStr(getApplicationContext(), "clinicname", getResources().getString(R.string.app_title));
    			System.out.println("login 済み");
    			intent = new Intent(getApplicationContext(), BarcodeActivity.class);
    		}else {
    			intent = new Intent(getApplicationContext(), LoginActivity.class);
    		}
        	startActivity(intent);
        }else if (v == mRegistBtn) {
        	Intent intent = new Intent(getApplicationContext(), RegistActivity.class);
        	startActivity(intent);
        }
	}
	private void registerInBackground() {
		// The token is fetched off the UI thread and saved as "regid", which LoginActivity reads
		// and sends with the login. Without an initialized FirebaseApp nothing is stored.
		new AsyncTask<Void, Void, String>() {

	    	@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (!FirebaseApp.getApps(getApplicationContext()).isEmpty()){
						String	registrationId = FirebaseInstanceId.getInstance().getToken();
						System.out.println("init Token:" + registrationId);
						PreferencesAccess.writeStr(getApplicationContext(), "regid", registrationId);
					}else {
						System.out.println("token none!");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					// The message goes only to onPostExecute, which ignores it. A fetch that
					// throws therefore leaves any earlier stored id in place.
					msg = "Error :" + ex.getMessage();
				}

				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);


    }

	@Override
	public void run() {
		try {
			if (!mCancelFlg) {
				Thread.sleep(10);
				DBA	ctrl		= new DBA();
				if (mPostType == 0) {
					String		versionName;
			        try {
			            // A failure reading the version name is caught here and treated like a
			            // missing reply, so the handler shows the connection error.
			            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			            versionName = packageInfo.versionName;
			            mJsonRet = ctrl.getAnnounce(versionName);
			        } catch (Exception e) {
			            e.printStackTrace();
			            mJsonRet = null;
			        }
				}else if (mPostType == 1) {
					mJsonRet = ctrl.getAllClinic();
				}
			}else {
				// A cancel before the request resets the flag and skips the request, leaving
				// mJsonRet untouched.
				mCancelFlg = false;
			}
		} catch (InterruptedException e) {
			// NOP
		}
		// Sent on every path, so the handler always closes the spinner.
		handler.sendEmptyMessage(0);
	}

	@SuppressLint("HandlerLeak")
	private android.os.Handler handler = new android.os.Handler() {
		@Override
		public void handleMessage(Message message) {
			// A screen left or recreated during the load has no window left for its dialogs.
			if (MainActivity.this.isDestroyed()) {
				return;
			}
			if (mWaitDialog != null) {
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}
	    	AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
	    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    			// NOP
	    		}
	    	});
	    	builder.setCancelable(true);

	    	Resources res = MainActivity.this.getResources();
			try {
				if (null == mJsonRet) {
					builder.setTitle(res.getString(R.string.error));
					builder.setMessage(res.getString(R.string.err_connect));
					builder.create().show();
				}else {
					// "NG" is treated like no reply at all, and handling ends before the request
					// type is looked at.
					if ("NG".equals(mJsonRet.getString("ret"))){
						builder.setTitle(res.getString(R.string.error));
						builder.setMessage(res.getString(R.string.err_connect));
						builder.create().show();
						return;
					}

					System.out.println("postType:" + mPostType);
					if (mPostType == 0) {
						// For type 0, only a "MSG" reply opens a dialog; any other value just
						// closes the spinner and leaves the screen as it is.
						if ("MSG".equals(mJsonRet.getString("ret"))) {
							mIsDisplayed = true;

							JSONObject data = mJsonRet.getJSONObject("data");
							String title = data.getString("title");
							String msg  = data.getString("msg");
							builder.setTitle(title);
							builder.setMessage(msg);
							builder.create().show();
						}
					}else if (mPostType == 1) {
						JSONArray  list = mJsonRet.getJSONArray("clinicList");
						Intent intent = null;
						// With exactly one clinic, id 1 is stored and the clinic choice is
						// skipped; zero or several clinics go to SelectClinicActivity. A reply
						// without "clinicList" throws JSONException, and no screen opens.
						if (1 == list.length()) {
							PreferencesAccess.writeInt(MainActivity.this.getApplicationContext(), "clinicid", 1);
							intent = new Intent(MainActivity.this, BarcodeActivity.class);
						}else {
							intent = new Intent(MainActivity.this, SelectClinicActivity.class);
						}
						startActivity(intent);
						finish();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	public void initChannel() {
		//Android8はチャンネルIDを指定する必要あり
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        // On Android 8 and later, notifications must name the channel id "default". Creating a
	        // channel that already exists keeps the settings the user changed, so repeating this
	        // on each onCreate leaves them as they are.
	        NotificationChannel notificationChannel = new NotificationChannel("default", "プッシュ通知", NotificationManager.IMPORTANCE_HIGH);
	        notificationChannel.enableLights(true);
	        notificationChannel.setLightColor(Color.WHITE);
	        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
	        manager.createNotificationChannel(notificationChannel);
	    }
	}
}
