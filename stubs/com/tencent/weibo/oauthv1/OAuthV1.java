// Stand-in for the Tencent Weibo SDK: the OAuth 1.0 keys and tokens of one user.
package com.tencent.weibo.oauthv1;

import java.io.Serializable;

public class OAuthV1 implements Serializable {
	private static final long serialVersionUID = 1L;
	private String mConsumerKey, mConsumerSecret, mToken, mTokenSecret, mVerifier;

	/**
	 * The callback is ignored in this stub, unlike the SDK's class, which keeps it for the token
	 * request.
	 */
	public OAuthV1(String callback) {
	}

	public void setOauthConsumerKey(String key) {
		mConsumerKey = key;
	}

	public void setOauthConsumerSecret(String secret) {
		mConsumerSecret = secret;
	}

	public String getOauthToken() {
		return mToken;
	}

	public void setOauthToken(String token) {
		mToken = token;
	}

	public String getOauthTokenSecret() {
		return mTokenSecret;
	}

	public void setOauthTokenSecret(String secret) {
		mTokenSecret = secret;
	}

	public String getOauthVerifier() {
		return mVerifier;
	}

	public void setOauthVerifier(String verifier) {
		mVerifier = verifier;
	}
}
