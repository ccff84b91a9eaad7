/*
 * Shows the news of the stored clinic ("clinicid") for the selected user ("select_userid") as one
 * text row per item. onCreate sets the title to the stored clinic name, routes the five bottom
 * buttons to clickBottomTab and shows the stored badge count, then initData opens a spinner and
 * starts the worker. run() fetches through DBA.getNews and posts to handler, which closes the
 * spinner on the main thread. It then either shows an error dialog or fills the list adapter.
 */
package jp.co.dratenix.r_skyknight.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dratenix.r_skyknight.R;
import jp.co.dratenix.r_skyknight.common.DBA;
import jp.co.dratenix.r_skyknight.common.ListActivityBase;
import jp.co.dratenix.r_skyknight.common.PreferencesAccess;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the clinic's news for the selected user, one row each (date and title). The server marks
 * the listed news read, so the card's next badge count drops.
 */
public class NewsListActivity extends ListActivityBase implements View.OnClickListener, Runnable {

	private Thread mThread;
	private JSONObject mJsonRet;
	private ProgressDialog mWaitDialog;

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

		// Shows the count saved in prefs; this screen does not re-read the badge from the server.
		setBadge( PreferencesAccess.readInt( getApplicationContext(), "badge" ) );
		initData();
	}

	@Override
	public void onClick(View view) {
		// Passing this class makes the news tab do nothing while this screen is shown.
		this.clickBottomTab(view, getClass());
	}

	/**
	 * お知らせデータを取得
	 */
	private void initData(){
		Resources rezs = this.getResources();
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(rezs.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.show();

		mThread = new Thread(this);
		mThread.start();
	}

	@Override
	public void run() {
		try {
			Thread.sleep(10);
			int clinicId = PreferencesAccess.readInt( getApplicationContext(), "clinicid" );
			int userId = PreferencesAccess.readInt( getApplicationContext(), "select_userid" );
			// Stays null when the request fails, which the handler reports as a connection error.
			mJsonRet = new DBA().getNews( clinicId, userId );
		} catch (InterruptedException e) {}
		// Sent even after an interruption so that the spinner is always dismissed.
		handler.sendEmptyMessage(0);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A screen left or recreated during the load has no window left for its dialogs.
			if (NewsListActivity.this.isDestroyed()) {
				return;
			}
			// mWaitDialog is assigned in initData before the thread starts, so it is set by the
			// time this message arrives.
			mWaitDialog.dismiss();
			mWaitDialog = null;

			// The dialog is prepared for every reply but shown only on the two error paths;
			// success shows just the list.
			AlertDialog.Builder builder = new AlertDialog.Builder( NewsListActivity.this );
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setCancelable(true);

			Resources rezs = NewsListActivity.this.getResources();
			try {
				if( mJsonRet == null ){
					builder.setTitle(rezs.getString(R.string.error));
					builder.setMessage(rezs.getString(R.string.err_connect));
					builder.create().show();
					return;
				}

				// Any "ret" other than "OK", including a missing one that throws, stops here
				// before the list is built.
				if( !"OK".equals(mJsonRet.getString("ret")) ){
					builder.setTitle(rezs.getString(R.string.err_getinfo_title));
					builder.setMessage(rezs.getString(R.string.err_getinfo));
					builder.create().show();
					return;
				}

				List<String> newsList = new ArrayList<String>();
				// A reply without "data" throws JSONException; it is caught, so the list stays
				// empty and no dialog is shown.
				JSONArray data = mJsonRet.getJSONArray("data");
				for(int i = 0;i < data.length();i ++){
					JSONObject tmpJson = data.getJSONObject(i);
					// Each row is the date, one space, then the title: date "D" and title "T" give
					// "D T".
					newsList.add( tmpJson.getString("date") + " " + tmpJson.getString("title") );
				}
				// Reuses the shop-list row layout, so each string goes into its shopName text
				// view.
				setListAdapter( new ArrayAdapter<String>(NewsListActivity.this, R.layout.shoplist_item, R.id.shopName, newsList) );

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
}
