/*
 * Shows a full-width sheet pinned to the bottom of the screen, with four buttons that share one
 * click handler. Each share choice starts the matching screen with this activity's own extras.
 * Every click, cancel included, then finishes the sheet.
 */
package info.britenix.cqmetro.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import info.britenix.cqmetro.R;

/**
 * A dialog at the bottom of the screen that shares its "content" extra to Sina Weibo, to Tencent
 * Weibo or to another app. The extras are handed on as they came.
 */
public class ShareToAllActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_alert_dialog);
		// These window calls come after setContentView, so the window spans the screen's width,
		// takes its content's height and sits at the bottom edge.
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

		((Button) findViewById(R.id.btn_share_weibo)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_share_weibo_qq)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_share_other)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_cancel)).setOnClickListener(this);
	}

	public void onClick(View v) {
		// The extras are read at click time and copied whole by putExtras, so both weibo screens
		// get "content" along with any other extras.
		Bundle extras = getIntent().getExtras();
		int id = v.getId();
		if (id == R.id.btn_share_weibo) {
			startActivity(new Intent(this, XinlangWeiboActivity.class).putExtras(extras));
		} else if (id == R.id.btn_share_weibo_qq) {
			startActivity(new Intent(this, QQWeiboActivity.class).putExtras(extras));
		} else if (id == R.id.btn_share_other) {
			// ACTION_SEND with text/plain, wrapped in a chooser titled with the app name, lets the
			// user pick any app that accepts plain text.
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_TEXT, extras.getString("content"));
			startActivity(Intent.createChooser(send, getResources().getString(R.string.app_name)));
		}
		// This runs after every button, so cancel only falls through to here, and the sheet closes
		// as the next screen starts.
		finish();
	}
}
