/*
 * Collects a comment text and a name for one station, checks them, and posts them as JSON from a
 * worker thread while a progress dialog shows. The station comes from the "station_id" extra
 * through StationManager. The worker calls commitComment, which records success in the shared
 * mbPOIsPosted flag, and then messages mHandler on the UI thread. The handler dismisses the dialog
 * and shows either an audit notice, whose OK closes the screen, or a network error toast. Flurry
 * and Umeng each track the visit through lifecycle callbacks.
 */
package info.britenix.cqmetro.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.umeng.analytics.MobclickAgent;

import info.britenix.cqmetro.R;
import info.britenix.cqmetro.models.Station;
import info.britenix.cqmetro.util.CityManager;
import info.britenix.cqmetro.util.StationManager;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user post a comment for the station whose id arrives in the "station_id" extra;
 * redirects to BriteNixLoading when no city is selected.
 */
public class AddCommentActivity extends Activity {

	private StationManager mSM;
	private CityManager mCM;
	private EditText medtContent;
	private EditText medtName;
	private Handler mHandler;
	private Station mStation;
	private ProgressDialog mPDialog;
	/**
	 * Written by the worker thread and read by mHandler; it is reset to false at the start of each
	 * post.
	 */
	private boolean mbPOIsPosted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_comment);

		mCM = CityManager.getSingleton();
		if (mCM.getCityName(this) == null) {
			Intent intent = new Intent();
			intent.setClass(AddCommentActivity.this, BriteNixLoading.class);
			startActivity(intent);
			finish();
		} else {

			Bundle extras = getIntent().getExtras();
			// getInt returns 0 when the key is absent, and the id is turned into a string for the
			// lookup.
			int iStaID = extras.getInt("station_id");

			mSM = StationManager.getSingleton();
			mStation = mSM.getStationByID(iStaID + "");

			TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
			tvTitle.setText(mStation.getName(this));

			// Runs on the UI thread; what -1 (non-200 reply) is ignored. The audit dialog shows
			// only when the server took the tip (mbPOIsPosted); otherwise a network error shows.
			mHandler = new Handler() {
				public void handleMessage(Message msg) {
					// For a refused post, such as status 500, commitComment sends what -1, which
					// is dropped here. The worker's what 0 then arrives with mbPOIsPosted false,
					// and the error toast shows. An exception from the request sends only what 0,
					// with the same result.
					if (msg.what != -1) {
						if (mbPOIsPosted) {
							mPDialog.dismiss();
							AlertDialog.Builder builder = new AlertDialog.Builder(
									AddCommentActivity.this);
							builder.setMessage(R.string.commenttobeaudited)
									.setCancelable(false)
									.setPositiveButton("OK",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.dismiss();
													finish();
												}
											});
							builder.show();
						} else {
							mPDialog.dismiss();
							Toast.makeText(AddCommentActivity.this, R.string.networkerr, Toast.LENGTH_LONG).show();
						}
					}
				}
			};
			initListeners();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("添加攻略页面");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initListeners() {

		medtContent = (EditText) findViewById(R.id.edtContent);
		medtName = (EditText) findViewById(R.id.edtName);

		Button btnBack = (Button) findViewById(R.id.list_back);
		btnBack.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Button btnCommit = (Button) findViewById(R.id.btnOk);
		btnCommit.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The content needs at least 10 characters and the name at least one; only then is
				// a request built.
				if (medtContent.getText().length() < 10) {
					Toast.makeText(AddCommentActivity.this,
							R.string.contentmorethan10char,
							Toast.LENGTH_LONG).show();
				} else if (medtName.getText().length() < 1) {
					Toast.makeText(AddCommentActivity.this,
							R.string.entername, Toast.LENGTH_LONG)
							.show();
				} else {

					JSONObject param = new JSONObject();
					try {
						param.put("username", medtName.getText());
						param.put("content", medtContent.getText());
						// The city id is sent as the constant string "5", while the station id
						// comes from the loaded station.
						param.put("cityid", "5");
						param.put("stationid", mStation.getStationID());
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The network call runs off the UI thread. The progress dialog is created
					// right after start and is dismissed by mHandler once the worker reports.
					GetPOIListThread getPOIThread = new GetPOIListThread(
							param.toString());
					getPOIThread.start();

					mPDialog = new ProgressDialog(AddCommentActivity.this);
					mPDialog.setTitle(R.string.commitingpoi);
					mPDialog.setMessage(getResources().getString(
							R.string.commitingpoicontent));
					mPDialog.show();
				}

			}
		});
	}

	/**
	 * Sends the JSON text as a UTF-8 JSON POST; a 200 sets mbPOIsPosted, and the audit dialog's
	 * OK then finishes the activity. Any other status sends what -1.
	 */
	protected void commitComment(String sBody) {

		HttpClient client = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(
					"http://comments.example/api/raider/");
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");
			StringEntity se = new StringEntity(sBody, "UTF-8");
			httpPost.setEntity(se);
			// execute blocks until the response arrives, so this call has to stay on the worker
			// thread.
			HttpResponse response = client.execute(httpPost);

			int iCode = response.getStatusLine().getStatusCode();
			if (iCode == HttpStatus.SC_OK) {
				mbPOIsPosted = true;
			} else {
				mHandler.sendEmptyMessage(-1);
			}

		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (IllegalArgumentException e) {
		} finally {
			// Shutting down the connection manager releases the connection whether the post
			// succeeded, failed or threw.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Worker that posts one comment; the flag is true only when the server took it, before the
	 * message that shows the dialog.
	 */
	private class GetPOIListThread extends Thread {
		private String msBody;

		public GetPOIListThread(String sBody) {
			msBody = sBody;
		}

		@Override
		public void run() {
			// Clearing the flag first means a failed or thrown request leaves it false when the
			// handler reads it.
			mbPOIsPosted = false;
			commitComment(msBody);
			super.run();
			// This is sent after commitComment returns, so the flag is already set for this post
			// when the handler receives the message.
			mHandler.sendEmptyMessage(0);
		}
	}
}
