/*
 * Sign-up screen with two choices: one button opens a mail app with a prefilled subject and body
 * addressed to a fixed recipient and then closes this screen, the other opens a web page in the
 * browser and leaves this screen open.
 */
package jp.co.dratenix.r_skyknight.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import jp.co.dratenix.r_skyknight.R;
import jp.co.dratenix.r_skyknight.common.ActivityBase;

public class RegistActivity extends ActivityBase implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.activity_regist);


		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		TextView title = (TextView)findViewById(R.id.title);
		title.setText(R.string.regist);

		((Button)findViewById(R.id.registBtn)).setOnClickListener(this);
		((Button)findViewById(R.id.nomailBtn)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(R.id.registBtn == v.getId()){
	    	Intent intent = new Intent();
	    	// ACTION_SENDTO with mailto data limits the handlers offered to email apps.
	    	intent.setAction(Intent.ACTION_SENDTO);
			Resources r = getResources();
			intent.setData(Uri.parse("mailto:signup@mail.example"));
			intent.putExtra(Intent.EXTRA_SUBJECT, r.getString(R.string.mail_title));
			intent.putExtra(Intent.EXTRA_TEXT, r.getString(R.string.mail_comment));
		    startActivity(intent);
		    // Finishing here means Back from the mail app does not return to this screen; the web
		    // button does not finish, so Back returns here.
		    finish();
		}else if(R.id.nomailBtn == v.getId()){
			Uri webpage = Uri.parse("https://service.example/clinic/reserve/no_mail");
			Intent nomail = new Intent(Intent.ACTION_VIEW, webpage);
			startActivity(nomail);
		}
	}
}
