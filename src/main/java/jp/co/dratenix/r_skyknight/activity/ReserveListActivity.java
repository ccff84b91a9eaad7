/*
 * Lists the selected user's upcoming reservations. onCreate fills the title and header from stored
 * preferences and wires the tab buttons, then initData shows a spinner and starts a worker thread.
 * run requests the future reservations for the clinic and user ids on that thread and posts one
 * empty message. The handler, on the main thread, dismisses the spinner and either shows a
 * connection error or maps each entry in data to a ReserveData row, which it hands with both ids
 * to ReserveAdapter. mJsonRet and mCancelFlg carry state between the two threads.
 */
package jp.co.dratenix.r_skyknight.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dratenix.r_skyknight.R;
import jp.co.dratenix.r_skyknight.common.DBA;
import jp.co.dratenix.r_skyknight.common.ListActivityBase;
import jp.co.dratenix.r_skyknight.common.PreferencesAccess;
import jp.co.dratenix.r_skyknight.data.ReserveData;
import jp.co.dratenix.r_skyknight.list.ReserveAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReserveListActivity extends ListActivityBase implements View.OnClickListener,Runnable {

	/**
	 * One row per entry in data, in the order received; null until a successful load.
	 */
	List<ReserveData> mReserveList;
	ReserveAdapter adapter;

	TextView mPointSumText;

	/**
	 * Read from the "select_userid" preference; both ids go into the request and to the adapter.
	 */
	int mUserid;
	int mClinicId;

	// スレッド関連
	private JSONObject mJsonRet;
	private Thread mThread;
	private ProgressDialog mWaitDialog;
	/**
	 * Set when Back or Search is pressed on the spinner; run then skips the request and resets the
	 * flag, and still posts the message, so a first load shows the connection error.
	 */
	private boolean mCancelFlg = false;

	// ハンドラ生成
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// A screen left or recreated during the load has no window left for its dialogs.
			if (ReserveListActivity.this.isDestroyed()) {
				return;
			}

			mWaitDialog.dismiss();
			// Each load creates a new dialog in initData, so clearing the reference pairs one
			// dismiss with one show.
			mWaitDialog = null;

			AlertDialog.Builder alert;

			alert = new AlertDialog.Builder(ReserveListActivity.this);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert.setCancelable(true);

            Resources r = getResources();
            try{
	            // Only a null result raises the alert; a "ret" other than "OK" leaves the list
	            // unchanged with no message.
	            if (mJsonRet == null) {
	                // JSONが取れてない場合は接続エラー
	                alert.setTitle(r.getString(R.string.error));
	                alert.setMessage(r.getString(R.string.err_connect));
	                alert.create().show();
	    		}else if("OK".equals(mJsonRet.getString("ret"))){



	    			// A missing key in any entry throws JSONException, caught below, so a partly
	    			// built list is never handed to the adapter.
	    			mReserveList = new ArrayList<ReserveData>();

	    			JSONArray dataArray = mJsonRet.getJSONArray("data");
	    			for(int i = 0; i < dataArray.length(); i++){
	    				JSONObject obj = dataArray.getJSONObject(i);

	    				ReserveData reserveData = new ReserveData();
	    				reserveData.setReserveId(obj.getInt("r_id"));
	    				reserveData.setReserveDate(obj.getString("date"));
	    				reserveData.setReserveTime(obj.getString("start_time"));
	    				reserveData.setTreatment(obj.getString("s_name"));
	    				// Only is_cancel equal to 1 marks a reservation cancelled; 0, 2 or any
	    				// other number counts as active.
	    				if(1 == obj.getInt("is_cancel")){
	    					reserveData.setCancelFlg(true);
	    				}else{
	    					reserveData.setCancelFlg(false);
	    				}
	    				mReserveList.add(reserveData);
	    			}

	    			// Unlike the points screen this adapter gets the activity itself as its
	    			// context, plus both ids alongside the rows.
	    			adapter = new ReserveAdapter(ReserveListActivity.this,
	    					R.layout.reservelist_item, mReserveList,mUserid,mClinicId);
	    			setListAdapter(adapter);
	    			adapter.notifyDataSetChanged();
	    		}

            }catch(JSONException e){
            	e.printStackTrace();
            }

		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Resources r = getResources();
		Context c = getApplicationContext();
		// requestWindowFeature must come before setContentView, and setFeatureInt after it, or the
		// custom title bar layout is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_reserve_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		TextView title = (TextView)findViewById(R.id.title);
		title.setText(PreferencesAccess.readStr(c, "clinicname"));

		mUserid = PreferencesAccess.readInt(getApplicationContext(), "select_userid");
		mClinicId = PreferencesAccess.readInt(c, "clinicid");

		mPointSumText = (TextView)findViewById(R.id.pointSum);

		// ヘッダ
		TextView medical = (TextView)findViewById(R.id.medicalNo);
		TextView name = (TextView)findViewById(R.id.userName);

		String medicalStr = PreferencesAccess.readStr(c, "medicalno");
		String nameStr = PreferencesAccess.readStr(c, "username");
		// A missing or empty medical number blanks the field instead of showing the label alone.
		if(medicalStr == null || "".equals(medicalStr)){
			medical.setText("");
		}else{
			medical.setText(r.getString(R.string.medical_no)+medicalStr);
		}
		if(nameStr == null || "".equals(nameStr)){
			name.setText("");
		}else{
			name.setText(nameStr +" "+r.getString(R.string.sama));
		}

		//**********************
		// ボタン
		//**********************
		((Button)findViewById(R.id.tab_barcode)).setOnClickListener(this);
		((Button)findViewById(R.id.tab_point)).setOnClickListener(this);
		((Button)findViewById(R.id.tab_schedule)).setOnClickListener(this);

		((ImageButton)findViewById(R.id.bottom_btn1)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn2)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn3)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn4)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn5)).setOnClickListener(this);

		int badge = PreferencesAccess.readInt(this, "badge");
		setBadge(badge);

		// Started last, so the list view exists when the handler sets its adapter.
		initData();
	}

	private void initData(){

		Resources r = getResources();
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(r.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning false lets the dialog's own key handling still run after the flag is
				// set.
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

	@Override
	public void run() {
		try {
			if (!mCancelFlg) {
				Thread.sleep(10);
				// Blocking request on the worker thread; whatever it returns, including null, is
				// read by the handler after the message below.
				mJsonRet = new DBA().getFutureReserve(mClinicId,mUserid);
			}else{
				// Cancelの場合はキャンセルフラグを元に戻すだけ
				mCancelFlg = false;
			}

		} catch (InterruptedException e) {
		}
		// 処理終了を通知
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onClick(View v) {
		// Every click goes to both base-class helpers along with this class; which ids each reacts
		// to is decided there.
		clickTopTab(v, this.getClass());
		clickBottomTab(v, this.getClass());

		if(v.getId() == 1){
			Intent intent = new Intent(this,BarcodeActivity.class);
			startActivity(intent);
		}
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mJsonRet != null){
        	mJsonRet = null;
        }

        if (mThread != null) {
            // The thread reference is dropped only if the worker has already finished.
            if (!mThread.isAlive()) {
                mThread = null;
            }
        }
        if (mReserveList != null){
        	mReserveList.clear();
        	mReserveList = null;
        }
    }

}
