/*
 * Loads every clinic on a worker thread and lists their names; a tap saves the chosen clinic to
 * prefs and moves on to the card screen. initData shows a spinner and starts run(), which fetches
 * with DBA.getAllClinic and posts to handler. The handler fills two parallel lists from the reply.
 * onListItemClick depends on row i of the list being entry i of both of those lists.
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
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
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
 * Lists all clinics. A tap stores the clinic as clinicid and clinicname and opens the card.
 */
public class SelectClinicActivity extends ListActivityBase implements Runnable {

	private Thread mThread;
	private JSONObject mJsonRet;
	private ProgressDialog mWaitDialog;
	/**
	 * Parallel to mClinicNames: index i of both lists holds the id and name of list row i.
	 */
	private List<Integer> mClinicIds = new ArrayList<Integer>();
	private List<String> mClinicNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_select_clinic);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		((TextView)this.findViewById(R.id.title)).setText(R.string.select_clinic);

		initData();
	}

	/**
	 * クリニック一覧を取得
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
			mJsonRet = new DBA().getAllClinic();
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
			if (SelectClinicActivity.this.isDestroyed()) {
				return;
			}
			mWaitDialog.dismiss();
			mWaitDialog = null;

			AlertDialog.Builder builder = new AlertDialog.Builder( SelectClinicActivity.this );
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setCancelable(true);

			Resources rezs = SelectClinicActivity.this.getResources();
			try {
				if( mJsonRet == null ){
					builder.setTitle(rezs.getString(R.string.error));
					builder.setMessage(rezs.getString(R.string.err_connect));
					builder.create().show();
					return;
				}

				if( !"OK".equals(mJsonRet.getString("ret")) ){
					builder.setTitle(rezs.getString(R.string.err_getinfo_title));
					builder.setMessage(rezs.getString(R.string.err_getinfo));
					builder.create().show();
					return;
				}

				// Both lists are cleared together so that the indexes stay aligned when they are
				// refilled.
				mClinicIds.clear();
				mClinicNames.clear();
				JSONArray list = mJsonRet.getJSONArray("clinicList");
				for(int i = 0;i < list.length();i ++){
					JSONObject tmpJson = list.getJSONObject(i);
					// The id and name of each entry are appended in the same step, so the two
					// lists grow in step with the rows.
					mClinicIds.add( tmpJson.getInt("clinic_id") );
					mClinicNames.add( tmpJson.getString("clinic_name") );
				}
				// The adapter shows mClinicNames, so row positions are the indexes that
				// onListItemClick uses.
				setListAdapter( new ArrayAdapter<String>(SelectClinicActivity.this, R.layout.shoplist_item, R.id.shopName, mClinicNames) );

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The position indexes mClinicIds as well, which works only because both lists were built
		// in row order.
		PreferencesAccess.writeInt( getApplicationContext(), "clinicid", mClinicIds.get(position) );
		PreferencesAccess.writeStr( getApplicationContext(), "clinicname", mClinicNames.get(position) );
		Intent intent = new Intent(getApplicationContext(), BarcodeActivity.class);
		startActivity(intent);
		// Finishing removes the selection screen, so Back from the card does not come back to it.
		finish();
	}
}
