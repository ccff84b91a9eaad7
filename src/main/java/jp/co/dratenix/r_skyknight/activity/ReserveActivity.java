/*
 * Shows the clinic's reservation site inside an embedded WebView, logged in as the stored user.
 * getReserveURL shows a spinner and starts a worker thread; run reads the clinic id and fetches
 * clinic data, then posts one message. The handler, on the main thread, either reports a
 * connection error or builds the login URL from reserve_url and calls startWebView. That method
 * signs the user and clinic ids with Util.makeSignature and posts them, and its WebView client
 * shows and hides the same spinner around each page load. Back always leaves for the news list.
 */
package jp.co.dratenix.r_skyknight.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.TreeMap;

import jp.co.dratenix.r_skyknight.R;
import jp.co.dratenix.r_skyknight.common.ActivityBase;
import jp.co.dratenix.r_skyknight.common.DBA;
import jp.co.dratenix.r_skyknight.common.PreferencesAccess;
import jp.co.dratenix.r_skyknight.common.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ReserveActivity extends ActivityBase implements View.OnClickListener,Runnable {

	/**
	 * Clinic data written by the worker thread and read by the handler after the posted message.
	 */
	private JSONObject mJsonRet;
	private Thread mThread;
	private ProgressDialog mWaitDialog;
	/**
	 * Set by Back or Search on the spinner; run then skips the fetch, resets the flag and still
	 * posts the message, so the handler sees a null result.
	 */
	private boolean mCancelFlg = false;

    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
        // The dialog is only dismissed here, not cleared, because the WebView client shows
        // and dismisses it again on every page load.
        public void handleMessage(Message msg) {
			// A screen left or recreated during the load has no window left for its dialogs.
			if (ReserveActivity.this.isDestroyed()) {
				return;
			}

			mWaitDialog.dismiss();

        	AlertDialog.Builder alert;

			alert = new AlertDialog.Builder(ReserveActivity.this);

            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert.setCancelable(true);

            Resources r = getResources();
            try{
	            // Only a null result raises the alert; a "ret" other than "OK" leaves the WebView
	            // empty with no message.
	            if (mJsonRet == null) {
	                // JSONが取れてない場合は接続エラー
	                alert.setTitle(r.getString(R.string.error));
	                alert.setMessage(r.getString(R.string.err_connect));
	                alert.create().show();
	    		}else if("OK".equals(mJsonRet.getString("ret"))){

	    			// 医療機関情報
	    			JSONObject dataObj = mJsonRet.getJSONObject("data");


	    			// The path is appended directly, so a reserve_url of base gives
	    			// base/reserve/mobile_login_proc, and a base ending in a slash gives a doubled
	    			// slash.
	    			String url = dataObj.getString("reserve_url") + "/reserve/mobile_login_proc";

	    			startWebView(url);
	    		}

            }catch(JSONException e){
            	e.printStackTrace();
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_reserve);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		TextView title = (TextView)findViewById(R.id.title);
		title.setText(PreferencesAccess.readStr(getApplicationContext(), "clinicname"));

		((ImageButton)findViewById(R.id.bottom_btn1)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn2)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn3)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn5)).setOnClickListener(this);

		int badge = PreferencesAccess.readInt(getApplicationContext(), "badge");
		setBadge(badge);

		getReserveURL();
	}

	@Override
	public void onClick(View v) {
		clickBottomTab(v, this.getClass());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	        // Back never steps through the WebView's page history; it starts the news list and
	        // finishes this screen.
	        case KeyEvent.KEYCODE_BACK:
	        	Intent intent = new Intent(getApplicationContext(),NewsListActivity.class);
				startActivity(intent);
				finish();
		        return false;
	        default:
	            return super.onKeyDown(keyCode, event);
	    }
	}

	public void run() {

		try {
			if (!mCancelFlg) {
				Thread.sleep(10);
				// The clinic id is read on the worker thread, at request time, rather than in
				// onCreate.
				int clinicId = PreferencesAccess.readInt(getApplicationContext(), "clinicid");
				mJsonRet = new DBA().getClinic(clinicId);
			}else{
				// Cancelの場合はキャンセルフラグを元に戻すだけ
				mCancelFlg = false;
			}

		} catch (Exception e) {
		}
		// 処理終了を通知
		handler.sendEmptyMessage(0);

	}

	void getReserveURL() {
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(getResources().getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (KeyEvent.KEYCODE_SEARCH == keyCode
						|| KeyEvent.KEYCODE_BACK == keyCode) {
					mCancelFlg = true;
				}
				return false;
			}
		});

		mWaitDialog.show();
		mThread = new Thread(this);
		mThread.start();
	}

	@SuppressWarnings("deprecation")
	void startWebView(String url){

		// TreeMap keeps keys sorted, so the map handed to makeSignature iterates clinic_id before
		// user_id whatever the insertion order.
		TreeMap<String,String> hash = new TreeMap<String,String>();

		// Uses the "userid" preference, while the list screens use "select_userid".
		int userId = PreferencesAccess.readInt(getApplicationContext(), "userid");
		int clinicId = PreferencesAccess.readInt(getApplicationContext(), "clinicid");
		hash.put("user_id",String.valueOf(userId));
		hash.put("clinic_id",String.valueOf(clinicId));

		String param = Util.makeSignature(hash);

		WebView wv = (WebView)findViewById(R.id.webView);

		// The form body repeats the same two ids that were signed and adds the signature as a
		// third field.
		String postData = "user_id="+userId+"&clinic_id="+clinicId+"&signature="+param;

		WebSettings wSettings = wv.getSettings();
	    wSettings.setJavaScriptEnabled(true);
	    wv.setWebViewClient(new WebViewClient(){
	    	 @Override
	         public boolean shouldOverrideUrlLoading(WebView view, String url) {
	             // mailto and tel links open in external apps via ACTION_VIEW, and returning true
	             // stops the WebView from loading them; every other URL stays in the WebView.
	             if (url.startsWith("mailto:") || url.startsWith("tel:")) {
	                 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	                 startActivity(intent);
	                 return true;
	             }
	             return false;
	         }
	    	 @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	            super.onPageStarted(view, url, favicon);

	    		 // Reuses the dialog built in getReserveURL, so every page load shows the same
	    		 // spinner the initial fetch used.
	    		 mWaitDialog.show();

	        }

	        @Override
	        public void onPageFinished(WebView view, String url) {
	            super.onPageFinished(view, url);

	            mWaitDialog.dismiss();
	        }

	    	 } );
	    // Passing true also removes disk-cached files, so the posted login starts without pages
	    // cached from earlier sessions.
	    wv.clearCache(true);
	    // postUrl sends the body as a form POST; getBytes uses the platform default charset.
	    wv.postUrl(url, postData.getBytes());
	}
}
