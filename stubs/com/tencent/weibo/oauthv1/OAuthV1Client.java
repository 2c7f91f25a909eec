// Stand-in for the Tencent Weibo SDK (sign-in): tokens are granted at once, nothing leaves the
// machine.
package com.tencent.weibo.oauthv1;

import com.tencent.weibo.utils.QHttpClient;

import java.util.UUID;

public class OAuthV1Client {
	private static QHttpClient mClient = new QHttpClient();

	public static QHttpClient getQHttpClient() {
		return mClient;
	}

	public static void setQHttpClient(QHttpClient client) {
		mClient = client;
	}

	public static OAuthV1 requestToken(OAuthV1 oAuth) throws Exception {
		oAuth.setOauthToken("request-" + UUID.randomUUID());
		return oAuth;
	}

	public static OAuthV1 accessToken(OAuthV1 oAuth) throws Exception {
		if (oAuth.getOauthVerifier() == null)
			throw new Exception("not authorised");
		oAuth.setOauthToken("access-" + UUID.randomUUID());
		oAuth.setOauthTokenSecret(UUID.randomUUID().toString());
		return oAuth;
	}
}
