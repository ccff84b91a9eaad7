/*
 * Shows a member screen for the selected family member. A background thread fetches the next
 * reservation and the unread badge count. A main-thread handler then fills the views from the two
 * JSON replies and draws a CODE128 barcode of the member's id. init() reads the selected id from
 * preferences, shows a spinner and starts the thread, and run() stores both replies in fields that
 * the handler reads when its empty message arrives. Choosing a member in the change dialog writes
 * that id and calls init() again. If either reply is missing or not "OK", setErrorLayout() falls
 * back to the medical number and name saved by the last successful load.
 */
package jp.co.dratenix.r_skyknight.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.util.ArrayList;

import jp.co.dratenix.r_skyknight.R;
import jp.co.dratenix.r_skyknight.common.ActivityBase;
import jp.co.dratenix.r_skyknight.common.DBA;
import jp.co.dratenix.r_skyknight.common.PreferencesAccess;
import jp.co.dratenix.r_skyknight.data.FamilyData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeActivity extends ActivityBase implements View.OnClickListener, Runnable{
	
	/**
	 * Worker that runs run(); a new one is created and started on every init() call.
	 */
	private Thread mThread;
	int mUserId;
	int mClinicId;
	/**
	 * Reply of getNextReserve, written on the worker thread and read by the handler; null is
	 * treated as a connection failure, together with mJsonRet2 from getBadge.
	 */
	private JSONObject mJsonRet = null;
	private JSONObject mJsonRet2 = null;
	private ProgressDialog mWaitDialog = null;
	/**
	 * Set when Search or Back is pressed on the spinner; if it is already set when run() starts,
	 * both server calls are skipped and the flag is cleared.
	 */
	private boolean mCancelFlg = false;
	/**
	 * Filled from the family array of the last successful reply, in order, so a row index in the
	 * change-family dialog maps straight to a member here.
	 */
	private ArrayList<FamilyData> mFamilyDataList = new ArrayList<FamilyData> ();
	
	/**
	 * Id whose data is requested and encoded; it is re-read from the select_userid preference at
	 * the start of each load.
	 */
	int mSelectUserId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clinic id is read once here, while the selected user id is re-read on every load.
		mClinicId = PreferencesAccess.readInt( getApplicationContext(), "clinicid" );
		mUserId = PreferencesAccess.readInt( getApplicationContext(), "userid" );
		// requestWindowFeature must come before setContentView and setFeatureInt after it, or the
		// custom title layout is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_barcode);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		
		((TextView)this.findViewById(R.id.title)).setText( PreferencesAccess.readStr( getApplicationContext(), "clinicname" ) );
		
		((Button)this.findViewById(R.id.tab_barcode)).setOnClickListener(this);
		((Button)this.findViewById(R.id.tab_point)).setOnClickListener(this);
		((Button)this.findViewById(R.id.tab_schedule)).setOnClickListener(this);		
		
		((ImageButton)this.findViewById(R.id.bottom_btn1)).setOnClickListener(this);
		((ImageButton)this.findViewById(R.id.bottom_btn2)).setOnClickListener(this);
		((ImageButton)this.findViewById(R.id.bottom_btn3)).setOnClickListener(this);
		((ImageButton)this.findViewById(R.id.bottom_btn4)).setOnClickListener(this);
		((ImageButton)this.findViewById(R.id.bottom_btn5)).setOnClickListener(this);
		
		((Button)this.findViewById(R.id.reserveListBtn)).setOnClickListener(this);
		((Button)this.findViewById(R.id.changeFamilyBtn)).setOnClickListener(this);
		
		// Starts the first load straight away, so the spinner shows as the screen opens.
		init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	public void onClick(View view){
		// The inherited tab handlers see every click first; the id checks below act only on this
		// screen's own two buttons.
		clickTopTab(view, getClass());
		clickBottomTab(view, getClass());		
		if(view.getId() == R.id.reserveListBtn){
			Intent i = new Intent(this, ReserveListActivity.class);
			startActivity(i);
		}else if(view.getId() == R.id.changeFamilyBtn){
			// Before any successful load the list is empty, so the dialog opens with no rows.
			String[] items = new String[mFamilyDataList.size()];
			for(int i = 0;i < mFamilyDataList.size();i ++){
				items[i] = mFamilyDataList.get(i).getName();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("家族変更");
	        builder.setItems(items, new android.content.DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped row index; items was built from mFamilyDataList in the
					// same order, so the index picks the matching member.
					int user_id = mFamilyDataList.get(which).getUser_id();
					PreferencesAccess.writeInt( getApplicationContext(), "select_userid", user_id );
					// The reload reads the id just written, so the texts and barcode switch to
					// that member.
					init();
				}
			});
	        builder.create().show();

		}

	}
	
	
	private void init(){
		mSelectUserId = PreferencesAccess.readInt( getApplicationContext(), "select_userid" );
		Resources rezs = this.getResources();
		// A new spinner is built on each load and replaces the reference to any earlier one.
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(rezs.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning false leaves Back to the dialog's default handling, so the spinner
				// still closes; the flag only records that the user asked to stop.
				if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
					mCancelFlg = true;
					return false;
				}
				return false;
			}
		});
		mWaitDialog.show();
		
		// A Back pressed during an earlier load must not skip this one.
		mCancelFlg = false;
		// The server calls run off the main thread, and their results come back through handler.
		mThread = new Thread(this);
		mThread.start();
		
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A screen left or recreated during the load has no window left for its dialogs.
			if (BarcodeActivity.this.isDestroyed()) {
				return;
			}
			if (null != mWaitDialog) {
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(BarcodeActivity.this);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setCancelable(true);
			
			Resources rezs = BarcodeActivity.this.getResources();

			try {
				// A missing reply gets both the fallback layout and a connection-error dialog.
				if( mJsonRet == null || mJsonRet2 == null ){
					setErrorLayout();
					builder.setTitle(rezs.getString(R.string.error));
					builder.setMessage(rezs.getString(R.string.err_connect));
					builder.create().show();
					
					return;
				}
				
				// Both replies must report ret OK; otherwise only the fallback layout is shown,
				// with no dialog.
				if( "OK".equals(mJsonRet.getString("ret")) && "OK".equals(mJsonRet2.getString("ret"))){
					// 正常終了
					
					JSONObject data = mJsonRet.getJSONObject("data");
					
					// The family list is rebuilt on each successful load.
					mFamilyDataList.clear();
					JSONArray family = mJsonRet.getJSONArray("family");
					for(int i = 0;i < family.length();i ++){
						JSONObject member = family.getJSONObject(i);
						FamilyData fdata = new FamilyData();
						fdata.setName( member.getString("name") );
						fdata.setUser_id( member.getInt("user_id") );
						mFamilyDataList.add(fdata);
					}
					
					// The badge arrives as a string and is parsed. It is saved to preferences so
					// that other screens can show it without a fetch.
					int badge = Integer.valueOf( mJsonRet2.getString("badge") );
					PreferencesAccess.writeInt(getApplicationContext(), "badge", badge);
					setBadge( badge );
					
					String userName 	= data.getString("user_name");
					String medicalNo 	= data.getString("medical_no");
					String reserveDate 	= data.getString("reserve_date");
					String reserveTime 	= data.getString("reserve_time");
					String reserveShopName 	= data.getString("shop_name");
					
					TextView tReserveDate = (TextView)BarcodeActivity.this.findViewById(R.id.reserveDate);
					TextView tShopName = (TextView)BarcodeActivity.this.findViewById(R.id.reserveShopName);
					TextView tReserveTime = (TextView)BarcodeActivity.this.findViewById(R.id.reserveTime);
					TextView tUserID = (TextView)BarcodeActivity.this.findViewById(R.id.userid);
					TextView tMedicalNo = (TextView)BarcodeActivity.this.findViewById(R.id.medicalNo);
					TextView tUserName = (TextView)BarcodeActivity.this.findViewById(R.id.userName);
					Button reserveListBtn = (Button)BarcodeActivity.this.findViewById(R.id.reserveListBtn);
					
							
					// An empty medical number is saved as empty, so a later fallback shows the
					// no-setting text rather than an older number.
					if( medicalNo != null && !"".equals( medicalNo ) ){
						PreferencesAccess.writeStr(getApplicationContext(), "medicalno", medicalNo);
						tMedicalNo.setText( rezs.getString(R.string.medical_no)+medicalNo );						
					}else{
						PreferencesAccess.writeStr(getApplicationContext(), "medicalno", "");
						tMedicalNo.setText( "" );						
					}
					// An empty name leaves the previously saved name in preferences untouched.
					if( userName != null && !"".equals( userName ) ){
						tUserName.setText( userName+" "+rezs.getString(R.string.sama) );
						PreferencesAccess.writeStr(getApplicationContext(), "username", userName);
					}else{
						tUserName.setText( "" );						
					}
					
					if( mSelectUserId == 0){
						mSelectUserId = 0;
					}
					// Zero-padded to ten digits: id 123 shows as 0000000123, while the barcode
					// below encodes the unpadded "123".
					tUserID.setText(String.format("%1$010d", mSelectUserId));
					
					// An earlier failed load may have hidden the reservation block.
					((LinearLayout)BarcodeActivity.this.findViewById(R.id.reserveLayout)).setVisibility(View.VISIBLE);
					// An empty date means there is no upcoming reservation. The no-reservation
					// text goes in the time field, and the list button is hidden but keeps its
					// space.
					if( reserveDate != null && !"".equals( reserveDate ) ){
						tShopName.setText( reserveShopName );
						tReserveDate.setText( reserveDate );
						tReserveTime.setText( reserveTime );
						reserveListBtn.setVisibility(Button.VISIBLE);
					}else{
						tShopName.setText( "" );
						tReserveDate.setText( "" );
						tReserveTime.setText( rezs.getString(R.string.no_reaserve) );
						reserveListBtn.setVisibility(Button.INVISIBLE);
					}
					
					makeBarcode( String.valueOf(mSelectUserId) );
					
				} else {
					setErrorLayout();
				}		
			} catch (JSONException e) {
				// A reply missing an expected key ends here, and views set before the failing key
				// stay updated.
				e.printStackTrace();
			}
		}
	};
	/**
	 * Runs on the worker thread. It posts one empty message after the calls, or after skipping
	 * them, so that the handler dismisses the spinner.
	 */
	public void run() {
		try {
			if( !mCancelFlg){
				
				Thread.sleep(10);
				DBA db = new DBA();
				// When the calls are skipped, both fields keep the replies of the previous load,
				// and the handler shows those.
				mJsonRet = db.getNextReserve(mClinicId, mSelectUserId);
				mJsonRet2 = db.getBadge(mClinicId, mSelectUserId );
				
			}else{
				mCancelFlg = false;
			}
			
		} catch (InterruptedException e) {}
		
		handler.sendEmptyMessage(0);
			
	}
	
	/**
	 * バーコード(CODE128)を生成する
	 * @param value
	 */
	private void makeBarcode(String value){
		BarcodeFormat barcodeFormat = BarcodeFormat .CODE_128;
		Code128Writer dCode128Writer = new Code128Writer();
		
		// The size comes from the display: 90% of its width, and 30% of its height capped at 200.
		// A 1080x1920 screen gives 972x200, because 576 is capped.
		Display disp = getWindowManager().getDefaultDisplay();
		int height = disp.getHeight(); 
		int width  = disp.getWidth();
		
		int ih = (int)(height * 0.3);
		int iw = (int)(width * 0.9);

		
		if(200 < ih){
			ih = 200;
		}
		
		try {
	        // The writer may return a matrix wider than requested when the code needs more
	        // modules, so the bitmap takes the matrix's own size.
	        BitMatrix matrix = dCode128Writer .encode(value,barcodeFormat, iw, ih);
	        int imgWidth = matrix.getWidth();
	        int imgHeight = matrix.getHeight();
	        int[] pixels = new int[imgWidth * imgHeight];
	        for (int y = 0; y < imgHeight; y++) {
	            int offset = y * imgWidth;
	            for (int x = 0; x < imgWidth; x++) {
	                // Each set module becomes a black pixel and each unset one white, stored row
	                // by row at index y*width+x.
	                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
	            }
	        }
	        Bitmap barcode = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
	        barcode.setPixels(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);
	         
	        ImageView barcodeImg = (ImageView)findViewById(R.id.barcodeImg);
	        barcodeImg.setImageBitmap(barcode);
		} catch (WriterException e1) {
			// If the value cannot be encoded, the image view keeps its previous bitmap.
			e1.printStackTrace();
        }

    }
	
	protected void onDestroy() {
		super.onDestroy();
		if( mJsonRet != null ){
			mJsonRet = null;
		}
		
		// The thread reference is dropped only if the worker has already finished.
		if( mThread != null ){
			if( !mThread.isAlive() ){
				mThread = null;
			}
		}
	}
	
	/**
	 * Fallback after a failed or rejected load. It hides the reservation block and fills the
	 * identity fields from values saved by earlier successful loads. It still draws the barcode
	 * for the selected id.
	 */
	private void setErrorLayout(){
		LinearLayout reserveLayout = (LinearLayout)BarcodeActivity.this.findViewById(R.id.reserveLayout);
		reserveLayout.setVisibility(View.INVISIBLE);
		
		Resources rezs = BarcodeActivity.this.getResources();
		
		String medicalNo =  PreferencesAccess.readStr(getApplicationContext(), "medicalno");
		String userName = PreferencesAccess.readStr(getApplicationContext(), "username");
		
		TextView tUserID = (TextView)BarcodeActivity.this.findViewById(R.id.userid);
		TextView tMedicalNo = (TextView)BarcodeActivity.this.findViewById(R.id.medicalNo);
		TextView tUserName = (TextView)BarcodeActivity.this.findViewById(R.id.userName);

		// 医療番号設定
		if( medicalNo == null  || "".equals(medicalNo) ){
			// With no saved number, the label is followed by the no-setting text.
			medicalNo = rezs.getString(R.string.no_setting);
		}
		tMedicalNo.setText(rezs.getString(R.string.medical_no) + medicalNo );
		
		// 氏名設定
		if( userName != null && !"".equals( userName ) ){
			tUserName.setText( userName + " " + rezs.getString(R.string.sama) );
		}else{
			tUserName.setText( rezs.getString(R.string.user_no_setting));
		}
		
		
		if(mSelectUserId == 0){
			mUserId = 0;
		}
		
		// Same ten-digit padding as a successful load, so the id field looks the same in both
		// paths.
		tUserID.setText(String.format("%1$010d", mSelectUserId));

		makeBarcode( String.valueOf(mSelectUserId) );
		return;
	}
}
