/*
 * Shows an editor prefilled with text passed by the caller and posts it, with the caller's
 * latitude and longitude, as a Sina Weibo status. onCreate first requires a chosen city. It then
 * starts single-sign-on authorization right away. AuthDialogListener receives the token, stores it
 * in the static accessToken field and persists it through AccessTokenKeeper. The send button later
 * builds a StatusesAPI from that field, so a post depends on authorization having completed first.
 * onActivityResult hands activity results back to the SsoHandler so the sign-in it started can
 * finish.
 */
package info.britenix.cqmetro.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import info.britenix.cqmetro.R;
import info.britenix.cqmetro.util.AccessTokenKeeper;
import info.britenix.cqmetro.util.CityManager;

import java.io.IOException;

public class XinlangWeiboActivity extends Activity {
	
	SsoHandler mSsoHandler;
	
	private Weibo mWeibo;
	private static final String CONSUMER_KEY = "YOUR_APP_KEY";// 替换为开发者的appkey
	private static final String REDIRECT_URL = "http://redirect.example/callback";// 替换为开发者的网站地址，如果登录失败，请确保回调地址是和新浪微博开放平台一致。
	/**
	 * Static, so the token is shared by all instances of this activity; it stays null until
	 * AuthDialogListener.onComplete assigns it.
	 */
	public static Oauth2AccessToken accessToken = null;
	private EditText editTxt;
	private CityManager mCM;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.xinlangweibo_share);

		mCM = CityManager.getSingleton();
		// No city chosen yet: the user is sent to the loading screen and this activity closes,
		// leaving mWeibo, mSsoHandler and editTxt unset.
		if (mCM.getCityName(this) == null) {
			 Intent intent = new Intent();
			 intent.setClass(this, BriteNixLoading.class);
			 startActivity(intent);
			 finish();
		} else {
			// The launching intent must carry extras with latitude, longitude and content; lat and
			// lon are final so the send listener below can capture them.
			Bundle bundle = this.getIntent().getExtras();
			final String lat = bundle.getString("latitude");
			final String lon = bundle.getString("longitude");
			String content = bundle.getString("content");
			mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);
			mSsoHandler = new SsoHandler(this, mWeibo);
			// Authorization starts as soon as the screen opens; its outcome arrives in
			// AuthDialogListener.
			mSsoHandler.authorize(new AuthDialogListener());

			editTxt = (EditText) this.findViewById(R.id.edtContent);
			editTxt.setText(content);

			Button setBt = (Button) this.findViewById(R.id.btnBack);
			setBt.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					finish();
				}
			});

			Button btShare = (Button) this.findViewById(R.id.btnSend);
			btShare.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// accessToken is read when the button is tapped, not when the listener is set
					// up, so a token obtained after onCreate is still used.
					StatusesAPI api = new StatusesAPI(accessToken);
					api.update(editTxt.getText().toString(), lat, lon,
							new RequestListener() {
								public void onError(WeiboException e) {
								}

								public void onComplete(String response) {
									// The toast goes through runOnUiThread so it is shown on the
									// UI thread whichever thread delivers this callback; the
									// activity then closes.
									runOnUiThread(new Runnable() {
										public void run() {
												Toast.makeText(XinlangWeiboActivity.this, getResources().getString(R.string.sendsuccess), Toast.LENGTH_SHORT).show();
										}
									});
									finish();
								}

								public void onIOException(IOException e) {
								}
							});
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The handler needs this result to finish the sign-in it started in onCreate; it is null
		// when onCreate took the no-city path.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	class AuthDialogListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			// The token is built from the access_token and expires_in values of the result bundle;
			// only a token with a valid session is saved and announced.
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			accessToken = new Oauth2AccessToken(token, expires_in);
			if (accessToken.isSessionValid()) {
		        try{

		            Class.forName("com.weibo.sdk.android.api.WeiboAPI");

		        }catch(ClassNotFoundException e){

		        }
				// Saves the token through AccessTokenKeeper in addition to the static field, then
				// confirms with a toast.
				AccessTokenKeeper.keepAccessToken(XinlangWeiboActivity.this, accessToken);
				Toast.makeText(XinlangWeiboActivity.this, getResources().getString(R.string.isaccesstoken), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			// Each failure path only shows a long toast; accessToken keeps whatever value it had
			// before.
			Toast.makeText(getApplicationContext(), "Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(getApplicationContext(), "Auth cancel", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getApplicationContext(), "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

	}

}
