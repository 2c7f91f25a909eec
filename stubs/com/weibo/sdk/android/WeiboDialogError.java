// Stand-in for the Sina Weibo SDK: an error of the authorisation dialog.
package com.weibo.sdk.android;

public class WeiboDialogError extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboDialogError(String message) {
		super(message);
	}
}
