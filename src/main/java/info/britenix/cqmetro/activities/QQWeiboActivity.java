/*
 * Posts a text to Tencent Weibo, first getting OAuth 1.0 credentials when none are saved. onCreate
 * puts the "content" extra into the edit box and checks the "QQWeibo" preferences. If all three
 * values are missing, it requests a token and opens OAuthV1AuthorizeWebView for a result, and
 * onActivityResult exchanges that for an access token and saves it. Otherwise the saved
 * credentials are set on a freshly requested OAuthV1. The send button posts the edit box text
 * through TAPI and closes the screen on success.
 */
package info.britenix.cqmetro.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.oauthv1.OAuthV1;
import com.tencent.weibo.oauthv1.OAuthV1Client;
import com.tencent.weibo.utils.QHttpClient;
import com.tencent.weibo.webview.OAuthV1AuthorizeWebView;

import info.britenix.cqmetro.R;
import info.britenix.cqmetro.util.CityManager;

import org.json.JSONObject;

public class QQWeiboActivity extends Activity {
	private String oauthCallback = "null";
	private String oauthConsumeKey = "YOUR_QQ_WEIBO_APP_KEY";
	private String oauthConsumerSecret = "YOUR_QQ_WEIBO_APP_SECRET";
	private OAuthV1 oAuth;
	private EditText editTxt;
	private CityManager mCM;
	private String content;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mCM = CityManager.getSingleton();
		// Without a city name, the screen hands control to BriteNixLoading and finishes.
		if (mCM.getCityName(this) == null) {
			Intent intent = new Intent();
			intent.setClass(this, BriteNixLoading.class);
			startActivity(intent);
			this.finish();
		} else {
			setContentView(R.layout.weibo_share);
			Bundle extras = getIntent().getExtras();
			content = extras.getString("content");
			SharedPreferences sp_IsAccess = getSharedPreferences("QQWeibo", Activity.MODE_PRIVATE);
			// "-1" is the default returned for a value that was never saved; authorization runs
			// only when all three values are missing.
			String accessToken = sp_IsAccess.getString("accessToken", "-1");
			String accessSecret = sp_IsAccess.getString("accessSecret", "-1");
			String verfier = sp_IsAccess.getString("verifier", "-1");

			// 用户认证
			if (accessToken.equals("-1") && accessSecret.equals("-1") && verfier.equals("-1")) {
				oAuth = new OAuthV1(oauthCallback);
				oAuth.setOauthConsumerKey(oauthConsumeKey);
				oAuth.setOauthConsumerSecret(oauthConsumerSecret);

				// Closes the shared client's connection and installs a new QHttpClient before the
				// token request.
				OAuthV1Client.getQHttpClient().shutdownConnection();

				OAuthV1Client.setQHttpClient(new QHttpClient());

				try {
					// If the request throws, the exception is only printed and the unrequested
					// oAuth is still passed to the web view.
					oAuth = OAuthV1Client.requestToken(oAuth);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(this, OAuthV1AuthorizeWebView.class);
				intent.putExtra("oauth", oAuth);
				// Request code 1 is the code onActivityResult checks for.
				startActivityForResult(intent, 1);
			} else {
				oAuth = new OAuthV1("null");
				oAuth.setOauthConsumerKey(oauthConsumeKey);
				oAuth.setOauthConsumerSecret(oauthConsumerSecret);

				try {
					oAuth = OAuthV1Client.requestToken(oAuth);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The saved verifier, token and secret are set after requestToken so that they
				// replace whatever that call put on oAuth.
				oAuth.setOauthVerifier(verfier);
				oAuth.setOauthToken(accessToken);
				oAuth.setOauthTokenSecret(accessSecret);
			}
			Button btn = (Button) findViewById(R.id.btnSend);
			btn.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					// editTxt is read only at click time, so its assignment at the end of onCreate
					// is already in place.
					TAPI tAPI = new TAPI("1.0");

					try {
						String response = tAPI.add(oAuth, "json", editTxt.getText().toString(), "127.0.0.1");
						JSONObject json = new JSONObject(response);
						// A post counts as sent only when the JSON reply has msg "ok" and an
						// integer ret of 0; otherwise the screen stays open.
						if (json.get("msg").equals("ok") && json.get("ret").equals(0)) {
							Toast.makeText(QQWeiboActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
							finish();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					// This follows the try/catch, so the connection is shut down whether posting
					// succeeded, failed or threw.
					tAPI.shutdownConnection();
				}
			});

			Button btnCancel = (Button) findViewById(R.id.btnBack);
			btnCancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			editTxt = (EditText) findViewById(R.id.edtContent);
			editTxt.setText(content);
		}
	}

	/**
	 * 按下返回键时关闭连接并结束当前界面。
	 */
	@Override
	public void onBackPressed() {
		OAuthV1Client.getQHttpClient().shutdownConnection();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with result code 1 is handled, and the intent must carry the
		// authorized OAuthV1 under "oauth". If the exchange throws, nothing is saved, so the next
		// launch authorizes again.
		if (requestCode == 1 && resultCode == 1) {
			oAuth = (OAuthV1) data.getExtras().getSerializable("oauth");

			try {
				oAuth = OAuthV1Client.accessToken(oAuth);
				SharedPreferences sp = getSharedPreferences("QQWeibo", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("accessToken", oAuth.getOauthToken());
				editor.putString("accessSecret", oAuth.getOauthTokenSecret());
				editor.putString("verifier", oAuth.getOauthVerifier());
				editor.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
