// Stand-in for the Sina Weibo SDK (a sign-in and posting service): the app's registration.
package com.weibo.sdk.android;

public class Weibo {
	private static Weibo mInstance;

	/**
	 * Key and redirect URL are ignored here; the SDK keeps them.
	 */
	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (mInstance == null)
			mInstance = new Weibo();
		return mInstance;
	}
}
