// Stand-in for the Tencent Weibo SDK (sign-in): the user's approval is granted at once and the
// verified "oauth" extra is handed back with result code 1.
package com.tencent.weibo.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.weibo.oauthv1.OAuthV1;

import java.util.UUID;

public class OAuthV1AuthorizeWebView extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OAuthV1 oAuth = (OAuthV1) getIntent().getSerializableExtra("oauth");
		oAuth.setOauthVerifier(UUID.randomUUID().toString());
		setResult(1, new Intent().putExtra("oauth", oAuth));
		finish();
	}
}
