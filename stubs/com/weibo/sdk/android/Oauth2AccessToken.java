// Stand-in for the Sina Weibo SDK: an access token and its expiry time.
package com.weibo.sdk.android;

public class Oauth2AccessToken {
	private final String mToken;
	private final long mExpiresTime;

	public Oauth2AccessToken(String token, String expiresIn) {
		mToken = token;
		mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public boolean isSessionValid() {
		return mToken != null && mToken.length() > 0 && System.currentTimeMillis() < mExpiresTime;
	}

	public String getToken() {
		return mToken;
	}

	public long getExpiresTime() {
		return mExpiresTime;
	}
}
