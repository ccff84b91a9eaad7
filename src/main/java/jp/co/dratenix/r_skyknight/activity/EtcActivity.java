/*
 * Shows a server-defined list of extra menu items and acts on taps according to each item's type.
 * onCreate wires the bottom tabs and shows the saved badge. initData() then shows a spinner and
 * starts a thread whose run() fetches the menu for the saved clinic. The handler dismisses the
 * spinner and either shows an error dialog or turns the data array into MenuData rows for a
 * MenuAdapter. onListItemClick switches on a row's type: 1 opens its param as a URI, 2 and 3 open
 * other screens, and 99 asks for confirmation before logging out.
 */
package jp.co.dratenix.r_skyknight.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dratenix.r_skyknight.R;
import jp.co.dratenix.r_skyknight.common.DBA;
import jp.co.dratenix.r_skyknight.common.ListActivityBase;
import jp.co.dratenix.r_skyknight.common.PreferencesAccess;
import jp.co.dratenix.r_skyknight.data.MenuData;
import jp.co.dratenix.r_skyknight.list.MenuAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EtcActivity extends ListActivityBase implements View.OnClickListener, Runnable {
	MenuAdapter adapter;
	/**
	 * Rebuilt from each successful reply; the adapter is created over this list.
	 */
	List<MenuData> mMenuList;
	private Thread mThread;
	int mUserid;
	/**
	 * Written on the worker thread and read by the handler; null is shown as a connection error.
	 */
	private JSONObject mJsonRet;
	private ProgressDialog mWaitDialog;
	int mClinicId;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_etclist);
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        ((TextView)this.findViewById(R.id.title)).setText( PreferencesAccess.readStr( getApplicationContext(), "clinicname" ) );
		
		((ImageButton)this.findViewById(R.id.bottom_btn1)).setOnClickListener(this);
		((ImageButton)this.findViewById(R.id.bottom_btn2)).setOnClickListener(this);
		((ImageButton)this.findViewById(R.id.bottom_btn3)).setOnClickListener(this);
		((ImageButton)this.findViewById(R.id.bottom_btn4)).setOnClickListener(this);
		((ImageButton)this.findViewById(R.id.bottom_btn5)).setOnClickListener(this);

		// Shows the last badge count saved in preferences rather than fetching it here.
		setBadge( PreferencesAccess.readInt( getApplicationContext(), "badge" ) );
		initData();

		
    }
	
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
	
	public void init(){
		
        ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
 
        mAdapter.add("ホームページ");
        mAdapter.add("院長ブログ");
        mAdapter.add("スタッフブログ");
        mAdapter.add("フェイスブック");
        mAdapter.add("メール・パスワード変更");
        mAdapter.add("クリニック変更");
        mAdapter.add("ログアウト");
	}

	@Override
	public void onClick(View view) {
		// Only the bottom tabs are wired on this screen.
		this.clickBottomTab(view, getClass());
	}
	
	/**
	 * その他メニューデータを取得
	 */
	private void initData(){
		Resources rezs = this.getResources();
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(rezs.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Every key is left to the dialog's default handling, and run() checks no cancel
				// flag, so the fetch goes ahead even if the spinner is closed.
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
			Thread.sleep(10);
			DBA db = new DBA();
			// The clinic id is read at fetch time on the worker thread, so it reflects the
			// preference as it stands when the load runs.
			mClinicId = PreferencesAccess.readInt( getApplicationContext(), "clinicid" );
			mJsonRet = db.getEtcMenu( mClinicId );
		} catch (InterruptedException e) {}
		handler.sendEmptyMessage(0);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A screen left or recreated during the load has no window left for its dialogs.
			if (EtcActivity.this.isDestroyed()) {
				return;
			}
			// The spinner is dismissed before any outcome is shown.
			mWaitDialog.dismiss();
			mWaitDialog = null;
			
			AlertDialog.Builder builder = new AlertDialog.Builder( EtcActivity.this );
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
						
				}
			});
			builder.setCancelable(true);
			
			Resources rezs = EtcActivity.this.getResources();
			try {
				// A null reply is shown as a connection error, and a reply whose ret is not OK
				// gets the get-info error instead.
				if( mJsonRet == null ){
					builder.setTitle(rezs.getString(R.string.error));
					builder.setMessage(rezs.getString(R.string.err_connect));
					builder.create().show();
					
					return;
				}
				
				if( !"OK".equals(mJsonRet.getString("ret")) ){
					// 異常終了
					builder.setTitle(rezs.getString(R.string.err_getinfo_title));
					builder.setMessage(rezs.getString(R.string.err_getinfo));
					builder.create().show();
					
					return;
				}
				
				mMenuList = new ArrayList<MenuData>();
				
				// 正常終了
				JSONArray data = mJsonRet.getJSONArray("data");
				// Each entry needs all five keys; a missing one throws a JSONException, which is
				// caught below, and then no adapter is set for this load.
				for(int i = 0;i < data.length();i ++){
					JSONObject tmpJson = data.getJSONObject(i);
					MenuData mdata = new MenuData();
					mdata.setClinic_id( tmpJson.getInt("clinic_id") );
					mdata.setIdx( tmpJson.getInt("idx") );
					mdata.setParam( tmpJson.getString("param") );
					mdata.setTitle( tmpJson.getString("title") );
					mdata.setType( tmpJson.getInt("type") );
					
					mMenuList.add(mdata);
				}
				
				// Rows use the shop-list item layout and the application context.
				adapter = new MenuAdapter(getApplicationContext(), R.layout.shoplist_item, mMenuList);
				setListAdapter(adapter);
				adapter.notifyDataSetChanged();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	};
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder( this );
    	
    	Resources rezs = this.getResources();
    	
    	// The row's MenuData comes from the list view's adapter, so position follows mMenuList
    	// order.
    	MenuData mData = (MenuData)l.getItemAtPosition(position);
		int type = mData.getType();
		
		// Types other than 1, 2, 3 and 99 fall through with no action.
		switch( type ){
			case 1 : //URLを開く処理
				// If no installed app can open this URI, startActivity throws
				// ActivityNotFoundException.
				Uri jumpUri = Uri.parse( mData.getParam() ); 
		        Intent i = new Intent(Intent.ACTION_VIEW, jumpUri);
		        startActivity(i);
		        break;
			case 2 : //マイページ(ユーザー情報変更画面)
		        Intent pageIntent = new Intent(getApplicationContext(),MyEditActivity.class);		        
		        startActivity(pageIntent);
				break;
			case 3 : //クリニックを変更
				Intent it = new Intent(getApplicationContext(), SelectClinicActivity.class);
				startActivity(it);
				break;
				
			case 99 : //ログアウト
				builder.setTitle(rezs.getString(R.string.kakunin));
				builder.setMessage(rezs.getString(R.string.msg_logout));
				builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Logging out writes status 0 to preferences, opens the main screen and
						// finishes this one.
						PreferencesAccess.writeInt( getApplicationContext(), "status", 0 );
				        Intent it = new Intent(getApplicationContext(),MainActivity.class);
				        startActivity(it);
				        EtcActivity.this.finish();
					}
				});		
				
				builder.setNeutralButton("いいえ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				
				// Cancelling the dialog or pressing "いいえ" leaves the session unchanged.
				builder.setCancelable(true);
				builder.create().show();
				break;
		}
    }
	
	
}
