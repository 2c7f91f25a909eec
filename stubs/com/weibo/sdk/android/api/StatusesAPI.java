// Stand-in for the Sina Weibo SDK (posting): nothing leaves the machine; a post with a valid
// token is reported as sent.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONObject;

public class StatusesAPI {
	private final Oauth2AccessToken mToken;

	public StatusesAPI(Oauth2AccessToken token) {
		mToken = token;
	}

	public void update(String content, String lat, String lon, RequestListener listener) {
		if (mToken == null || !mToken.isSessionValid()) {
			listener.onError(new WeiboException("invalid token"));
			return;
		}
		// The listener is called at once on the caller's thread; the SDK calls back on another
		// thread.
		listener.onComplete(new JSONObject(java.util.Map.of("text", content)).toString());
	}
}
